/*
 * Keeps the context and engine handle for one web window, and finds the installed WebView package:
 * it asks the system on Android 8.0 and later, and otherwise looks up one fixed package name.
 */
package com.g5e;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.WebView;

/**
 * An engine web window, held by the engine through its handle.
 */
public class KDNativeWebWindow
{
	final Context m_Context;
	final long m_NativeHandle;

	KDNativeWebWindow(Context context, long nativeHandle)
	{
		m_Context = context;
		m_NativeHandle = nativeHandle;
	}

	static class Query
	{
		/** The package that provides WebView, or null when there is none. */
		static PackageInfo getCurrentWebViewPackage(Context context) throws PackageManager.NameNotFoundException
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				return WebView.getCurrentWebViewPackage();

			// Below O only this one package name is tried; when it is not installed,
			// getPackageInfo throws the declared NameNotFoundException.
			return context.getPackageManager().getPackageInfo("com.google.android.webview", 0);
		}
	}
}
