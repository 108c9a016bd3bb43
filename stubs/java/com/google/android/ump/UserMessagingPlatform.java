// Stand-in for Google's User Messaging Platform (com.google.android.ump), which no registry serves: only the members the app calls.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

// No form is ever served: a required consent form answers an error, a required privacy options
// form is dismissed at once with nothing changed. Callbacks run on the main looper.
public final class UserMessagingPlatform
{
	private static final int ERROR_NO_FORM = 1;

	private UserMessagingPlatform()
	{
	}

	public static ConsentInformation getConsentInformation(Context context)
	{
		return ConsentInformation.s_Instance;
	}

	public static void loadAndShowConsentFormIfRequired(Activity activity,
			ConsentForm.OnConsentFormDismissedListener listener)
	{
		boolean required = ConsentInformation.s_Instance.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED;
		// The status stays REQUIRED after this error, whereas a real form records the user's
		// choice.
		dismiss(listener, required ? new FormError(ERROR_NO_FORM, "No consent form available.") : null);
	}

	public static void showPrivacyOptionsForm(Activity activity,
			ConsentForm.OnConsentFormDismissedListener listener)
	{
		boolean required = ConsentInformation.s_Instance.getPrivacyOptionsRequirementStatus() ==
				ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
		dismiss(listener, required ? null : new FormError(ERROR_NO_FORM, "Privacy options form is not required."));
	}

	// Test hook: the server's answer used by the next requestConsentInfoUpdate.
	public static void setConsentForTest(boolean allowsAds, boolean privacyOptionsRequired)
	{
		synchronized (ConsentInformation.s_Instance)
		{
			ConsentInformation.s_Instance.m_AllowsAds = allowsAds;
			ConsentInformation.s_Instance.m_PrivacyOptionsRequired = privacyOptionsRequired;
		}
	}

	private static void dismiss(ConsentForm.OnConsentFormDismissedListener listener, FormError error)
	{
		new Handler(Looper.getMainLooper()).post(() -> listener.onConsentFormDismissed(error));
	}
}
