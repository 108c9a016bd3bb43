/*
 * Gates ad startup behind Google's consent flow, then starts AppLovin MAX and the rewarded,
 * interstitial and banner wrappers, reporting each outcome to native code. Create must run first,
 * because every later call hands m_Activity to the SDKs. TryInit fetches consent info and may show
 * the consent form; Init is reached either at once from consent stored earlier or later from the
 * form callback. IsAdsInitializeCalled lets only the first of those calls through. UpdateLDUState
 * sets Meta's data processing options from the privacy-options status and AppLovin's additional
 * consent, both at init and after the privacy form is used.
 */
package com.g5e;

import android.app.Activity;
import android.util.Log;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkInitializationConfiguration;
import com.applovin.sdk.AppLovinSdkSettings;
import com.facebook.ads.AdSettings;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import java.util.concurrent.atomic.AtomicBoolean;

public class Ads
{
	/**
	 * Set only by Create; every SDK call below passes it, so it must be non-null before TryInit,
	 * ShowPrivacyOptions or ShowTestSuite.
	 */
	private static Activity m_Activity;
	private static String m_UniqueDeviceID;

	static final String Log_Tag = "[G5Ads]";
	/**
	 * Flipped by the first Init call; later calls see true from getAndSet and return, so AppLovin
	 * setup runs at most once.
	 */
	private final static AtomicBoolean IsAdsInitializeCalled = new AtomicBoolean(false);

	/**
	 * Null until TryInit runs; the button and reset methods treat null as nothing to do, but
	 * UpdateLDUState reads it without a check.
	 */
	private static ConsentInformation consentInformation;

	public native static void OnCreared();

	public native static void OnUserInfo(String country, boolean isEEA);

	public native static void OnAdsInitialized(boolean success);

	public native static void OnConsentFormShown(String method);

	/**
	 * Initializes the three format wrappers before starting the SDK, so their listeners are
	 * attached before any load. Settings are applied to the shared SDK instance before initialize.
	 * On success it reports OnAdsInitialized(true), then OnUserInfo with the configuration's
	 * country code and isEEA false.
	 */
	private static void AppLovinInit(AdsDesc adsDesc)
	{
		AppLovinRewardedWrapper.Init(m_Activity, adsDesc.RewardedUnitID);
		AppLovinInterstitialWrapper.Init(m_Activity, adsDesc.InterstitialUnitID);
		AppLovinBannerWrapper.Init(m_Activity, adsDesc.BannerUnitID);

		final AppLovinSdkInitializationConfiguration initConfig =
				AppLovinSdkInitializationConfiguration.builder(adsDesc.AppID, m_Activity)
						.setMediationProvider("max")
						.build();

		final AppLovinSdkSettings settings = AppLovinSdk.getInstance(m_Activity).getSettings();
		settings.setUserIdentifier(m_UniqueDeviceID);
		settings.setVerboseLogging(true);
		settings.setCreativeDebuggerEnabled(adsDesc.IsCreativeDebuggerEnabled);

		AppLovinSdk.getInstance(m_Activity).initialize(initConfig, new AppLovinSdk.SdkInitializationListener()
		{
			@Override
			public void onSdkInitialized(final AppLovinSdkConfiguration configuration)
			{
				String countryCode = configuration.getCountryCode();
				boolean isEEA = false;

				Log.w(Log_Tag, "OnAppLovinSdkInitSuccess");

				OnAdsInitialized(true);
				OnUserInfo(countryCode, isEEA);
			}
		});
	}

	public static void Create(Activity mainActivity)
	{
		m_Activity = mainActivity;

		OnCreared();
	}

	public static String GetUniqueDeviceID()
	{
		return m_UniqueDeviceID;
	}

	private static void Init(AdsDesc adsDesc)
	{
		// Example: consent stored from a previous launch makes TryInit call Init directly, and the
		// form callback then calls it again; that second call returns here.
		if (IsAdsInitializeCalled.getAndSet(true))
		{
			return;
		}

		m_UniqueDeviceID = adsDesc.UniqueDeviceID;

		// Runs before AppLovinInit, so the Meta option is set before the SDK and wrappers start.
		UpdateLDUState();

		Log.w(Log_Tag, "AppLovin Init");

		AppLovinInit(adsDesc);
	}

	/**
	 * Returns false before TryInit has fetched consent info.
	 */
	public static boolean IsPrivacySettingsButtonRequired()
	{
		if (consentInformation == null)
		{
			return false;
		}

		return consentInformation.getPrivacyOptionsRequirementStatus() ==
				ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
	}

	public static void ResetUserConsent()
	{
		if (consentInformation != null)
		{
			consentInformation.reset();

			Log.w(Log_Tag, "OnResetUserConsentSuccess");
		}
	}

	/**
	 * Errors are only logged. On success the Meta option is derived again from the possibly
	 * changed choices, then native code is told the form was shown with "manual".
	 */
	public static void ShowPrivacyOptions()
	{
		UserMessagingPlatform.showPrivacyOptionsForm(
				m_Activity,
				formError ->
				{
					if (formError != null)
					{
						Log.w(Log_Tag,
								String.format("%s: %s",
										formError.getErrorCode(),
										formError.getMessage()));
					}
					else
					{
						UpdateLDUState();
						OnConsentFormShown("manual");
					}
				}
		);
	}

	public static void ShowTestSuite()
	{
		AppLovinSdk.getInstance(m_Activity).showMediationDebugger();
	}

	/**
	 * Requests a consent info update with under-age tagging off. Its success path loads the form
	 * if required, then calls Init or reports failure. Its error path reports failure only when
	 * stored consent does not allow ads.
	 */
	public static void TryInit(AdsDesc adsDesc)
	{
		ConsentRequestParameters params = new ConsentRequestParameters
				.Builder()
				.setTagForUnderAgeOfConsent(false)
				.build();

		consentInformation = UserMessagingPlatform.getConsentInformation(m_Activity);
		consentInformation.requestConsentInfoUpdate(
				m_Activity,
				params,
				() ->
				{
					// Captured before the form is shown, so REQUIRED here means the form was due;
					// "auto" is reported only if it then closes without error.
					int consentStatus = consentInformation.getConsentStatus();

					UserMessagingPlatform.loadAndShowConsentFormIfRequired(
							m_Activity,
							loadAndShowError ->
							{
								if (loadAndShowError != null)
								{
									Log.w(Log_Tag,
											String.format("%s: %s",
													loadAndShowError.getErrorCode(),
													loadAndShowError.getMessage()));
								}
								else if (consentStatus == ConsentInformation.ConsentStatus.REQUIRED)
								{
									OnConsentFormShown("auto");
								}

								// Checked even after a form error, so consent stored earlier can
								// still start ads.
								if (consentInformation.canRequestAds())
								{
									Init(adsDesc);
								}
								else
								{
									OnAdsInitialized(false);
								}
							}
					);
				},
				requestConsentError ->
				{
					Log.w(Log_Tag,
							String.format("%s: %s",
									requestConsentError.getErrorCode(),
									requestConsentError.getMessage()));

					// When stored consent allows ads, the direct check at the end of TryInit has
					// already called Init, so no failure is reported.
					if (!consentInformation.canRequestAds())
					{
						OnAdsInitialized(false);
					}
				});

		// Uses consent stored from an earlier session, so ads can start without waiting for the
		// update callbacks.
		if (consentInformation.canRequestAds())
		{
			Init(adsDesc);
		}
	}

	/**
	 * Three outcomes: privacy options not required gives empty options; additional consent granted
	 * gives empty options; anything else, including a null status, sets "LDU". Requires TryInit to
	 * have set consentInformation.
	 */
	private static void UpdateLDUState()
	{
		if (consentInformation.getPrivacyOptionsRequirementStatus() ==
				ConsentInformation.PrivacyOptionsRequirementStatus.NOT_REQUIRED)
		{
			AdSettings.setDataProcessingOptions(new String[] {});

			Log.w(Log_Tag, "Meta LDU disabled: consent not required");

			return;
		}

		// A null result means no status is known and falls through to enabling LDU, the same as a
		// refusal.
		final Boolean additionalConsent = AppLovinPrivacySettings.getAdditionalConsentStatus(89);

		if (additionalConsent != null && additionalConsent)
		{
			AdSettings.setDataProcessingOptions(new String[] {});

			Log.w(Log_Tag, "Meta LDU disabled: additional consent granted");
		}
		else
		{
			AdSettings.setDataProcessingOptions(new String[]{"LDU"}, 0, 0);

			Log.w(Log_Tag, "Meta LDU enabled");
		}
	}
}
