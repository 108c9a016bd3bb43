/*
 * Drives the three ad wrappers without a network. Shadows turn each wrapper's static report
 * methods into strings in one list. fake builds SDK model objects from dynamic proxies. listener
 * digs out the listener a wrapper registered on its SDK ad object, so tests can call it directly.
 * Each test replays a sequence of SDK callbacks and wrapper calls, then compares the whole ordered
 * report list, which pins down both what is reported and when placements are kept or dropped.
 */
package com.g5e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.ViewGroup;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxNetworkResponseInfo;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkInitializationConfiguration;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppLovinWrappersTest.ShadowInterstitial.class, AppLovinWrappersTest.ShadowRewarded.class, AppLovinWrappersTest.ShadowBanner.class})
public class AppLovinWrappersTest {
    // Static because Robolectric creates the shadows; setUp clears it before each test.
    static final List<String> reports = new ArrayList<>();

    // Joins the parts with one space between them: r("shown", "level", "Net") gives "shown level
    // Net", a null part prints as "null", and an empty part leaves two spaces, as in "shown  Net".
    static void r(Object... parts) {
        StringBuilder report = new StringBuilder();
        for (Object part : parts)
            report.append(report.length() == 0 ? "" : " ").append(part);
        reports.add(report.toString());
    }

    @Implements(className = "com.g5e.AppLovinInterstitialWrapper")
    public static class ShadowInterstitial {
        /**
         * Arguments are recorded in declaration order, so the expected strings follow each wrapper
         * method's parameter order.
         */
        @Implementation public static void OnPreloadAdRevenue(double r, String c, String v, String n, int f) { r("preload", r, c, v, n, f); }
        @Implementation public static void OnAdRevenue(String p, double r, String c, String v, String n, String u, String i) { r("revenue", p, r, c, v, n, u, i); }
        @Implementation public static void OnAdShown(String i, String t) { r("shown", i, t); }
        @Implementation public static void OnAvailable(String i) { r("available", i); }
        @Implementation public static void OnAdLoadFailed(String m) { r("load failed", m); }
        @Implementation public static void OnAdShowFailed(String i) { r("show failed", i); }
        @Implementation public static void OnAdHidden(String i) { r("hidden", i); }
        @Implementation public static void OnUnavailable(String i) { r("unavailable", i); }
    }

    // Rewarded has no OnAdRevenue shadow, and its test never calls a revenue listener.
    @Implements(className = "com.g5e.AppLovinRewardedWrapper")
    public static class ShadowRewarded {
        @Implementation public static void OnPreloadAdRevenue(double r, String c, String v, String n, int f) { r("preload", r, c, v, n, f); }
        @Implementation public static void OnAdShown(String i, String t) { r("shown", i, t); }
        @Implementation public static void OnAvailable(String i) { r("available", i); }
        @Implementation public static void OnAdLoadFailed(String m) { r("load failed", m); }
        @Implementation public static void OnAdShowFailed(String i) { r("show failed", i); }
        @Implementation public static void OnAdHidden(String i) { r("hidden", i); }
        @Implementation public static void OnRewardUser(String i) { r("reward", i); }
        @Implementation public static void OnUnavailable(String i) { r("unavailable", i); }
    }

    @Implements(className = "com.g5e.AppLovinBannerWrapper")
    public static class ShadowBanner {
        @Implementation public static void OnPreloadAdRevenue(double r, String c, String v, String n, int f) { r("preload", r, c, v, n, f); }
        @Implementation public static void OnAdRevenue(String p, double r, String c, String v, String n, String u, String i) { r("revenue", p, r, c, v, n, u, i); }
        /**
         * Takes no arguments, so each banner request shows up as a bare "requested".
         */
        @Implementation public static void OnRequested() { r("requested"); }
        @Implementation public static void OnAdLoadFailed(String m) { r("load failed", m); }
        @Implementation public static void OnAdShowFailed(String i) { r("show failed", i); }
        @Implementation public static void OnAdHidden(String i) { r("hidden", i); }
        @Implementation public static void OnAdShown(String i, String t) { r("shown", i, t); }
    }

    private Activity activity;

    @Before
    public void setUp() {
        reports.clear();
        activity = Launch.mainActivity(null).get();
        // Started as Ads starts it, so that ads can be requested; its service never answers on the JVM.
        AppLovinSdk.getInstance(activity).initialize(AppLovinSdkInitializationConfiguration.builder("app-key", activity).build(), c -> {});
    }

    // Builds a proxy from a flat list of method-name and answer pairs: a call returns the element
    // after its method's name, so fake(MaxError.class, "getMessage", "No fill") answers getMessage
    // with "No fill". An unlisted method finds index -1 and so returns element 0, the first method
    // name, and an answer equal to a listed name would be matched as a name; every getter a
    // wrapper reads must therefore be listed.
    @SuppressWarnings("unchecked")
    private static <T> T fake(Class<T> type, Object... answers) {
        List<Object> list = Arrays.asList(answers);
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> list.get(list.indexOf(method.getName()) + 1));
    }

    // A loaded ad from a waterfall of three networks, two of them bidding.
    private static MaxAd ad() {
        List<MaxNetworkResponseInfo> responses = Arrays.asList(fake(MaxNetworkResponseInfo.class, "isBidding", true),
                fake(MaxNetworkResponseInfo.class, "isBidding", false), fake(MaxNetworkResponseInfo.class, "isBidding", true));
        // 0.5, "exact", "Net", "unit" and "plc" are the values that reappear in the expected
        // revenue and shown reports.
        return fake(MaxAd.class, "getRevenue", 0.5, "getRevenuePrecision", "exact", "getNetworkName", "Net", "getAdUnitId", "unit", "getPlacement", "plc",
                "getWaterfall", fake(MaxAdWaterfallInfo.class, "getNetworkResponses", responses));
    }

    private static MaxError error() {
        // The mediated-network message is left empty, and only "No fill" appears in the expected
        // load-failure reports.
        return fake(MaxError.class, "getMessage", "No fill", "getMediatedNetworkErrorMessage", "");
    }

    // The listener the wrapper registered on its SDK ad object (kept by the SDK's ad base class).
    @SuppressWarnings("unchecked")
    private static <T> T listener(Class<?> wrapper, String adField, String listenerField) throws Exception {
        // adField names a static field of the wrapper, hence get(null).
        Field ad = wrapper.getDeclaredField(adField);
        ad.setAccessible(true);
        Object sdkAd = ad.get(null);
        Class<?> base = Class.forName("com.applovin.impl.mediation.ads.a");
        // Takes the first field of the SDK ad object whose type is assignable to the class loaded
        // above, then reads listenerField, as declared on that class, from the object held in that
        // field.
        for (Field impl : sdkAd.getClass().getDeclaredFields()) {
            if (base.isAssignableFrom(impl.getType())) {
                impl.setAccessible(true);
                Field l = base.getDeclaredField(listenerField);
                l.setAccessible(true);
                return (T) l.get(impl.get(sdkAd));
            }
        }
        // Reached when the SDK ad object has no field of that type.
        throw new AssertionError("no ad object in " + sdkAd);
    }

    @Test
    public void interstitial() throws Exception {
        AppLovinInterstitialWrapper.Init(activity, "interstitial-unit");
        // Read after Init, which sets up the SDK ad object these listeners are taken from.
        MaxAdListener listener = listener(AppLovinInterstitialWrapper.class, "interstitialAd", "adListener");
        MaxAdRevenueListener revenue = listener(AppLovinInterstitialWrapper.class, "interstitialAd", "revenueListener");
        AppLovinInterstitialWrapper.RequestInterstitialVideo("level");
        // onAdLoaded reports "available level" for the requested placement, followed by the
        // preload revenue entry.
        listener.onAdLoaded(ad());
        assertFalse(AppLovinInterstitialWrapper.IsInterstitialVideoAvailable("level"));
        // Shown with "other", yet the shown report says "level": the placement from the request is
        // the one reported.
        AppLovinInterstitialWrapper.ShowInterstitialVideo("other");
        listener.onAdDisplayed(ad());
        revenue.onAdRevenuePaid(ad());
        // After hidden the kept placement is gone, so the next display reports an empty placement
        // ("shown  Net") and getPlacement ends as "".
        listener.onAdHidden(ad());
        listener.onAdDisplayed(ad());
        AppLovinInterstitialWrapper.RequestInterstitialVideo("menu");
        // A load failure reports the error message, then "unavailable" for the placement requested
        // since.
        listener.onAdLoadFailed("interstitial-unit", error());
        AppLovinInterstitialWrapper.RequestInterstitialVideo("shop");
        // A display failure reports "unavailable shop" before "show failed shop".
        listener.onAdDisplayFailed(ad(), error());
        assertEquals(Arrays.asList("available level", "preload 0.5 USD exact Net 2", "shown level Net",
                "revenue applovin_max_sdk 0.5 USD exact Net unit plc", "hidden level", "shown  Net",
                "load failed No fill", "unavailable menu", "unavailable shop", "show failed shop"), reports);
        assertEquals("", AppLovinInterstitialWrapper.getPlacement());
    }

    @Test
    public void rewarded() throws Exception {
        // The placement set is static and may hold entries from an earlier test.
        AppLovinRewardedWrapper.getPlacements().clear();
        AppLovinRewardedWrapper.Init(activity, "rewarded-unit");
        MaxRewardedAdListener listener = listener(AppLovinRewardedWrapper.class, "rewardedAd", "adListener");
        AppLovinRewardedWrapper.RequestRewardedVideo("coins");
        AppLovinRewardedWrapper.RequestRewardedVideo("lives");
        // "coins" requested twice is kept once: the load reports "available coins" and "available
        // lives" a single time each, in request order.
        AppLovinRewardedWrapper.RequestRewardedVideo("coins");
        listener.onAdLoaded(ad());
        // The load failure reports "unavailable" for every kept placement, coins then lives, and
        // keeps them, since the display failure at the end reports both again.
        listener.onAdLoadFailed("rewarded-unit", error());
        assertFalse(AppLovinRewardedWrapper.IsRewardedVideoAvailable("coins"));
        // Although shown with "coins", the shown, reward and hidden reports carry null where the
        // interstitial reported a placement.
        AppLovinRewardedWrapper.ShowRewardedVideo("coins");
        listener.onAdDisplayed(ad());
        listener.onUserRewarded(ad(), null);
        // Hiding reports only "hidden null"; the two "unavailable" entries after it come from the
        // display failure.
        listener.onAdHidden(ad());
        listener.onAdDisplayFailed(ad(), error());
        assertEquals(Arrays.asList("available coins", "available lives", "preload 0.5 USD exact Net 2",
                "load failed No fill", "unavailable coins", "unavailable lives",
                "shown null Net", "reward null", "hidden null", "unavailable coins", "unavailable lives", "show failed null"), reports);
    }

    @Test
    public void banner() throws Exception {
        AppLovinBannerWrapper.Init(activity, "banner-unit");
        ViewGroup content = activity.findViewById(android.R.id.content);
        AppLovinBannerWrapper.ShowBanner("bottom");
        // ShowBanner adds the MaxAdView as the last child of the content view, with the placement
        // it was given.
        MaxAdView view = (MaxAdView) content.getChildAt(content.getChildCount() - 1);
        assertEquals("bottom", view.getPlacement());
        MaxAdListener listener = listener(AppLovinBannerWrapper.class, "bannerView", "adListener");
        MaxAdRevenueListener revenue = listener(AppLovinBannerWrapper.class, "bannerView", "revenueListener");
        // For the banner, the load itself reports "shown bottom Net" right after the preload
        // entry, and the later display failure reports "show failed bottom".
        listener.onAdLoaded(ad());
        revenue.onAdRevenuePaid(ad());
        listener.onAdDisplayFailed(ad(), error());
        // Showing again while attached requests a new ad, switches the placement to "top", and
        // keeps the same view in the content view.
        AppLovinBannerWrapper.ShowBanner("top");
        assertSame(content, view.getParent());
        // The load failure now reports "show failed top" after the message, so the switched
        // placement is the one used.
        listener.onAdLoadFailed("banner-unit", error());
        AppLovinBannerWrapper.ShowBanner("top");
        // Destroying detaches the view and reports "hidden top".
        AppLovinBannerWrapper.DestroyBanner("top");
        assertNull(view.getParent());
        AppLovinBannerWrapper.ShowBanner("again");
        // After DestroyBanner, showing creates a new view and requests again, which gives the last
        // "requested".
        assertNotSame(view, content.getChildAt(content.getChildCount() - 1));
        assertEquals(Arrays.asList("requested", "preload 0.5 USD exact Net 2", "shown bottom Net",
                "revenue applovin_max_sdk 0.5 USD exact Net unit plc", "show failed bottom",
                "requested", "load failed No fill", "show failed top", "requested", "hidden top", "requested"), reports);
    }
}
