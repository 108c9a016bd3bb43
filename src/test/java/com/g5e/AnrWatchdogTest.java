/*
 * Tests that launching the main activity starts its services and exactly one ANR watchdog thread,
 * and that a watchdog whose check goes unanswered reports once to Crashlytics. recordException is
 * shadowed to collect throwables and open a one-shot latch, so the stall test waits for the report
 * instead of sleeping a fixed time. Watchdogs are found among all live threads by their type.
 */
package com.g5e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.g5e.crashreport.CrashReporter;
import com.g5e.g5store.AutoUpdater;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import engine.Host;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.fmod.FMOD;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AnrWatchdogTest.ShadowCrashlytics.class)
public class AnrWatchdogTest {
    /**
     * Copy-on-write because a watchdog thread adds to it while the test thread reads it.
     */
    static final List<Throwable> recorded = new CopyOnWriteArrayList<>();
    /**
     * A count of 1 opens the latch on the first report; later reports still reach recorded, where
     * the size check catches them.
     */
    static final CountDownLatch reported = new CountDownLatch(1);

    @Implements(FirebaseCrashlytics.class)
    public static class ShadowCrashlytics {
        @Implementation
        protected void recordException(Throwable throwable) {
            recorded.add(throwable);
            reported.countDown();
        }
    }

    private static Set<Thread> watchdogs() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof AnrWatchdog).collect(Collectors.toSet());
    }

    @Test
    public void mainActivityStartsItsServices() {
        // Snapshot taken first, so watchdogs left running by other tests are not counted.
        Set<Thread> earlier = watchdogs();
        Launch.mainActivity(null);
        assertTrue(FMOD.isStarted());
        assertTrue(CrashReporter.isStarted());
        assertEquals("com.g5e.jewelsofmahjong.android.autoupdate.provider", AutoUpdater.getAuthority());
        Set<Thread> started = watchdogs();
        started.removeAll(earlier);
        assertEquals(1, started.size());
        // Interrupted so the new thread does not keep running after the test; the stall test stops
        // its watchdog the same way.
        started.forEach(Thread::interrupt);
    }

    /**
     * Reads the private AtomicLong by reflection; the wait loop below only needs to know when it
     * leaves 0.
     */
    private static long counter(AnrWatchdog watchdog) throws Exception {
        Field field = AnrWatchdog.class.getDeclaredField("counter");
        field.setAccessible(true);
        return ((AtomicLong) field.get(watchdog)).get();
    }

    @Test
    public void stalledMainThreadIsReportedOnce() throws Exception {
        Host.startProviders(RuntimeEnvironment.getApplication());
        AnrWatchdog answered = new AnrWatchdog();
        AnrWatchdog stalled = new AnrWatchdog();
        answered.start();
        // At most 500 rounds of idling plus a 10 ms sleep, about 5 s: each idle lets the main
        // looper answer the first watchdog, until its counter leaves 0.
        for (int i = 0; i < 500 && counter(answered) == 0; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // From here on the main thread (this test) answers nobody: only the second watchdog's first check fails.
        stalled.start();
        // Waits up to 10 s for the stalled watchdog's report; false here means no report came.
        assertTrue(reported.await(10, TimeUnit.SECONDS));
        stalled.join(1000);
        // The stalled watchdog ends on its own after reporting, within the 1 s join.
        assertFalse(stalled.isAlive());
        answered.interrupt();
        answered.join(1000);
        // Exactly one record means the answered watchdog, which ran until the interrupt, reported
        // nothing.
        assertEquals(1, recorded.size());
        assertTrue(recorded.get(0).getMessage().endsWith("[ANR detected]"));
        // The report carries the main thread's stack, and on the JVM that thread is running this
        // test method.
        assertTrue(Arrays.stream(recorded.get(0).getStackTrace()).anyMatch(frame -> frame.getMethodName().equals("stalledMainThreadIsReportedOnce")));
    }
}
