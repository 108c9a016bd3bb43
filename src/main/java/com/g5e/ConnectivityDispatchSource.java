/*
 * Reports network connectivity to the native side. A receiver registered for the connectivity
 * broadcast pushes a state code on each broadcast, and Cancel unregisters it before the base
 * cancel.
 */
package com.g5e;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityDispatchSource extends KDNativeDispatchSource
{
	private BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			dispatchChange(ConnectivityDispatchSource.this);
		}
	};
	private final ConnectivityManager connectivityManager;

	ConnectivityDispatchSource(Context context)
	{
		super(context);
		connectivityManager = (ConnectivityManager) this.m_Context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Without a connectivity service no receiver is registered and no state is ever pushed.
		if(connectivityManager == null)
			return;

		IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		m_Context.registerReceiver(receiver, intentFilter);
	}

	static void dispatchChange(ConnectivityDispatchSource source)
	{
		source.pushNetworkState();
	}

	private void pushNetworkState()
	{
		final NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		// 1 = offline, 4 = wifi, 8 = other connection
		long networkState = 1L;
		if(info != null && info.isConnected())
		{
			// For example, a connected Wi-Fi network pushes 4, and a connected mobile network
			// pushes 8.
			networkState = (info.getType() == ConnectivityManager.TYPE_WIFI)
				? 4L
				: 8L;
		}

		PushData(networkState);
	}

	@Override
	public void Cancel()
	{
		// The receiver is set to null after unregistering, so a second Cancel skips unregistering
		// it.
		if (receiver != null)
		{
			m_Context.unregisterReceiver(receiver);
			receiver = null;
		}
		super.Cancel();
	}
}
