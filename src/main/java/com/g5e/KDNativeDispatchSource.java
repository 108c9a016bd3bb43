/*
 * Gates every push to the engine on one cancel flag: subclasses call PushData from their system
 * callbacks, and once Cancel has run, later pushes are dropped on the Java side.
 */
package com.g5e;

import android.content.Context;

/**
 * A source of values for an engine dispatch source. Subclasses push values with PushData until
 * Cancel; a value pushed after Cancel is dropped.
 */
public class KDNativeDispatchSource
{
	protected final Context m_Context;
	/**
	 * Volatile so that a Cancel on one thread is seen by a push on another; nothing shown ever
	 * sets it back to false.
	 */
	private volatile boolean m_Cancelled;

	KDNativeDispatchSource(Context context)
	{
		m_Context = context;
	}

	protected void PushData(long data)
	{
		if(!m_Cancelled)
			nativePushData(data);
	}

	public void Cancel()
	{
		m_Cancelled = true;
	}

	private native void nativePushData(long data);
}
