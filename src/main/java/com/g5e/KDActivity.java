/*
 * Base activity that hides the title, paints the window black and keeps it immersive. It
 * re-applies the immersive setup in onCreate, after every global layout and whenever focus
 * returns. A content observer, registered in onCreate and removed in onDestroy, mirrors the system
 * auto-rotate setting into the requested orientation. On window attachment it overlays a logo
 * drawable as a separate window-manager view, which dismissSplash fades out and removes; a flag
 * keeps a splash that has already been dismissed from being added again.
 */
package com.g5e;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.database.ContentObserver;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;

@SuppressLint("Registered")
public class KDActivity extends Activity
{
	private ImageView m_Splash;
	private boolean m_SplashDismissed;

	protected final Handler m_Handler = new Handler();

	/**
	 * Switches fixed orientations to their sensor variants when auto-rotate is on and back when it
	 * is off; any other requested orientation is left unchanged. For example, auto-rotate set to 1
	 * with LANDSCAPE requested becomes SENSOR_LANDSCAPE, and setting it back to 0 restores
	 * LANDSCAPE.
	 */
	private final ContentObserver m_SystemSettingsObserver = new ContentObserver(m_Handler) {
		@Override
		public void onChange(boolean selfChange, Uri uri) {
			if (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) != 0) {
				if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				else if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				else if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			} else {
				if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				else if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				else if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR)
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}
		}

		@Override
		public void onChange(boolean selfChange) {
			// The uri is never read by the two-argument handler, so null is passed here.
			this.onChange(selfChange, null);
		}

		@Override
		public boolean deliverSelfNotifications() {
			// Returning true makes the observer receive change notifications caused by its own
			// updates as well.
			return true;
		}
	};

	private void applyWindowFlags() {
		KDUtils.setupImmersiveWindow(getWindow(), getWindow().getDecorView(), getWindow().getAttributes());
	}

	private void applyWindowFlagsOnLayout() {
		// Posting to the decor view runs the immersive setup after the current layout pass instead
		// of during it.
		getWindow().getDecorView().post(this::applyWindowFlags);
	}

	public void dismissSplash() {
		// The flag is set before the null check, so a dismiss that arrives before
		// onAttachedToWindow still stops the splash from being created.
		m_SplashDismissed = true;
		final ImageView splash = m_Splash;
		if (splash == null) {
			return;
		}
		// Clearing the field before animating makes a second call return early and leaves the
		// animator as the only holder of the view.
		m_Splash = null;
		Animator anim = ObjectAnimator.ofFloat(splash, "alpha", 0.f);
		anim.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// The view is removed and its drawable released only once the fade has finished,
				// so the logo stays visible throughout the animation.
				getWindowManager().removeView(splash);
				splash.setImageDrawable(null);
			}
		});
		// The fade lasts 600 ms and accelerates, so the logo disappears fastest near the end.
		anim.setDuration(600).setInterpolator(new AccelerateInterpolator());
		anim.start();
	}

	@Override
	public void onAttachedToWindow() {
		if (m_Splash == null && !m_SplashDismissed) {
			// getIdentifier returns 0 when the package has no drawable named logo, and in that
			// case no splash is shown.
			int res = getResources().getIdentifier("drawable/logo", null, getPackageName());
			if (res != 0) {
				m_Splash = new ImageView(this);
				m_Splash.setImageResource(res);
				m_Splash.setScaleType(ImageView.ScaleType.CENTER_CROP);
				// The overlay uses the last application window type and is not focusable, so it
				// sits above the activity content without taking input focus from it.
				WindowManager.LayoutParams splashParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.LAST_APPLICATION_WINDOW, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
				KDUtils.setupImmersiveWindow(getWindow(), m_Splash, splashParams);
				getWindowManager().addView(m_Splash, splashParams);
			}
		}
		super.onAttachedToWindow();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The observer is registered first, and onChange(true) then applies the current setting at
		// once; later changes arrive through the observer.
		getContentResolver().registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), true, m_SystemSettingsObserver);
		m_SystemSettingsObserver.onChange(true);
		// requestWindowFeature has to run before any content is set, so the window setup happens
		// ahead of super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		getWindow().setBackgroundDrawableResource(android.R.color.black);

		KDUtils.setupImmersiveWindow(getWindow(), getWindow().getDecorView(), getWindow().getAttributes());

		// Every global layout posts another immersive setup through applyWindowFlagsOnLayout.
		getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(this::applyWindowFlagsOnLayout);

		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		getContentResolver().unregisterContentObserver(m_SystemSettingsObserver);
		super.onDestroy();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Only regaining focus re-applies the immersive flags; losing focus changes nothing.
		if (!hasFocus) {
			return;
		}
		KDUtils.setupImmersiveWindow(getWindow(), getWindow().getDecorView(), getWindow().getAttributes());
	}
}
