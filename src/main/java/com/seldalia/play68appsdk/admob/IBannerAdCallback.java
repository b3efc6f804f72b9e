/*
 * Forwards one AdMob banner's events to AdMobManager under the callback name it was built with.
 * The AdView is registered with the manager only on load, before onLoaded is reported, so the view
 * is already in the map when the load is announced. Opening also reports the type "banner" and the
 * mediation adapter class taken from the view's response info.
 */
package com.seldalia.play68appsdk.admob;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.seldalia.play68appsdk.manager.AdMobManager;

public class IBannerAdCallback extends AdListener {
    /**
     * Type name passed to onOpened. IBannerListener also uses it as its default callback name.
     */
    public static String name = "banner";

    private final AdMobManager mAdMobManager;
    private final String mCbName;
    private final AdView mAdView;

    public IBannerAdCallback(AdMobManager adMobManager, String cbName, AdView adView) {
        mAdMobManager = adMobManager;
        mCbName = cbName;
        mAdView = adView;
    }

    @Override
    public void onAdLoaded() {
        mAdMobManager.putAdViewMap(mCbName, mAdView);
        mAdMobManager.onLoaded(mCbName);
    }

    @Override
    public void onAdFailedToLoad(LoadAdError error) {
        mAdMobManager.onError(mCbName, error.getCode());
    }

    @Override
    public void onAdOpened() {
        mAdMobManager.onOpened(mCbName, name, mAdView.getResponseInfo().getMediationAdapterClassName());
    }

    @Override
    public void onAdClicked() {
        mAdMobManager.onClicked(mCbName);
    }

    @Override
    public void onAdClosed() {
        mAdMobManager.onClosed(mCbName);
    }
}
