/*
 * Forwards ironSource interstitial events to IronSourceManager under one callback name, which
 * defaults to "interstitial". Ready maps to onLoaded and a successful show to onDisplayed. Load
 * failures and show failures both go to onError with the ironSource error code, so the manager
 * cannot tell them apart by the call alone.
 */
package com.seldalia.play68appsdk.iron;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.seldalia.play68appsdk.admob.IInterstitialAdCallback;
import com.seldalia.play68appsdk.manager.IronSourceManager;

public class IInterstitialListener implements InterstitialListener {
    private final IronSourceManager mIronSourceManager;
    private String mCbName = IInterstitialAdCallback.name;

    public IInterstitialListener(IronSourceManager ironSourceManager) {
        mIronSourceManager = ironSourceManager;
    }

    /**
     * Applies to every event after this call.
     */
    public void setCbName(String cbName) {
        mCbName = cbName;
    }

    @Override
    public void onInterstitialAdReady() {
        mIronSourceManager.onLoaded(mCbName);
    }

    @Override
    public void onInterstitialAdLoadFailed(IronSourceError error) {
        mIronSourceManager.onError(mCbName, error.getErrorCode());
    }

    @Override
    public void onInterstitialAdOpened() {
        mIronSourceManager.onOpened(mCbName);
    }

    @Override
    public void onInterstitialAdShowSucceeded() {
        mIronSourceManager.onDisplayed(mCbName);
    }

    @Override
    public void onInterstitialAdShowFailed(IronSourceError error) {
        mIronSourceManager.onError(mCbName, error.getErrorCode());
    }

    @Override
    public void onInterstitialAdClicked() {
        mIronSourceManager.onClicked(mCbName);
    }

    @Override
    public void onInterstitialAdClosed() {
        mIronSourceManager.onClosed(mCbName);
    }
}
