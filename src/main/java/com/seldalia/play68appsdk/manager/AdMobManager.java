/*
 * Drives Google Mobile Ads interstitial, rewarded and banner ads for one activity, and forwards
 * lifecycle events to IronSource and Chartboost. The constructor starts MobileAds only when an
 * application id string is set. Loads made before the init callback sets mAdmobIsReady get error
 * -22 five seconds later. The older flow keeps one ad per type in fields and reports under each
 * callback class's name; the V3 flow keys ads by a caller-chosen cbName in maps filled through the
 * public put methods. Results go out through the on* hooks, which are empty here.
 */
package com.seldalia.play68appsdk.manager;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.chartboost.sdk.Chartboost;
import com.google.android.ads.mediationtestsuite.MediationTestSuite;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.ironsource.mediationsdk.IronSource;
import com.seldalia.play68appsdk.Play68SdkManager;
import com.seldalia.play68appsdk.R;
import com.seldalia.play68appsdk.admob.IBannerAdCallback;
import com.seldalia.play68appsdk.admob.IInterstitialAdCallback;
import com.seldalia.play68appsdk.admob.IRewardVideoAdLoadCallback;
import com.seldalia.play68appsdk.admob.IRewardedVideoAdCallback;
import com.seldalia.play68appsdk.lib.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@SuppressWarnings({"WeakerAccess", "unused"})
public class AdMobManager {
    // status
    public static String LOADED = "loaded";
    public static String DISPLAYED = "displayed";
    public static String CLICKED = "clicked";
    public static String CLOSED = "closed";
    public static String OPENED = "opened";
    public static String HIDDEN = "hidden";
    public static String ERROR = "error";

    // A V3 load is refused with -99 only when its map already holds more than this many entries:
    // with 10 entries a load proceeds, and with 11 it does not.
    private static final int MAX_AD_OBJECT_NUM = 10;

    private InterstitialAd mInterstitialAd;
    private RewardedAd mRewardedAd;
    private AdView mBannerAdView;

    // Read from a string resource; when non-empty, it is registered as a test device at init and
    // allows the test suite to open.
    private final String mTestDeviceId;
    private AdRequest mAdRequestBuild;

    private final Activity mActivity;

    // Set once the test suite launches, so a later call does not open it again.
    private Boolean testSuiteHadLoad = false;

    // Becomes true only in the MobileAds init callback; the load methods check it before loading.
    private Boolean mAdmobIsReady = false;

    private final Map<String, InterstitialAd> mInterstitialAdMap = new HashMap<>();
    private final Map<String, RewardedAd> mRewardedAdMap = new HashMap<>();
    private final Map<String, AdView> mAdViewMap = new HashMap<>();

    // Hold the ad fetched by the latest V3 show call; the constructor sets them to null, and show
    // calls overwrite them.
    private InterstitialAd mInterstitialAdV3;
    private RewardedAd mRewardedAdV3;

    public AdMobManager(Activity activity) {
        mActivity = activity;
        mTestDeviceId = activity.getString(R.string.gms_ads_device_id);

        // An empty application id skips MobileAds init, so mAdmobIsReady stays false and loads
        // that pass their earlier checks end in lazyError.
        String applicationId = activity.getString(R.string.gms_ads_application_id);

        // 判斷是否有admob
        if (!TextUtils.isEmpty(applicationId)) {
            // 初始化AdMob
            loadBuild();
        }

        mInterstitialAdV3 = null;
        mRewardedAdV3 = null;
    }

    private void putTestDeviceId(String testDeviceId) {
        List<String> testDeviceIds = new ArrayList<>();
        testDeviceIds.add(testDeviceId);
        // Sets the global request configuration to a list holding only this id.
        RequestConfiguration configuration =
                new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
        MobileAds.setRequestConfiguration(configuration);
    }

    // -----------------
    // AdMob Test Suite
    // -----------------
    private void loadTestSuite() {
        // The test suite opens at most once, only with a test device id and only in a debuggable
        // build.
        if (testSuiteHadLoad) {
            Util.log("test suite has load");
            return;
        }

        if (TextUtils.isEmpty(mTestDeviceId)) {
            Util.log("test suite require test device id");
            return;
        }

        if (!Play68SdkManager.isApkInDebug(mActivity)) {
            Util.log("test suite require debug mode");
            return;
        }

        testSuiteHadLoad = true;

        putTestDeviceId(mTestDeviceId);
        MediationTestSuite.setAdRequest(mAdRequestBuild);
        MediationTestSuite.launch(mActivity);
    }

    private void loadBuild() {
        // Initialization is asynchronous. The callback logs each adapter's state, then marks the
        // manager ready and schedules the test suite ten seconds later on the main thread.
        MobileAds.initialize(mActivity, initializationStatus -> {
            Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
            for (String adapterClass : statusMap.keySet()) {
                AdapterStatus status = statusMap.get(adapterClass);
                if (status != null) {
                    Util.log("Admob: " + String.format(
                            Locale.ENGLISH,
                            "Adapter name: %s, Description: %s, Latency: %d",
                            adapterClass,
                            status.getDescription(),
                            status.getLatency()
                    ));
                }
            }

            mAdmobIsReady = true;

            new Handler(Looper.getMainLooper()).postDelayed(this::loadTestSuite, 10000);
        });

        AdRequest.Builder builder = new AdRequest.Builder();
        if (!TextUtils.isEmpty(mTestDeviceId)) {
            putTestDeviceId(mTestDeviceId);
        }

        // The shared request is built at once, before the init callback fires, so isInit can be
        // true while loads still get -22.
        mAdRequestBuild = builder.build();
    }

    // Reports whether loadBuild ran, not whether MobileAds finished initializing.
    public boolean isInit() {
        return mAdRequestBuild != null;
    }

    // ------------------
    // Interstitial Ad
    // ------------------
    public void loadInterstitialAd(String placementId) {
        if (!mAdmobIsReady) {
            lazyError(IInterstitialAdCallback.name);
            return;
        }

        if (TextUtils.isEmpty(placementId)) {
            Util.error("InterstitialAd require placementId");
            onError(IInterstitialAdCallback.name, 1);
            return;
        }

        // An interstitial that is already loaded is reported as loaded again instead of being
        // replaced.
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            onLoaded(IInterstitialAdCallback.name);
            return;
        }

        mInterstitialAd = new InterstitialAd(mActivity);
        mInterstitialAd.setAdUnitId(placementId);
        mInterstitialAd.loadAd(mAdRequestBuild);
        mInterstitialAd.setAdListener(new IInterstitialAdCallback(this, IInterstitialAdCallback.name, mInterstitialAd));
    }

    public void showInterstitialAd() {
        final String name = IInterstitialAdCallback.name;

        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else {
            onError(name, -5);
        }

        // The map entry under the callback name is dropped whether or not an ad was shown.
        removeInterstitialAdMap(name);
    }

    // ---------------
    // RewardedVideo
    // ---------------
    public void loadRewardedVideoAd(String placementId) {
        if (!mAdmobIsReady) {
            lazyError(IRewardVideoAdLoadCallback.name);
            return;
        }

        if (TextUtils.isEmpty(placementId)) {
            Util.error("RewardedVideoAd require placementId");
            onError(IRewardVideoAdLoadCallback.name, 1);
            return;
        }

        if (mRewardedAd != null && mRewardedAd.isLoaded()) {
            onLoaded(IRewardVideoAdLoadCallback.name);
            return;
        }

        final String name = IRewardVideoAdLoadCallback.name;

        mRewardedAd = new RewardedAd(mActivity, placementId);
        // Rewarded loads build a fresh request instead of using mAdRequestBuild.
        AdRequest adRequest = new AdRequest.Builder().build();
        mRewardedAd.loadAd(adRequest, new IRewardVideoAdLoadCallback(this, name, mRewardedAd));
    }

    public void showRewardedVideoAd() {
        final String name = IRewardVideoAdLoadCallback.name;

        // Unlike the interstitial path, a failed show returns before the map entry is removed.
        if (mRewardedAd != null && mRewardedAd.isLoaded()) {
            mRewardedAd.show(mActivity, new IRewardedVideoAdCallback(this, name, mRewardedAd));
        } else {
            onError(name, -5);
            return;
        }

        removeRewardedAdMap(name);
    }

    // ------------
    // Banner Ad
    // ------------
    public void showBannerAd(String placementId) {
        if (!mAdmobIsReady) {
            lazyError(IBannerAdCallback.name);
            return;
        }

        if (TextUtils.isEmpty(placementId)) {
            Util.error("BannerAd require placementId");
            onError(IBannerAdCallback.name, 1);
            return;
        }

        // The earlier banner is closed first, so mBannerAdView is the only one.
        closeBannerAd();
        // SMART_BANNER sizes to the screen width; the view is laid over the activity content,
        // pinned bottom-center.
        mBannerAdView = new AdView(mActivity);
        mBannerAdView.setAdSize(AdSize.SMART_BANNER);
        mBannerAdView.setAdUnitId(placementId);
        mBannerAdView.setAdListener(new IBannerAdCallback(this, IBannerAdCallback.name, mBannerAdView));
        mBannerAdView.loadAd(mAdRequestBuild);

        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );

        layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

        if (mBannerAdView.getParent() != null) {
            ((ViewGroup) mBannerAdView.getParent()).removeView(mBannerAdView);
        }

        mActivity.addContentView(mBannerAdView, layoutParams);
    }

    // Detaches, empties and destroys the banner, then clears the field, so a second call does
    // nothing.
    public void closeBannerAd() {
        if (mBannerAdView == null) return;

        if (mBannerAdView.getParent() != null) {
            ((ViewGroup) mBannerAdView.getParent()).removeView(mBannerAdView);
        }

        mBannerAdView.removeAllViews();
        mBannerAdView.destroy();
        mBannerAdView = null;
    }

    public String getRewardVideoMediationName() {
        // Each mediation getter returns the adapter class name from the ad's response info, or
        // null when the ad or its response is missing.
        return mRewardedAd != null && mRewardedAd.getResponseInfo() != null ? mRewardedAd.getResponseInfo().getMediationAdapterClassName() : null;
    }

    public String getInterstitialMediationName() {
        return mInterstitialAd != null && mInterstitialAd.getResponseInfo() != null ? mInterstitialAd.getResponseInfo().getMediationAdapterClassName() : null;
    }

    public String getBannerMediationName() {
        return mBannerAdView != null && mBannerAdView.getResponseInfo() != null ? mBannerAdView.getResponseInfo().getMediationAdapterClassName() : null;
    }

    // Pause and resume go only to IronSource, and back presses only to Chartboost.
    public void onPause() {
        IronSource.onPause(mActivity);
    }

    public void onResume() {
        IronSource.onResume(mActivity);
    }

    public void onBackPressed() {
        Chartboost.onBackPressed();
    }

    // -------------
    // New Ad Flow
    // -------------

    // ------------------
    // Interstitial Ad
    // ------------------
    public void loadInterstitialAdV3(String cbName, String placementId) {
        // With no cbName there is nothing to report under, so the call only logs an error and
        // fires no hook.
        if (TextUtils.isEmpty(cbName)) {
            Util.error("loadInterstitialAdV3 cbName empty");
            return;
        }

        if (!mAdmobIsReady) {
            lazyError(cbName);
            return;
        }

        if (TextUtils.isEmpty(placementId)) {
            Util.error("loadInterstitialAdV3 require placementId");
            onError(cbName, -4);
            return;
        }

        // Within this class the map grows only through putInterstitialAdMap, so this counts stored
        // ads, not loads in flight.
        if (mInterstitialAdMap.size() > MAX_AD_OBJECT_NUM) {
            onError(cbName, -99);
            return;
        }

        InterstitialAd interstitialAd = new InterstitialAd(mActivity);
        interstitialAd.setAdUnitId(placementId);

        interstitialAd.loadAd(mAdRequestBuild);
        // The listener is built with cbName, so hooks for this ad report under the caller's name.
        interstitialAd.setAdListener(new IInterstitialAdCallback(this, cbName, interstitialAd));
    }

    public void showInterstitialAdV3(String cbName) {
        if (TextUtils.isEmpty(cbName)) {
            Util.error("showInterstitialAdV3 cbName empty");
            return;
        }

        // A shown ad is removed from the map, so each stored cbName can be shown once. A missing
        // or unloaded entry gets -5 and stays in the map.
        mInterstitialAdV3 = mInterstitialAdMap.get(cbName);
        if (mInterstitialAdV3 != null && mInterstitialAdV3.isLoaded()) {
            mInterstitialAdV3.show();

            removeInterstitialAdMap(cbName);

            return;
        }

        onError(cbName, -5);
    }
    // ---------------
    // RewardedVideo
    // ---------------
    public void loadRewardedVideoAdV3(String cbName, String placementId) {
        if (TextUtils.isEmpty(cbName)) {
            Util.error("loadRewardedVideoAdV3 cbName empty");
            return;
        }

        if (!mAdmobIsReady) {
            lazyError(cbName);
            return;
        }

        if (TextUtils.isEmpty(placementId)) {
            Util.error("loadRewardedVideoAdV3 require placementId");
            onError(cbName, -4);
            return;
        }

        if (mRewardedAdMap.size() > MAX_AD_OBJECT_NUM) {
            onError(cbName, -99);
            return;
        }


        // As in the older path, each rewarded load builds its own request.
        createAndLoadRewardAd(cbName, placementId);
    }

    private void createAndLoadRewardAd(String cbName, String placementId) {
        RewardedAd rewardedAd = new RewardedAd(mActivity, placementId);
        AdRequest adRequest = new AdRequest.Builder().build();
        rewardedAd.loadAd(adRequest, new IRewardVideoAdLoadCallback(this, cbName, rewardedAd));
    }

    public void showRewardedVideoAdV3(String cbName) {
        if (TextUtils.isEmpty(cbName)) {
            Util.error("showRewardedVideoAdV3 cbName empty");
            return;
        }

        mRewardedAdV3 = mRewardedAdMap.get(cbName);
        if (mRewardedAdV3 != null && mRewardedAdV3.isLoaded()) {
            mRewardedAdV3.show(mActivity, new IRewardedVideoAdCallback(this, cbName, mRewardedAdV3));
            removeRewardedAdMap(cbName);
        } else {
            onError(cbName, -5);
        }
    }

    // ------------
    // Banner Ad
    // ------------
    public void loadBannerAdV3(String cbName, String placementId) {
        if (TextUtils.isEmpty(cbName)) {
            Util.error("loadBannerAdV3 cbName empty");
            return;
        }

        if (TextUtils.isEmpty(placementId)) {
            Util.error("loadBannerAdV3 require placementId");
            onError(cbName, -4);
            return;
        }

        // The banner path checks capacity before readiness, so a full map returns -99 even before
        // init finishes.
        if (mAdViewMap.size() > MAX_AD_OBJECT_NUM) {
            onError(cbName, -99);
            return;
        }

        if (!mAdmobIsReady) {
            lazyError(cbName);
            return;
        }

        AdView adView = new AdView(mActivity);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(placementId);

        adView.setAdListener(new IBannerAdCallback(this, cbName, adView));
        adView.loadAd(mAdRequestBuild);
    }

    // gravity is split on ':', and the first part is ignored. The second part picks top-center or
    // center; anything else gives bottom-center. A third part is a margin: positive sets
    // topMargin, negative sets bottomMargin to its size, and unparsable means 0. E.g. "b:top:50"
    // gives top-center with topMargin 50, and "b:bottom:-20" gives bottom-center with bottomMargin
    // 20.
    public void realShowBannerAdV3(String cbName, String gravity) {
        AdView adView = mAdViewMap.get(cbName);

        if (adView == null) {
            onError(cbName, -5);
            return;
        }

        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );

        String[] split = gravity.split(":");

        layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        if (split.length > 1) {
            if (split[1].equals("top")) {
                layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            } else if (split[1].equals("center")) {
                layoutParams.gravity = Gravity.CENTER;
            }
        }

        if (split.length > 2) {
            int margin = 0;
            try {
                margin = Integer.parseInt(split[2]);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (margin > 0) {
                layoutParams.topMargin = margin;
            } else if (margin < 0) {
                layoutParams.bottomMargin = -margin;
            }
        }

        // Detaching first lets a banner already on screen be shown again with new placement, since
        // a view with a parent cannot be added again.
        if (adView.getParent() != null) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }

        mActivity.addContentView(adView, layoutParams);
        onOpened(cbName);
    }

    // Hiding only detaches the view and keeps it in the map, so realShowBannerAdV3 can attach it
    // again; a banner that is not attached gets -7.
    public void hideBannerAdV3(String cbName) {
        AdView adView = mAdViewMap.get(cbName);

        if (adView == null) {
            onError(cbName, -5);
            return;
        }

        if (adView.getParent() != null) {
            ((ViewGroup) adView.getParent()).removeView(adView);
            onHidden(cbName);
        } else {
            onError(cbName, -7);
        }
    }

    public void closeBannerAdV3(String cbName) {
        AdView adView = mAdViewMap.get(cbName);

        if (adView == null) {
            onError(cbName, -5);
            return;
        }

        // The entry is dropped before destroy, so later calls with this cbName get -5.
        removeAdViewMap(cbName);

        if (adView.getParent() != null) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }

        adView.removeAllViews();
        adView.destroy();

        onClosed(cbName);
    }

    // Each put ignores an empty key or a null ad; a repeated cbName replaces the earlier ad.
    public void putInterstitialAdMap(String cbName, InterstitialAd interstitialAd) {
        if (TextUtils.isEmpty(cbName) || interstitialAd == null) return;

        mInterstitialAdMap.put(cbName, interstitialAd);
    }

    public void removeInterstitialAdMap(String cbName) {
        if (TextUtils.isEmpty(cbName)) return;

        mInterstitialAdMap.remove(cbName);
    }

    public void putRewardedAdMap(String cbName, RewardedAd rewardedAd) {
        if (TextUtils.isEmpty(cbName) || rewardedAd == null) return;

        mRewardedAdMap.put(cbName, rewardedAd);
    }

    private void removeRewardedAdMap(String cbName) {
        if (TextUtils.isEmpty(cbName)) return;

        mRewardedAdMap.remove(cbName);
    }

    public void putAdViewMap(String cbName, AdView adView) {
        if (TextUtils.isEmpty(cbName) || adView == null) return;

        mAdViewMap.put(cbName, adView);
    }

    private void removeAdViewMap(String cbName) {
        if (TextUtils.isEmpty(cbName)) return;

        mAdViewMap.remove(cbName);
    }

    // The hooks are empty here; a subclass overrides them to receive events. Codes used in this
    // class: 1 or -4 for a missing placement, -5 for nothing loaded to show, -7 for a banner that
    // is not attached, -99 for a full map, -22 for not initialized.
    public void onOpened(String adType, String data, String sizeType) {}
    public void onOpened(String adType) {}

    public void onLoaded(String adType) {}
    public void onDisplayed(String adType) {}
    public void onClicked(String adType) {}
    public void onClosed(String adType) {}
    public void onHidden(String adType) {}
    public void onError(String adType, int errorCode) {}

    private void lazyError(String adType) {
        // Only reports -22 after five seconds on the main thread; the load is not retried.
        new Handler(Looper.getMainLooper()).postDelayed(() -> onError(adType, -22), 5000);
    }
}
