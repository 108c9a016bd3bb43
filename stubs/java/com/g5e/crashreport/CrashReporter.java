// Stand-in for the maker's crash reporting module (com.g5e.crashreport.CrashReporter), which no registry serves: only the members the app calls.
package com.g5e.crashreport;

public final class CrashReporter {
    private static boolean s_Started;

    private CrashReporter() {
    }

    public static synchronized void init() {
        s_Started = true;
    }

    public static synchronized void close() {
        s_Started = false;
    }

    // For tests: whether init has run and close has not.
    public static synchronized boolean isStarted() {
        return s_Started;
    }
}
