/*
 * Wraps one MAX interstitial ad and forwards its events to native code. Init creates the ad and
 * its listeners; RequestInterstitialVideo records the placement and loads; ShowInterstitialVideo
 * shows only when the ad is ready. All callbacks report the single shared placement field, then
 * reset it to "" after a load failure, a close or a display failure. A second request made before
 * the first resolves overwrites the placement. Init must run before the other methods, because
 * they use interstitialAd.
 */
package com.g5e;

import android.app.Activity;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxNetworkResponseInfo;
import com.applovin.mediation.ads.MaxInterstitialAd;

public class AppLovinInterstitialWrapper
{
    public native static void OnPreloadAdRevenue(double adRevenue, String currency, String value, String network, int numFallbacks);
    public native static void OnAdRevenue(String adPlatform, double adRevenue, String currency, String value, String network, String unitId, String id);

    public native static void OnAdShown(String id, String adType);
    public native static void OnAvailable(String id);
    public native static void OnAdLoadFailed(String message);
    public native static void OnAdShowFailed(String id);
    public native static void OnAdHidden(String id);
    public native static void OnUnavailable(String id);

    /**
     * Starts as "", so callbacks that arrive before any request report an empty string.
     */
    private static String placement = "";
    private static Activity activity;
    private static MaxInterstitialAd interstitialAd;

    public static void Init(Activity _activity, String _interstitialUnitID)
    {
        Log.w(Ads.Log_Tag, "AppLovin Interstitial init");

        activity = _activity;
        interstitialAd = new MaxInterstitialAd(_interstitialUnitID, activity);
        interstitialAd.setListener(new MaxAdListener()
        {
            // Availability is reported first, then preload revenue with the number of bidding
            // responses in the waterfall.
            public void onAdLoaded(final MaxAd ad)
            {
                Log.w(Ads.Log_Tag, "OnInterstitialAdAvailable");

                OnAvailable(getPlacement());

                int biddingNum = 0;

                for (MaxNetworkResponseInfo networkResponseInfo : ad.getWaterfall().getNetworkResponses())
                {
                    if (networkResponseInfo.isBidding())
                    {
                        biddingNum++;
                    }
                }

                OnPreloadAdRevenue(ad.getRevenue(), "USD", ad.getRevenuePrecision(), ad.getNetworkName(), biddingNum);
            }

            public void onAdLoadFailed(final String adUnitId, final MaxError error)
            {
                String errorMessage = error.getMessage();

                Log.w(Ads.Log_Tag, "OnInterstitialAdLoadFailed: " + errorMessage);

                OnAdLoadFailed(errorMessage);
                // A load failure is reported as unavailability for the placement that requested
                // it.
                OnUnavailable(getPlacement());

                setPlacement("");
            }

            public void onAdClicked(final MaxAd ad)
            {
                Log.w(Ads.Log_Tag, "OnInterstitialAdClicked");
            }

            public void onAdHidden(final MaxAd ad)
            {
                Log.w(Ads.Log_Tag, "OnInterstitialAdClosed");

                // Resetting after close means a later load reports "" unless a new request sets
                // the placement.
                OnAdHidden(getPlacement());

                setPlacement("");
            }

            public void onAdDisplayed(final MaxAd ad)
            {
                Log.w(Ads.Log_Tag, "OnInterstitialAdOpened");

                OnAdShown(getPlacement(), ad.getNetworkName());
            }

            @Override
            public void onAdDisplayFailed(MaxAd ad, MaxError error)
            {
                String errorMessage = error.getMediatedNetworkErrorMessage();

                if (errorMessage.isEmpty())
                {
                    errorMessage = error.getMessage();
                }

                Log.w(Ads.Log_Tag, "OnInterstitialAdShowFailed: " + errorMessage);

                // A display failure is reported both as unavailable and as a show failure before
                // the placement is cleared.
                OnUnavailable(getPlacement());
                OnAdShowFailed(getPlacement());

                setPlacement("");
            }
        });

        interstitialAd.setRevenueListener(new MaxAdRevenueListener()
        {
            @Override
            public void onAdRevenuePaid(MaxAd ad)
            {
                Log.w(Ads.Log_Tag, "OnInterstitialAdRevenuePaid");

                OnAdRevenue("applovin_max_sdk", ad.getRevenue(), "USD", ad.getRevenuePrecision(), ad.getNetworkName(), ad.getAdUnitId(), ad.getPlacement());
            }
        });
    }

    public static void RequestInterstitialVideo(String _placement)
    {
        Log.w(Ads.Log_Tag, "Requested interstitial video on placement " + _placement);

        placement = _placement;
        // Each request starts a new load regardless of the ad's current state.
        interstitialAd.loadAd();
    }

    public static void ShowInterstitialVideo(String _placement)
    {
        Log.w(Ads.Log_Tag, "Showing interstitial video on placement " + _placement);

        // When the ad is not ready, the method only logs: no native callback fires and the
        // placement is unchanged.
        if (interstitialAd.isReady())
        {
            // Updated only when an ad is actually shown, and before showAd so the display and
            // failure callbacks report this placement.
            placement = _placement;
            interstitialAd.showAd(_placement, activity);
        }
        else
            Log.w(Ads.Log_Tag, "Requested interstitial video is not available!");
    }

    /**
     * The placement argument is ignored; readiness belongs to the single ad unit.
     */
    public static boolean IsInterstitialVideoAvailable(String _placement)
    {
        return interstitialAd.isReady();
    }

    static String getPlacement()
    {
        return placement;
    }

    static String setPlacement(String value)
    {
        return placement = value;
    }
}
