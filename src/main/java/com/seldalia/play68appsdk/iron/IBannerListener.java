/*
 * Forwards ironSource banner events to IronSourceManager under one callback name. The name
 * defaults to "banner", and setCbName changes it for every event after the call. Load failures
 * report the ironSource error code.
 */
package com.seldalia.play68appsdk.iron;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.BannerListener;
import com.seldalia.play68appsdk.admob.IBannerAdCallback;
import com.seldalia.play68appsdk.manager.IronSourceManager;

public class IBannerListener implements BannerListener {
    private final IronSourceManager mIronSourceManager;
    private String mCbName = IBannerAdCallback.name;

    public IBannerListener(IronSourceManager ironSourceManager) {
        mIronSourceManager = ironSourceManager;
    }

    /**
     * Events already delivered keep the old name; only later events use this one.
     */
    public void setCbName(String cbName) {
        mCbName = cbName;
    }

    @Override
    public void onBannerAdLoaded() {
        mIronSourceManager.onLoaded(mCbName);
    }

    @Override
    public void onBannerAdLoadFailed(IronSourceError error) {
        mIronSourceManager.onError(mCbName, error.getErrorCode());
    }

    @Override
    public void onBannerAdClicked() {
        mIronSourceManager.onClicked(mCbName);
    }
}
