/*
 * Turns system memory callbacks into engine pushes. The constructor registers on the context, so
 * the source is live as soon as it exists. Trim levels pass through unchanged, onLowMemory becomes
 * TRIM_MEMORY_COMPLETE, and configuration changes push nothing.
 */
package com.g5e;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;

public class MemoryPressureDispatchSource extends KDNativeDispatchSource
{
	/**
	 * Kept in a field because unregisterComponentCallbacks needs the same object that was
	 * registered.
	 */
	private ComponentCallbacks2 callbacks = new ComponentCallbacks2()
	{
		@Override
		public void onTrimMemory(int level)
		{
			// The system's trim level is pushed as it is, for example 15 for TRIM_MEMORY_RUNNING_CRITICAL.
			PushData(level);
		}

		@Override
		public void onLowMemory()
		{
			PushData(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
		}

		@Override
		public void onConfigurationChanged(Configuration newConfig)
		{
		}
	};

	MemoryPressureDispatchSource(Context context)
	{
		super(context);
		m_Context.registerComponentCallbacks(callbacks);
	}

	@Override
	public void Cancel()
	{
		if (callbacks != null)
		{
			m_Context.unregisterComponentCallbacks(callbacks);
			// Clearing the field makes a second Cancel skip the unregister.
			callbacks = null;
		}
		// The base flag also drops a push from any callback already running when the unregister
		// happens.
		super.Cancel();
	}
}
