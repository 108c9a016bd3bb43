/*
 * Manages one MAX banner view pinned to the bottom of the activity's content view and forwards its
 * events to native code. Init stores the activity and unit ID and builds the view; ShowBanner
 * reattaches it, rebuilding it if it was destroyed, records the placement and loads; DestroyBanner
 * detaches and destroys it. Listener callbacks report loads, failures and revenue tagged with the
 * shared placement field. That field is cleared after failures and destroy. Init must run before
 * ShowBanner, because createBanner reads activity and adUnitId.
 */
package com.g5e;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxNetworkResponseInfo;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkUtils;

public class AppLovinBannerWrapper
{
    public native static void OnPreloadAdRevenue(double adRevenue, String currency, String value, String network, int numFallbacks);
    public native static void OnAdRevenue(String adPlatform, double adRevenue, String currency, String value, String network, String unitId, String id);

    public native static void OnRequested();
    public native static void OnAdLoadFailed(String message);
    public native static void OnAdShowFailed(String id);
    public native static void OnAdHidden(String id);
    public native static void OnAdShown(String id, String adType);

    private static Activity activity;
    private static MaxAdView bannerView;
    private static String adUnitId;
    /**
     * Null until the first ShowBanner; set to "" by DestroyBanner and by failed loads or displays,
     * and passed to native callbacks as it stands.
     */
    private static String placement;

    public static void Init(Activity _activity, String _bannerUnitID)
    {
        Log.w(Ads.Log_Tag, "AppLovin Banner init");

        activity = _activity;
        adUnitId = _bannerUnitID;

        createBanner();
    }

    public static void ShowBanner(String _placement)
    {
        Log.w(Ads.Log_Tag, "Showing banner on placement " + _placement);

        // OnRequested fires on every call, before any view work.
        OnRequested();

        // DestroyBanner nulls the view, so the next show builds a fresh one with its listeners.
        if (bannerView == null)
        {
            createBanner();
        }

        ViewGroup contentView = activity.findViewById(android.R.id.content);
        ViewGroup parentView = (ViewGroup) bannerView.getParent();

        // The view is added only when it has no parent; Android rejects adding a view that already
        // has a parent, so repeated shows reuse it in place.
        if (parentView == null)
        {
            contentView.addView(bannerView);
        }

        placement = _placement;

        bannerView.setPlacement(_placement);
        // Each call starts a new load, and each successful load is reported as a show.
        bannerView.loadAd();
    }

    public static void DestroyBanner(String _placement)
    {
        Log.w(Ads.Log_Tag, "Destroy banner on placement " + _placement);

        if (bannerView != null)
        {
            ViewGroup parentView = (ViewGroup) bannerView.getParent();

            if (parentView != null)
            {
                parentView.removeView(bannerView);
            }

            bannerView.destroy();
            bannerView = null;
        }

        // Sent even when no banner existed, with whatever placement is current, which may be null
        // or "".
        OnAdHidden(placement);

        placement = "";
    }

    private static void createBanner()
    {
        bannerView = new MaxAdView(adUnitId, activity);

        bannerView.setListener(new MaxAdViewAdListener()
        {
            // A successful load is treated as the banner being on screen. Preload revenue goes out
            // with the count of bidding responses in the waterfall; for example, 3 responses of
            // which 2 bid gives numFallbacks 2. OnAdShown follows.
            public void onAdLoaded(final MaxAd ad)
            {
                Log.w(Ads.Log_Tag, "OnBannerAdLoaded");
                Log.w(Ads.Log_Tag, "OnBannerAdScreenPresented");

                int biddingNum = 0;

                for (MaxNetworkResponseInfo networkResponseInfo : ad.getWaterfall().getNetworkResponses())
                {
                    if (networkResponseInfo.isBidding())
                    {
                        biddingNum++;
                    }
                }

                OnPreloadAdRevenue(ad.getRevenue(), "USD", ad.getRevenuePrecision(), ad.getNetworkName(), biddingNum);

                OnAdShown(getPlacement(), ad.getNetworkName());
            }

            // A load failure is reported both as a load failure and as a show failure for the
            // current placement, then the placement is cleared.
            public void onAdLoadFailed(final String adUnitId, final MaxError error)
            {
                String errorMessage = error.getMessage();

                Log.w(Ads.Log_Tag, "OnBannerAdLoadFailed: " + errorMessage);

                OnAdLoadFailed(errorMessage);
                OnAdShowFailed(getPlacement());

                setPlacement("");
            }

            public void onAdClicked(final MaxAd ad)
            {
                Log.w(Ads.Log_Tag, "OnBannerAdClicked");
            }

            public void onAdDisplayed(final MaxAd ad) {}
            public void onAdHidden(final MaxAd ad) {}
            public void onAdExpanded(final MaxAd ad) {}
            public void onAdCollapsed(final MaxAd ad) {}

            @Override
            public void onAdDisplayFailed(MaxAd ad, MaxError error)
            {
                // The mediated network's message is preferred; when it is empty, MAX's own message
                // is used.
                String errorMessage = error.getMediatedNetworkErrorMessage();

                if (errorMessage.isEmpty())
                {
                    errorMessage = error.getMessage();
                }

                Log.w(Ads.Log_Tag, "OnBannerAdScreenFailed: " + errorMessage);

                OnAdShowFailed(getPlacement());

                setPlacement("");
            }
        });

        bannerView.setRevenueListener(new MaxAdRevenueListener()
        {
            @Override
            public void onAdRevenuePaid(MaxAd ad)
            {
                Log.w(Ads.Log_Tag, "OnBannerAdRevenuePaid");

                // Uses the placement MAX attached to the ad, not the static field.
                OnAdRevenue("applovin_max_sdk", ad.getRevenue(), "USD", ad.getRevenuePrecision(), ad.getNetworkName(), ad.getAdUnitId(), ad.getPlacement());
            }
        });

        // Stretch to the width of the screen
        boolean isTablet = AppLovinSdkUtils.isTablet(activity);
        // The height is 90 dp on tablets and 50 dp otherwise, converted to pixels; the width
        // matches the parent and the view sits at the bottom centre.
        int height = AppLovinSdkUtils.dpToPx(activity, isTablet ? 90 : 50);

        bannerView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, height,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL)
        );

        // Set background color
        bannerView.setBackgroundColor(Color.TRANSPARENT);
    }

    static String getPlacement()
    {
        return placement;
    }

    /**
     * Returns the value just assigned; the listeners use it to clear the placement.
     */
    static String setPlacement(String value)
    {
        return placement = value;
    }
}
