/*
 * Wraps the IronSource mediation SDK for one activity: interstitial, rewarded video and one
 * banner. initSdk must run first. It creates the interstitial, rewarded-video and banner listener
 * objects, each holding this manager, and registers the first two with the SDK; the V3 methods
 * skip setCbName while those fields are null. Each V3 method passes its adDomain to the matching
 * listener's setCbName, then reports through the on* hooks at the end, whose bodies are empty
 * here. A single banner layout field is shared by the plain and V3 banner methods, and
 * closeBannerAd is the only place that destroys it.
 */
package com.seldalia.play68appsdk.manager;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.seldalia.play68appsdk.iron.IBannerListener;
import com.seldalia.play68appsdk.iron.IInterstitialListener;
import com.seldalia.play68appsdk.iron.IRewardedVideoLister;

public class IronSourceManager {

    private final Activity mActivity;

    /**
     * At most one banner exists at a time; each create first destroys the previous one through
     * closeBannerAd.
     */
    private IronSourceBannerLayout mIronSourceBannerLayout;

    private IInterstitialListener mIInterstitialListener;
    private IRewardedVideoLister mIRewardedVideoLister;
    private IBannerListener mIBannerListener;

    /**
     * Set by isTroubleClick to block rewarded-video shows for 3 seconds after one goes through.
     */
    private boolean troubleClick = false;

    public static String ERROR = "error";
    public static String CLOSED = "closed";
    public static String DISPLAYED = "displayed";
    public static String CLICKED = "clicked";
    public static String HIDDEN = "hidden";
    public static String LOADED = "loaded";
    public static String OPENED = "opened";

    public IronSourceManager(Activity activity) {
        mActivity = activity;
    }

    public void initSdk(String appKey) {
        // Offerwall, interstitial, rewarded video and banner are all initialised. The banner
        // listener is attached to each banner layout rather than registered globally.
        IronSource.init(mActivity, appKey, IronSource.AD_UNIT.OFFERWALL, IronSource.AD_UNIT.INTERSTITIAL, IronSource.AD_UNIT.REWARDED_VIDEO, IronSource.AD_UNIT.BANNER);

        mIInterstitialListener = new IInterstitialListener(this);
        mIRewardedVideoLister = new IRewardedVideoLister(this);
        mIBannerListener = new IBannerListener(this);

        IronSource.setInterstitialListener(mIInterstitialListener);
        IronSource.setRewardedVideoListener(mIRewardedVideoLister);

        IronSource.shouldTrackNetworkState(mActivity, true);
    }


    public void loadInterstitialAd() {
        IronSource.loadInterstitial();
    }

    public void showInterstitialAd() {
        if (IronSource.isInterstitialReady()) {
            IronSource.showInterstitial();
        }
    }

    public void loadRewardedVideoAd() {
        // auto load
        if (IronSource.isRewardedVideoAvailable()) {
            // Nothing is reported when no video is available yet, and no load is requested here.
            onLoaded(IRewardedVideoLister.name);
        }
    }

    public void showRewardedVideoAd() {
        if (IronSource.isRewardedVideoAvailable()) {
            IronSource.showRewardedVideo();
        } else {
            // The error is reported under IRewardedVideoLister.name, not under a caller-supplied
            // domain.
            this.onError(IRewardedVideoLister.name, -2); // NotReady
        }
    }

    public void showBannerAd() {
        // Each call closes the earlier banner and creates a new layout with a new
        // IBannerListener, so mIBannerListener's callback name is not used here.
        closeBannerAd();
        mIronSourceBannerLayout = IronSource.createBanner(mActivity, ISBannerSize.SMART);
        // The banner is added to the content view right away, before its load finishes.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER | Gravity.BOTTOM;

        mIronSourceBannerLayout.setBannerListener(new IBannerListener(this));
        IronSource.loadBanner(mIronSourceBannerLayout);
        mActivity.addContentView(mIronSourceBannerLayout, layoutParams);
    }


    /**
     * Detaches and destroys the banner; the field is cleared, so a later V3 show reports -5.
     */
    public void closeBannerAd() {
        if (mIronSourceBannerLayout != null) {
            removeBannerFromParent();
            mIronSourceBannerLayout.removeAllViews();
            // Child views are removed before the layout is handed to destroyBanner.
            IronSource.destroyBanner(mIronSourceBannerLayout);
            mIronSourceBannerLayout = null;
        }
    }

    public void loadInterstitialAdV3(String adDomain) {
        // An interstitial that is already ready is reported as loaded at once, without a new load
        // request.
        if (IronSource.isInterstitialReady()) {
            onLoaded(adDomain);
        } else {
            if (mIInterstitialListener != null) {
                mIInterstitialListener.setCbName(adDomain);
            }
            IronSource.loadInterstitial();
        }
    }

    public void showInterstitialAdV3(String adDomain) {
        if (mIInterstitialListener != null) {
            mIInterstitialListener.setCbName(adDomain);
        }

        if (IronSource.isInterstitialReady()) {
            IronSource.showInterstitial();
        } else {
            // A not-ready interstitial reports 3, while a not-ready rewarded video reports -2.
            onError(adDomain, 3); // NotReady
        }
    }

    public void loadRewardedVideoAdV3(String adDomain) {
        if (mIRewardedVideoLister != null) {
            mIRewardedVideoLister.setCbName(adDomain);
        }
        if (IronSource.isRewardedVideoAvailable()) {
            onLoaded(adDomain);
        }
    }

    /**
     * Rate limiter. The first call sets the flag and returns false, and a main-thread handler
     * clears the flag 3000 ms later. For example, calls at 0 s, 1 s and 3.5 s return false, true
     * and false. Blocked calls do not extend the window.
     */
    private boolean isTroubleClick() {
        if (troubleClick) {
            return true;
        }
        troubleClick = true;
        new Handler(Looper.getMainLooper()).postDelayed(() -> troubleClick = false, 3000);
        return false;
    }

    public void showRewardedVideoAdV3(String adDomain) {
        // The window starts even if the show that follows fails as not ready.
        if (isTroubleClick()) {
            onError(adDomain, -8); // 可能点击过快
        } else {
            if (mIRewardedVideoLister != null) {
                mIRewardedVideoLister.setCbName(adDomain);
            }
            if (IronSource.isRewardedVideoAvailable()) {
                IronSource.showRewardedVideo();
            } else {
                onError(adDomain, -2); // NotReady
            }
        }
    }

    /**
     * Creates and starts loading a banner but does not attach it; showBannerAsyncV3 attaches it
     * later.
     */
    public void getBannerAsyncV3(String adDomain) {
        if (mIBannerListener != null) {
            mIBannerListener.setCbName(adDomain);
        }
        closeBannerAd(); // the earlier banner, shown or loaded
        mIronSourceBannerLayout = IronSource.createBanner(mActivity, ISBannerSize.SMART);
        mIronSourceBannerLayout.setBannerListener(mIBannerListener);
        IronSource.loadBanner(mIronSourceBannerLayout);
    }

    /**
     * Returns true only when the banner was attached to a parent and has now been removed.
     */
    private boolean removeBannerFromParent() {
        if (mIronSourceBannerLayout != null && mIronSourceBannerLayout.getParent() != null) {
            ((ViewGroup) mIronSourceBannerLayout.getParent()).removeView(mIronSourceBannerLayout);
            return true;
        }
        return false;
    }

    /**
     * Attaches the loaded banner and reports onOpened. extraInfo is split on ':'. The second part
     * picks "top" or "center", and anything else means bottom. The third part is a margin in
     * pixels, positive for top and negative for bottom. For example, "a:top:20" gives top gravity
     * with topMargin 20, "a:x:-30" gives bottom gravity with bottomMargin 30, and "a" gives bottom
     * with no margin.
     */
    public void showBannerAsyncV3(String adDomain, String extraInfo) {
        if (mIBannerListener != null) {
            mIBannerListener.setCbName(adDomain);
        }
        if (mIronSourceBannerLayout == null) {
            onError(adDomain, -5);
            return;
        }
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // second part: position (top/center, else bottom), third part: margin
        String[] info = extraInfo.split(":");
        layoutParams.gravity = Gravity.CENTER | Gravity.BOTTOM;
        if (info.length > 1) {
            if (info[1].equals("top")) {
                layoutParams.gravity = Gravity.CENTER | Gravity.TOP;
            } else if (info[1].equals("center")) {
                layoutParams.gravity = Gravity.CENTER;
            }
        }
        if (info.length > 2) {
            int margin = 0;
            try {
                // A non-numeric margin leaves margin at 0, so no margin is applied.
                margin = Integer.parseInt(info[2]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (margin > 0) { // top margin
                layoutParams.topMargin = margin;
            } else if (margin < 0) { // bottom margin
                layoutParams.bottomMargin = -margin;
            }
        }
        // Detaching first lets a banner that is already shown be moved, because Android refuses to
        // add a view that still has a parent.
        removeBannerFromParent();
        mActivity.addContentView(mIronSourceBannerLayout, layoutParams);
        // Opened is reported when the banner is attached, not when the SDK finishes loading it.
        onOpened(adDomain);
    }

    public void hideBannerAsyncV3(String adDomain) {
        if (mIBannerListener != null) {
            mIBannerListener.setCbName(adDomain);
        }

        if (removeBannerFromParent()) {
            onHidden(adDomain);
        } else {
            // -7 covers a missing banner as well as one that is loaded but not attached.
            onError(adDomain, -7);
        }
    }

    public void closeBannerAsyncV3(String adDomain) {
        if (mIBannerListener != null) {
            mIBannerListener.setCbName(adDomain);
        }

        // The field is cleared, so a later show reports -5.
        if (mIronSourceBannerLayout != null) {
            closeBannerAd();
            onClosed(adDomain);
        } else {
            onError(adDomain, -5);
        }
    }

    /**
     * Both lifecycle calls are static and must be forwarded from the host activity's onPause and
     * onResume.
     */
    public static void onPause(Activity activity) {
        IronSource.onPause(activity);
    }

    public static void onResume(Activity activity) {
        IronSource.onResume(activity);
    }

    /**
     * These hooks receive every event reported in this class. Each is empty here, so nothing
     * happens unless they are overridden.
     */
    public void onLoaded(String adDomain) {
    }

    public void onOpened(String adDomain) {
    }

    public void onClicked(String adDomain) {
    }

    public void onClosed(String adDomain) {
    }

    public void onHidden(String adDomain) {
    }

    public void onError(String adDomain, int code) {
    }

    public void onDisplayed(String adDomain) {
    }
}
