/*
 * Pairs a context with an engine window handle; views pass each key or pointer event, with that
 * handle, to the static natives and get the engine's boolean answer back.
 */
package com.g5e;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * An engine window: the engine holds it by its handle, and views that belong to the window hand
 * their input to the engine through the static natives.
 */
public class KDNativeWindow
{
	final Context m_Context;
	final long m_NativeHandle;

	KDNativeWindow(Context context, long nativeHandle)
	{
		m_Context = context;
		m_NativeHandle = nativeHandle;
	}

	/**
	 * Static, so a view can forward an event with the handle alone, without a reference to this
	 * object.
	 */
	static native boolean nativeOnKeyEvent(long nativeHandle, int action, int keyCode, KeyEvent keyEvent);

	static native boolean nativeOnPointerEvent(long nativeHandle, MotionEvent motionEvent);
}
