// Stand-in for Samsung's IAP SDK (com.samsung.android.sdk.iap.lib), which no registry serves: only the members the app calls.
package com.samsung.android.sdk.iap.lib.util;

import android.content.Context;

// The stand-in is itself the store, so it is always present and supports acknowledging.
public final class HelperUtil {
	private HelperUtil() {
	}

	public static boolean isGalaxyStoreValid(Context context) {
		return true;
	}

	public static boolean isAcknowledgeAvailable(Context context) {
		return true;
	}
}
