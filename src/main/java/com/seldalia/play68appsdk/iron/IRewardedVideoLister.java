/*
 * Forwards ironSource rewarded-video events to IronSourceManager under one callback name, which
 * defaults to "rewardedVideo". Availability replaces a load callback: only a change to available
 * reports onLoaded. Earning the reward is reported as onDisplayed, as in the AdMob rewarded
 * callback. Show failures report the ironSource error code.
 */
package com.seldalia.play68appsdk.iron;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;
import com.seldalia.play68appsdk.admob.IRewardVideoAdLoadCallback;
import com.seldalia.play68appsdk.manager.IronSourceManager;

public class IRewardedVideoLister implements RewardedVideoListener {
    /**
     * Same value as the AdMob rewarded name, so both networks report "rewardedVideo".
     */
    public static String name = IRewardVideoAdLoadCallback.name;

    private final IronSourceManager mIronSourceManager;
    private String mCbName = name;

    public IRewardedVideoLister(IronSourceManager ironSourceManager) {
        mIronSourceManager = ironSourceManager;
    }

    /**
     * Applies to every event after this call.
     */
    public void setCbName(String cbName) {
        mCbName = cbName;
    }

    // Only a video becoming available is news for the page.
    @Override
    public void onRewardedVideoAvailabilityChanged(boolean available) {
        if (available) mIronSourceManager.onLoaded(mCbName);
    }

    @Override
    public void onRewardedVideoAdOpened() {
        mIronSourceManager.onOpened(mCbName);
    }

    @Override
    public void onRewardedVideoAdRewarded(Placement placement) {
        // The placement is not passed on; only the reward event is reported.
        mIronSourceManager.onDisplayed(mCbName);
    }

    @Override
    public void onRewardedVideoAdShowFailed(IronSourceError error) {
        mIronSourceManager.onError(mCbName, error.getErrorCode());
    }

    @Override
    public void onRewardedVideoAdClicked(Placement placement) {
        mIronSourceManager.onClicked(mCbName);
    }

    @Override
    public void onRewardedVideoAdClosed() {
        mIronSourceManager.onClosed(mCbName);
    }
}
