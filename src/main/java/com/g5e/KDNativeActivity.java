/*
 * Activity that hosts native code through JNI. onCreate loads the library named in the manifest
 * meta-data, falling back to "main", starts KDNativeContext, and calls the native create with the
 * package name plus the space-split "args" extra. Lifecycle callbacks are forwarded to native
 * counterparts, and activity results, permission results, new intents and configuration changes go
 * to the native context. onDestroy tears down the native side and then exits the process, and a
 * finishing onStop posts onDestroy itself. The static helpers add and remove full-screen views in
 * a way that suits both NativeActivity and regular activities.
 */
package com.g5e;

import android.app.Activity;
import android.app.NativeActivity;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class KDNativeActivity extends KDActivity implements ActivityCompat.OnRequestPermissionsResultCallback
{
	private final KDNativeContext m_NativeContext = new KDNativeContext(this);
	private final BackupManager m_BackupManager = new BackupManager(this);
	private boolean m_NativeLoaded;

	/*
	 * Utility to add fullscreen views that work properly for both NativeActivity and regular ones
	 */
	public static void addContentView(Activity activity, View view) {
		// For a NativeActivity the view becomes its own transparent window over the activity;
		// otherwise it is added as a child that fills the content area.
		if (activity instanceof NativeActivity) {
			WindowManager.LayoutParams viewParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSPARENT);
			KDUtils.setupImmersiveWindow(activity.getWindow(), view, viewParams);
			activity.getWindowManager().addView(view, viewParams);
		} else {
			activity.addContentView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.FILL));
		}
	}

	/*
	 * Utility to remove views that work properly for both NativeActivity and regular ones
	 */
	public static void removeContentView(Activity activity, View view) {
		if (activity instanceof NativeActivity) {
			// A null window token means the view is not attached to the window manager, so
			// removeView is skipped.
			if (view.getWindowToken() != null)
				activity.getWindowManager().removeView(view);
		} else {
			ViewGroup parent = (ViewGroup)view.getParent();
			if (parent != null)
				parent.removeView(view);
		}
	}

	@Override
	protected void attachBaseContext(Context base) {
		// The language override is applied to the base context, so this activity's resources
		// resolve in the chosen locale.
		super.attachBaseContext(KDNativeApplication.applyLanguageOverride(base));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results go only to the native context; the superclass handler is not called.
		m_NativeContext.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// The back button is ignored.
	}

	@Override
	public void onConfigurationChanged(Configuration newConfiguration) {
		m_NativeContext.onConfigurationChanged(newConfiguration);
		super.onConfigurationChanged(newConfiguration);
	}

	private native void onCreateNative(String[] args);

	private native void onDestroyNative();

	@Override
	protected void onDestroy() {
		// Native teardown runs first, before super.onDestroy, and the process then exits. Nothing
		// carries over into a later activity instance. Without the loaded library there is none.
		if (m_NativeLoaded)
			onDestroyNative();

		super.onDestroy();

		// The native context is stopped only after super.onDestroy, and only if the library was
		// loaded.
		if (m_NativeLoaded)
			m_NativeContext.stop();

		System.exit(0);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		m_NativeContext.onNewIntent(this, intent);
		// setIntent makes later getIntent calls return the new intent.
		setIntent(intent);
	}

	private native void onPauseNative();

	@Override
	protected void onPause() {
		// The native side is paused before super.onPause, while onResume resumes it after
		// super.onResume.
		onPauseNative();

		super.onPause();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			// Load lib which hosts the necessary JNI functions
			String libName = KDUtils.getMetaDataValue(this, "android.app.lib_name");
			// The library must load before any native method is called; a load failure is caught
			// below and finishes the activity.
			System.loadLibrary(libName != null ? libName : "main");
			// This flag guards the native teardown in onDestroy.
			m_NativeLoaded = true;

			m_NativeContext.start();

			List<String> argList = new ArrayList<>();

			argList.add(getPackageName());

			String args = getIntent().getStringExtra("args");
			if (args != null) {
				// Arguments are split on single spaces: "-x 1" gives [package, "-x", "1"], and two
				// spaces in a row produce an empty argument.
				argList.addAll(Arrays.asList(args.split(" ")));
			}

			onCreateNative(argList.toArray(new String[0]));
		} catch (Throwable t) {
			// Any Throwable, including a failed library load, finishes the activity, but
			// super.onCreate still runs after the block.
			t.printStackTrace();
			finish();
		}

		super.onCreate(savedInstanceState);

		// Notify the native side whenever the window insets change
		getWindow().getDecorView().setOnApplyWindowInsetsListener((v, insets) -> {
			// A null configuration is passed to tell the native context that the insets changed.
			m_NativeContext.onConfigurationChanged(null);
			return v.onApplyWindowInsets(insets);
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		m_NativeContext.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	private native void onResumeNative();

	@Override
	protected void onResume() {
		super.onResume();

		onResumeNative();
	}

	@Override
	public boolean onSearchRequested() {
		if ("Amazon".equals(Build.MANUFACTURER))
			return super.onSearchRequested();

		// Suppress the system search UI on other devices
		return true;
	}

	private native void onStartNative();

	@Override
	protected void onStart() {
		super.onStart();

		onStartNative();
	}

	private native void onStopNative();

	@Override
	protected void onStop() {
		onStopNative();
		super.onStop();

		if (isFinishing()) {
			// When the activity is finishing, onDestroy is posted to run the native teardown and
			// process exit soon after the stop.
			m_Handler.post(this::onDestroy);
		}

		// Every stop tells the backup manager that app data may have changed.
		m_BackupManager.dataChanged();
	}
}
