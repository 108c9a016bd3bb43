/*
 * Wraps one MAX rewarded ad. Unlike the interstitial wrapper, it keeps every placement ever
 * requested and broadcasts load success, load failure and display failure to all of them. A
 * separate field holds the placement actually being shown, which is used for the reward, display,
 * hide and show-failure callbacks. Neither is ever reset. Init must run before the request and
 * show methods, and it always returns true.
 */
package com.g5e;

import android.app.Activity;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxNetworkResponseInfo;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;

import java.util.ArrayList;
import java.util.List;

public class AppLovinRewardedWrapper
{
    public native static void OnPreloadAdRevenue(double adRevenue, String currency, String value, String network, int numFallbacks);
    public native static void OnAdRevenue(String adPlatform, double adRevenue, String currency, String value, String network, String unitId, String id);

    public native static void OnAvailable(String id);
    public native static void OnAdShown(String id, String adType);
    public native static void OnAdLoadFailed(String message);
    public native static void OnAdShowFailed(String id);
    public native static void OnAdHidden(String id);
    public native static void OnRewardUser(String id);
    public native static void OnUnavailable(String id);

    /**
     * Grows with each new placement name and is never cleared; RequestRewardedVideo keeps out
     * duplicates.
     */
    private static List<String> placements = new ArrayList<>();
    /**
     * Null until the first successful ShowRewardedVideo; it keeps its value after the ad closes.
     */
    private static String placement;
    private static Activity activity;
    private static MaxRewardedAd rewardedAd;

    public static boolean Init(Activity _activity, String _rewardedUnitID)
    {
        Log.w(Ads.Log_Tag, "AppLovin Rewarded init");

        activity = _activity;
        rewardedAd = MaxRewardedAd.getInstance(_rewardedUnitID, activity);
        rewardedAd.setListener(new MaxRewardedAdListener()
        {
            public void onUserRewarded(final MaxAd ad, final MaxReward reward)
            {
                Log.w(Ads.Log_Tag, "OnRewardedAdRewardUser");

                // The reward is credited to the placement that was shown, not to the requested
                // placements.
                OnRewardUser(getPlacement());
            }

            public void onAdLoaded(final MaxAd ad)
            {
                Log.w(Ads.Log_Tag, "OnRewardedAdAvailable");

                // Every requested placement is told the ad is available; for example, after
                // requests from "shop" and "levelEnd", OnAvailable fires twice.
                for (String _placement : getPlacements())
                {
                    OnAvailable(_placement);
                }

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

                Log.w(Ads.Log_Tag, "OnRewardedAdLoadFailed: " + errorMessage);

                OnAdLoadFailed(errorMessage);

                // A load failure marks every requested placement unavailable.
                for (String _placement : getPlacements())
                {
                    OnUnavailable(_placement);
                }
            }

            public void onAdClicked(final MaxAd ad)
            {
                Log.w(Ads.Log_Tag, "OnRewardedAdClicked");
            }

            public void onAdDisplayed(final MaxAd ad)
            {
                Log.w(Ads.Log_Tag, "OnRewardedAdOpened");

                OnAdShown(getPlacement(), ad.getNetworkName());
            }
            public void onAdHidden(final MaxAd ad)
            {
                Log.w(Ads.Log_Tag, "OnRewardedAdClosed");

                OnAdHidden(getPlacement());
            }

            @Override
            public void onAdDisplayFailed(MaxAd ad, MaxError error)
            {
                String errorMessage = error.getMediatedNetworkErrorMessage();

                if (errorMessage.isEmpty())
                {
                    errorMessage = error.getMessage();
                }

                Log.w(Ads.Log_Tag, "OnRewardedAdShowFailed: " + errorMessage);

                // A display failure marks all requested placements unavailable, then reports the
                // show failure for the shown placement.
                for (String _placement : getPlacements())
                {
                    OnUnavailable(_placement);
                }

                OnAdShowFailed(getPlacement());
            }
        });

        rewardedAd.setRevenueListener(new MaxAdRevenueListener()
        {
            @Override
            public void onAdRevenuePaid(MaxAd ad)
            {
                Log.w(Ads.Log_Tag, "OnRewardedAdRevenuePaid");

                OnAdRevenue("applovin_max_sdk", ad.getRevenue(), "USD", ad.getRevenuePrecision(), ad.getNetworkName(), ad.getAdUnitId(), ad.getPlacement());
            }
        });

        return true;
    }

    public static void RequestRewardedVideo(String _placement)
    {
        Log.w(Ads.Log_Tag, "Requested rewarded video on placement " + _placement);

        // The contains check stores each name once, so repeated requests do not duplicate the
        // broadcasts.
        if (!placements.contains(_placement))
        {
            placements.add(_placement);
        }

        rewardedAd.loadAd();
    }

    public static void ShowRewardedVideo(String _placement)
    {
        Log.w(Ads.Log_Tag, "Showing rewarded video on placement " + _placement);

        if (rewardedAd.isReady())
        {
            placement = _placement;
            // The placement is set before showAd, so the display and reward callbacks report it.
            rewardedAd.showAd(_placement, activity);
        }
        else
            Log.w(Ads.Log_Tag, "Requested rewarded video is not available!");
    }

    /**
     * The placement argument is ignored; readiness belongs to the single ad unit.
     */
    public static boolean IsRewardedVideoAvailable(String _placement)
    {
        return rewardedAd.isReady();
    }

    static List<String> getPlacements()
    {
        return placements;
    }

    static String getPlacement()
    {
        return placement;
    }
}
