/*
 * Handles the load phase of an AdMob rewarded ad. On success it stores the ad in the manager's
 * rewarded map before reporting onLoaded; on failure it reports the load error code.
 */
package com.seldalia.play68appsdk.admob;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.seldalia.play68appsdk.manager.AdMobManager;

public class IRewardVideoAdLoadCallback extends RewardedAdLoadCallback {
    /**
     * Shared as the type and default name by IRewardedVideoAdCallback and IRewardedVideoLister.
     */
    public static String name = "rewardedVideo";

    private final AdMobManager mAdMobManager;
    private final String mCbName;
    private final RewardedAd mRewardedAd;

    public IRewardVideoAdLoadCallback(AdMobManager adMobManager, String cbName, RewardedAd rewardedAd) {
        mAdMobManager = adMobManager;
        mCbName = cbName;
        mRewardedAd = rewardedAd;
    }

    @Override
    public void onRewardedAdLoaded() {
        mAdMobManager.putRewardedAdMap(mCbName, mRewardedAd);
        mAdMobManager.onLoaded(mCbName);
    }

    @Override
    public void onRewardedAdFailedToLoad(LoadAdError error) {
        mAdMobManager.onError(mCbName, error.getCode());
    }
}
