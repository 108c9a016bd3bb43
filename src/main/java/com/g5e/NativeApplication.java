/*
 * Application class that logs a debug line and runs the DexBridge pre-create hook before the base
 * onCreate.
 */
package com.g5e;

import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

public class NativeApplication extends KDNativeApplication {

	@Override
	public void onCreate() {
		Logger.d("SafeDK|SafeDK: App> Lcom/g5e/NativeApplication;->onCreate()V");
		DexBridge.appClassOnCreateBefore(this);
		super.onCreate();
	}
}
