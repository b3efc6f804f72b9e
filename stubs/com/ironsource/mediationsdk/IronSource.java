// Stand-in for the IronSource SDK (com.ironsource.mediationsdk): only the members this project calls.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

import java.util.Arrays;
import java.util.List;

// Ad units started by init with a non-empty app key serve ads: a rewarded video is available
// right away, an interstitial after loadInterstitial, a banner after loadBanner.
public class IronSource {
    public enum AD_UNIT { REWARDED_VIDEO, INTERSTITIAL, OFFERWALL, BANNER }

    private static List<AD_UNIT> sAdUnits = Arrays.asList();
    private static InterstitialListener sInterstitialListener;
    private static RewardedVideoListener sRewardedVideoListener;
    private static boolean sInterstitialReady;
    private static boolean sRewardedVideoAvailable;

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static void init(Activity activity, String appKey, AD_UNIT... adUnits) {
        sAdUnits = TextUtils.isEmpty(appKey) ? Arrays.asList() : Arrays.asList(adUnits);
        sInterstitialReady = false;
        sRewardedVideoAvailable = false;
        // Real IronSource fetches the video over the network, so availability may come late or not
        // at all; here it turns true on the next main-loop turn.
        if (sAdUnits.contains(AD_UNIT.REWARDED_VIDEO)) post(() -> setRewardedVideoAvailable(true));
    }

    /** Tests may call this to make the rewarded video (un)available; the listener hears it. */
    public static void setRewardedVideoAvailable(boolean available) {
        sRewardedVideoAvailable = available;
        if (sRewardedVideoListener != null) sRewardedVideoListener.onRewardedVideoAvailabilityChanged(available);
    }

    public static void setInterstitialListener(InterstitialListener listener) {
        sInterstitialListener = listener;
    }

    public static void setRewardedVideoListener(RewardedVideoListener listener) {
        sRewardedVideoListener = listener;
    }

    // The stand-in has no network to watch.
    public static void shouldTrackNetworkState(Context context, boolean track) {
    }

    public static void loadInterstitial() {
        post(() -> {
            if (sAdUnits.contains(AD_UNIT.INTERSTITIAL)) {
                sInterstitialReady = true;
                sInterstitialListener.onInterstitialAdReady();
            } else {
                // No network is used here: the interstitial is ready whenever init named its unit,
                // and otherwise the load fails as not initialized.
                sInterstitialListener.onInterstitialAdLoadFailed(new IronSourceError(IronSourceError.ERROR_CODE_NOT_INITIALIZED));
            }
        });
    }

    public static boolean isInterstitialReady() {
        return sInterstitialReady;
    }

    public static void showInterstitial() {
        boolean ready = sInterstitialReady;
        sInterstitialReady = false;
        post(() -> {
            if (!ready) {
                sInterstitialListener.onInterstitialAdShowFailed(new IronSourceError(IronSourceError.ERROR_CODE_NO_ADS_TO_SHOW));
                return;
            }
            sInterstitialListener.onInterstitialAdOpened();
            sInterstitialListener.onInterstitialAdShowSucceeded();
            sInterstitialListener.onInterstitialAdClosed();
        });
    }

    public static boolean isRewardedVideoAvailable() {
        return sRewardedVideoAvailable;
    }

    // The video stays available afterwards, as the next one is loaded at once.
    public static void showRewardedVideo() {
        boolean available = sRewardedVideoAvailable;
        post(() -> {
            if (!available) {
                sRewardedVideoListener.onRewardedVideoAdShowFailed(new IronSourceError(IronSourceError.ERROR_CODE_NO_ADS_TO_SHOW));
                return;
            }
            sRewardedVideoListener.onRewardedVideoAdOpened();
            sRewardedVideoListener.onRewardedVideoAdRewarded(new Placement());
            sRewardedVideoListener.onRewardedVideoAdClosed();
        });
    }

    public static IronSourceBannerLayout createBanner(Activity activity, ISBannerSize size) {
        return new IronSourceBannerLayout(activity);
    }

    public static void loadBanner(IronSourceBannerLayout banner) {
        post(() -> {
            if (banner.mBannerListener == null) return;
            if (sAdUnits.contains(AD_UNIT.BANNER)) {
                banner.addView(new View(banner.getContext())); // the ad's creative
                banner.mBannerListener.onBannerAdLoaded();
            } else {
                banner.mBannerListener.onBannerAdLoadFailed(new IronSourceError(IronSourceError.ERROR_CODE_NOT_INITIALIZED));
            }
        });
    }

    public static void destroyBanner(IronSourceBannerLayout banner) {
        // Here destroying only drops the listener, so the creative stays in the layout and a
        // pending load stays silent; the real call destroys the banner.
        banner.mBannerListener = null;
    }

    /** Tests read this: whether the host activity told IronSource it is paused. */
    public static boolean paused;

    public static void onPause(Activity activity) {
        paused = true;
    }

    public static void onResume(Activity activity) {
        paused = false;
    }
}
