/*
 * Handles the show phase of an AdMob rewarded ad once it has loaded. Earning the reward is
 * reported as onDisplayed. A failure to show goes to onError, just like a load failure, so the
 * manager sees both under the same callback name.
 */
package com.seldalia.play68appsdk.admob;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.seldalia.play68appsdk.manager.AdMobManager;

public class IRewardedVideoAdCallback extends RewardedAdCallback {
    /**
     * Aliased to the load callback's name, so both phases report "rewardedVideo".
     */
    public static String name = IRewardVideoAdLoadCallback.name;

    private final AdMobManager mAdMobManager;
    private final String mCbName;
    private final RewardedAd mRewardedAd;

    public IRewardedVideoAdCallback(AdMobManager adMobManager, String cbName, RewardedAd rewardedAd) {
        mAdMobManager = adMobManager;
        mCbName = cbName;
        mRewardedAd = rewardedAd;
    }

    @Override
    public void onRewardedAdOpened() {
        mAdMobManager.onOpened(mCbName, name, mRewardedAd.getResponseInfo().getMediationAdapterClassName());
    }

    @Override
    public void onUserEarnedReward(RewardItem reward) {
        // The reward item is not passed on; only the fact that a reward was earned reaches the
        // manager.
        mAdMobManager.onDisplayed(mCbName);
    }

    @Override
    public void onRewardedAdClosed() {
        mAdMobManager.onClosed(mCbName);
    }

    @Override
    public void onRewardedAdFailedToShow(AdError error) {
        mAdMobManager.onError(mCbName, error.getCode());
    }
}
