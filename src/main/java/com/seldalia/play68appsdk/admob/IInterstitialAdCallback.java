/*
 * Forwards one AdMob interstitial's events to AdMobManager under the callback name it was built
 * with. The loaded ad is put in the manager's interstitial map before onLoaded, so it can be found
 * as soon as the load is announced. Opening also reports the type "interstitial" and the mediation
 * adapter class.
 */
package com.seldalia.play68appsdk.admob;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;
import com.seldalia.play68appsdk.manager.AdMobManager;

public class IInterstitialAdCallback extends AdListener {
    /**
     * Type name passed to onOpened. IInterstitialListener also uses it as its default callback
     * name.
     */
    public static String name = "interstitial";

    private final AdMobManager mAdMobManager;
    private final String mCbName;
    private final InterstitialAd mInterstitialAd;

    public IInterstitialAdCallback(AdMobManager adMobManager, String cbName, InterstitialAd interstitialAd) {
        mAdMobManager = adMobManager;
        mCbName = cbName;
        mInterstitialAd = interstitialAd;
    }

    @Override
    public void onAdLoaded() {
        mAdMobManager.putInterstitialAdMap(mCbName, mInterstitialAd);
        mAdMobManager.onLoaded(mCbName);
    }

    @Override
    public void onAdFailedToLoad(LoadAdError error) {
        mAdMobManager.onError(mCbName, error.getCode());
    }

    @Override
    public void onAdOpened() {
        mAdMobManager.onOpened(mCbName, name, mInterstitialAd.getResponseInfo().getMediationAdapterClassName());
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
