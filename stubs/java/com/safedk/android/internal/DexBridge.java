// Stand-in for SafeDK's bridge (com.safedk.android.internal.DexBridge), which no registry serves: only the members the app calls.
package com.safedk.android.internal;

import android.app.Application;

public final class DexBridge {
    private DexBridge() {
    }

    // SafeDK's ad monitoring is absent, so there is nothing to hook.
    public static void appClassOnCreateBefore(Application application) {
    }
}
