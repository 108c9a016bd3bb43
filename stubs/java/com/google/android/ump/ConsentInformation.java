// Stand-in for Google's User Messaging Platform (com.google.android.ump), which no registry serves: only the members the app calls.
package com.google.android.ump;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

// One per process: the answer the consent server gives (set by tests through UserMessagingPlatform)
// and the consent state stored from the last update.
public final class ConsentInformation
{
	public static final class ConsentStatus
	{
		public static final int UNKNOWN = 0;
		public static final int NOT_REQUIRED = 1;
		public static final int REQUIRED = 2;
		public static final int OBTAINED = 3;
	}

	public enum PrivacyOptionsRequirementStatus { UNKNOWN, NOT_REQUIRED, REQUIRED }

	public interface OnConsentInfoUpdateSuccessListener
	{
		void onConsentInfoUpdateSuccess();
	}

	public interface OnConsentInfoUpdateFailureListener
	{
		void onConsentInfoUpdateFailure(FormError formError);
	}

	static final ConsentInformation s_Instance = new ConsentInformation();

	// Server's answer: by default no consent is needed in this region and ads may be requested.
	boolean m_AllowsAds = true;
	boolean m_PrivacyOptionsRequired = false;

	private int m_Status = ConsentStatus.UNKNOWN;
	private PrivacyOptionsRequirementStatus m_PrivacyStatus = PrivacyOptionsRequirementStatus.UNKNOWN;

	private ConsentInformation()
	{
	}

	// Stores the server's answer, then reports success on the main looper.
	public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
			OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure)
	{
		// This never calls onFailure and ignores params, where the real SDK asks Google's server
		// and reports failures such as having no network.
		new Handler(Looper.getMainLooper()).post(() ->
		{
			synchronized (this)
			{
				// When privacy options are required, the status goes straight to OBTAINED, though
				// no form was shown.
				m_Status = !m_AllowsAds ? ConsentStatus.REQUIRED
						: m_PrivacyOptionsRequired ? ConsentStatus.OBTAINED : ConsentStatus.NOT_REQUIRED;
				m_PrivacyStatus = m_PrivacyOptionsRequired ? PrivacyOptionsRequirementStatus.REQUIRED
						: PrivacyOptionsRequirementStatus.NOT_REQUIRED;
			}
			onSuccess.onConsentInfoUpdateSuccess();
		});
	}

	public synchronized int getConsentStatus()
	{
		return m_Status;
	}

	public synchronized boolean canRequestAds()
	{
		return m_Status == ConsentStatus.NOT_REQUIRED || m_Status == ConsentStatus.OBTAINED;
	}

	public synchronized PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus()
	{
		return m_PrivacyStatus;
	}

	// Forgets the stored consent; the server's answer stays.
	public synchronized void reset()
	{
		m_Status = ConsentStatus.UNKNOWN;
		m_PrivacyStatus = PrivacyOptionsRequirementStatus.UNKNOWN;
	}
}
