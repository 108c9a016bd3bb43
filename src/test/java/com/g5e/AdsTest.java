/*
 * Tests Ads start-up under Robolectric without a network. ShadowAds turns the report methods Ads
 * calls into strings in the shared reports list. ShadowAppLovinCore shadows an SDK class so that
 * its method records the key and provider and posts a fixed configuration to the main looper. Each
 * test resets Ads' one-shot flag and stored consent, runs TryInit with chosen test consent, idles
 * the looper, and checks the ordered reports, the SDK settings and
 * AdSettings.dataProcessingOptions.
 */
package com.g5e;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.applovin.mediation.MaxDebuggerActivity;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkInitializationConfiguration;
import com.facebook.ads.AdSettings;
import com.google.android.ump.UserMessagingPlatform;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AdsTest.ShadowAds.class, AdsTest.ShadowAppLovinCore.class})
public class AdsTest {
    // Static because Robolectric, not the test, creates the shadows; setUp clears it so reports
    // never carry over between tests.
    static final List<String> reports = new ArrayList<>();

    @Implements(className = "com.g5e.Ads")
    public static class ShadowAds {
        /**
         * Each shadow records its call as one string, such as "user DE false" for OnUserInfo("DE",
         * false).
         */
        @Implementation public static void OnAdsInitialized(boolean success) { reports.add("initialized " + success); }
        @Implementation public static void OnUserInfo(String country, boolean isEEA) { reports.add("user " + country + " " + isEEA); }
        @Implementation public static void OnConsentFormShown(String method) { reports.add("form " + method); }
    }

    // The SDK cannot start on the JVM: its core answers initialize as the service would, on the main thread.
    @Implements(className = "com.applovin.impl.sdk.j")
    public static class ShadowAppLovinCore {
        @Implementation
        public void a(AppLovinSdkInitializationConfiguration config, AppLovinSdk.SdkInitializationListener listener) {
            reports.add("sdk initialize " + config.getSdkKey() + " " + config.getMediationProvider());
            // Every method of this proxy returns "DE", which is the only source of "DE" in the
            // expected "user DE false" report.
            AppLovinSdkConfiguration answer = (AppLovinSdkConfiguration) Proxy.newProxyInstance(AppLovinSdkConfiguration.class.getClassLoader(),
                    new Class<?>[] {AppLovinSdkConfiguration.class}, (proxy, method, args) -> "DE");
            // Posted rather than called, so the listener runs only when tryInit idles the main
            // looper, after TryInit has returned.
            new Handler(Looper.getMainLooper()).post(() -> listener.onSdkInitialized(answer));
        }
    }

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        reports.clear();
        // A static flag can keep its value from an earlier test; setting it back to false lets
        // every test start initialisation again.
        Field called = Ads.class.getDeclaredField("IsAdsInitializeCalled");
        called.setAccessible(true);
        ((AtomicBoolean) called.get(null)).set(false);
        activity = Launch.mainActivity(null).get();
        // Clears consent stored by an earlier test, so that setConsentForTest alone decides the
        // outcome.
        UserMessagingPlatform.getConsentInformation(activity).reset();
    }

    // Runs one TryInit under chosen consent answers, with fixed descriptor values that the
    // assertions look for. It then idles the main looper so the posted SDK callback, and anything
    // Ads posts in turn, have run before the caller asserts.
    private void tryInit(boolean allowsAds, boolean privacyOptionsRequired) {
        UserMessagingPlatform.setConsentForTest(allowsAds, privacyOptionsRequired);
        AdsDesc desc = new AdsDesc();
        desc.AppID = "app-key";
        desc.UniqueDeviceID = "device-1";
        // The chained assignment gives all three ad units the same id.
        desc.RewardedUnitID = desc.InterstitialUnitID = desc.BannerUnitID = "unit";
        desc.IsCreativeDebuggerEnabled = true;
        Ads.TryInit(desc);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void consentThenOneAppLovinInitialisation() {
        tryInit(true, false);
        // Expected order: the SDK starts with the app key and the "max" mediation provider, then
        // success is reported, then the user info taken from the posted configuration.
        assertEquals(Arrays.asList("sdk initialize app-key max", "initialized true", "user DE false"), reports);
        // These show where the descriptor fields end up: UniqueDeviceID becomes the SDK user
        // identifier, and IsCreativeDebuggerEnabled becomes the creative debugger setting.
        assertEquals("device-1", AppLovinSdk.getInstance(activity).getSettings().getUserIdentifier());
        assertTrue(AppLovinSdk.getInstance(activity).getSettings().isCreativeDebuggerEnabled());
        assertArrayEquals(new String[0], AdSettings.dataProcessingOptions);
        assertFalse(Ads.IsPrivacySettingsButtonRequired());
        // A second TryInit adds no report, so the count stays at the three above.
        tryInit(true, false);
        assertEquals(3, reports.size());
    }

    @Test
    public void refusedConsentReportsFailure() {
        // With consent refused, no "sdk initialize" entry appears, only the failure report.
        tryInit(false, false);
        assertEquals(Arrays.asList("initialized false"), reports);
    }

    @Test
    public void privacyOptionsLduResetAndTestSuite() {
        // Requiring privacy options turns the settings button on and sets the single "LDU"
        // processing option.
        tryInit(true, true);
        assertTrue(Ads.IsPrivacySettingsButtonRequired());
        assertArrayEquals(new String[] {"LDU"}, AdSettings.dataProcessingOptions);
        // Cleared so the final assertion sees only what the calls after this point report.
        reports.clear();
        // The SDK reads consent strings from the preferences of the context it was first created with.
        PreferenceManager.getDefaultSharedPreferences(com.applovin.impl.sdk.j.m()).edit().putString("IABTCF_AddtlConsent", "2~89~dv.").commit();
        // With that consent string stored, showing the privacy options and idling clears the
        // processing options again.
        Ads.ShowPrivacyOptions();
        ShadowLooper.idleMainLooper();
        assertArrayEquals(new String[0], AdSettings.dataProcessingOptions);
        // checkActivities(true) makes Robolectric fail any start of an activity missing from the
        // manifest, so ShowTestSuite's start must resolve.
        shadowOf(activity.getApplication()).checkActivities(true);
        Ads.ShowTestSuite();
        assertEquals(MaxDebuggerActivity.class.getName(), shadowOf(activity.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // After ResetUserConsent the button is no longer required, and the next ShowPrivacyOptions
        // reports "form manual", the only entry since the clear.
        Ads.ResetUserConsent();
        assertFalse(Ads.IsPrivacySettingsButtonRequired());
        Ads.ShowPrivacyOptions();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("form manual"), reports);
    }
}
