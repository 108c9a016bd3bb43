// Stand-in for Samsung's IAP SDK (com.samsung.android.sdk.iap.lib), which no registry serves: only the members the app calls.
package com.samsung.android.sdk.iap.lib.constants;

public final class HelperDefine {
	private HelperDefine() {
	}

	public enum OperationMode {
		OPERATION_MODE_PRODUCTION
	}
}
