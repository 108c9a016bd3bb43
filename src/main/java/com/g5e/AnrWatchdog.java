/*
 * Detects a stalled main thread. A daemon thread posts a task to the main looper that sets a
 * shared atomic counter to the next value, sleeps five seconds, then checks the counter. A miss
 * sends the main thread's stack to Crashlytics and ends the loop, so each watchdog reports at most
 * once.
 */
package com.g5e;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class AnrWatchdog extends Thread {
  private final android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
  private final java.util.concurrent.atomic.AtomicLong counter = new java.util.concurrent.atomic.AtomicLong(0);

  public AnrWatchdog() {
    super("ANR-StackTracer");
    setDaemon(true);
  }

  private void reportAnr() {
    Thread mainThread = android.os.Looper.getMainLooper().getThread();
    StackTraceElement[] stacktrace = mainThread.getStackTrace();
    // The Throwable is never thrown; it only carries the main thread's stack, so Crashlytics
    // records that thread's trace.
    Throwable throwable = new Throwable("\"main\" tid=" + mainThread.getId() + " state=" + mainThread.getState() + " [ANR detected]");
    throwable.setStackTrace(stacktrace);

    FirebaseCrashlytics.getInstance().log(throwable.toString());
    FirebaseCrashlytics.getInstance().recordException(throwable);
  }

  private void setCounter(long c) {
    counter.set(c);
  }

  @Override
  public void run() {
    while (!isInterrupted()) {
      final long c = counter.get() + 1;
      // The main thread must move the counter on to c within the sleep interval; a stalled one does not
      handler.post(() -> AnrWatchdog.this.setCounter(c));
      try {
        Thread.sleep(5000);
      } catch (InterruptedException e) {
        return;
      }
      if (counter.get() != c) {
        reportAnr();
        break;
      }
    }
  }
}
