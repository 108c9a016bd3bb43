// Stand-in for the maker's auto-update module (com.g5e.g5store.AutoUpdater), which no registry serves: only the members the app calls.
package com.g5e.g5store;

import android.app.Activity;
import android.content.Context;

public final class AutoUpdater {
    private static String s_Authority;

    private AutoUpdater() {
    }

    // No update server: only the provider authority it was started with is kept.
    public static synchronized void init(Activity activity, Context context, String providerAuthority) {
        s_Authority = providerAuthority;
    }

    public static synchronized void close() {
        s_Authority = null;
    }

    // For tests: the authority given to init, or null when not started or closed.
    public static synchronized String getAuthority() {
        return s_Authority;
    }
}
