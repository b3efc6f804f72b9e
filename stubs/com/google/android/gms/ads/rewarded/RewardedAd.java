// Stand-in for the AdMob SDK (com.google.android.gms.ads): only the members this project calls.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;

public final class RewardedAd {
    private final String mAdUnitId;
    private ResponseInfo mResponseInfo;
    private boolean mLoaded;

    public RewardedAd(Context context, String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void loadAd(AdRequest request, RewardedAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            // No network is used here: any non-empty unit id loads and only an empty one fails,
            // whereas a real load can also fail when no ad is served.
            if (TextUtils.isEmpty(mAdUnitId)) {
                callback.onRewardedAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST));
                return;
            }
            mLoaded = true;
            mResponseInfo = new ResponseInfo();
            callback.onRewardedAdLoaded();
        });
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    // An ad shows once; the viewer watches it to the end.
    public void show(Activity activity, RewardedAdCallback callback) {
        boolean loaded = mLoaded;
        mLoaded = false;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!loaded) {
                callback.onRewardedAdFailedToShow(new AdError(RewardedAdCallback.ERROR_CODE_NOT_READY));
                return;
            }
            callback.onRewardedAdOpened();
            callback.onUserEarnedReward(new RewardItem());
            callback.onRewardedAdClosed();
        });
    }

    public ResponseInfo getResponseInfo() {
        return mResponseInfo;
    }
}
