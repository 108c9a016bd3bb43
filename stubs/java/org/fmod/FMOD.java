// Stand-in for FMOD's Java side (org.fmod.FMOD), which no registry serves: only the members the app calls.
package org.fmod;

import android.content.Context;

public final class FMOD {
    private static Context s_Context;

    private FMOD() {
    }

    public static synchronized void init(Context context) {
        s_Context = context.getApplicationContext();
    }

    public static synchronized void close() {
        s_Context = null;
    }

    // For tests: whether init has run and close has not.
    public static synchronized boolean isStarted() {
        return s_Context != null;
    }
}
