// Stand-in for Huawei's HMS client API (com.huawei.hms.support.api.client), which no registry serves: only the members the app calls.
package com.huawei.hms.support.api.client;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentSender;

public class Status {
	private final Intent m_Resolution;

	public Status(Intent resolution) {
		m_Resolution = resolution;
	}

	public boolean hasResolution() {
		return m_Resolution != null;
	}

	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
		if (m_Resolution == null)
			throw new IntentSender.SendIntentException("no resolution");
		try {
			// Starts a plain Intent; the HMS Status sends a PendingIntent's IntentSender instead.
			activity.startActivityForResult(m_Resolution, requestCode);
		} catch (ActivityNotFoundException e) {
			throw new IntentSender.SendIntentException(e);
		}
	}
}
