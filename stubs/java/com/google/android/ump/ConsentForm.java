// Stand-in for Google's User Messaging Platform (com.google.android.ump), which no registry serves: only the members the app calls.
package com.google.android.ump;

public interface ConsentForm
{
	interface OnConsentFormDismissedListener
	{
		void onConsentFormDismissed(FormError formError);
	}
}
