/*
 * Connects a web-hosted game to native Android services. Page JavaScript calls the
 * @JavascriptInterface methods here to run login, ads, billing, sharing, notifications, cloud
 * saves and dialogs. Each result goes back through sdkCallbackJson, then sdkCallback, then
 * jsCallback, which builds a script calling the JS function named by sdkCallbackName and hands it
 * to JavascriptJavaBridge.evalString. The constructor fills the static identity fields and starts
 * analytics, install-referrer reading, push setup and remote config. The host then calls
 * loadWebView, any init*Manager methods, and forwards lifecycle and activity results. Cloud data
 * lives in a local cache, and a repeating job sends the keys still marked dirty to the server.
 */
package com.seldalia.play68appsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.Vibrator;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import androidx.core.content.FileProvider;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.SkuDetails;
import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.appsflyer.CreateOneLinkHttpTask;
import com.appsflyer.share.LinkGenerator;
import com.appsflyer.share.ShareInviteHelper;
import com.seldalia.play68appsdk.admob.IBannerAdCallback;
import com.seldalia.play68appsdk.admob.IInterstitialAdCallback;
import com.seldalia.play68appsdk.admob.IRewardVideoAdLoadCallback;
import com.seldalia.play68appsdk.admob.IRewardedVideoAdCallback;
import com.seldalia.play68appsdk.classes.SelfDialog;
import com.seldalia.play68appsdk.lib.ACache;
import com.seldalia.play68appsdk.lib.AlarmTimer;
import com.seldalia.play68appsdk.lib.Alert;
import com.seldalia.play68appsdk.lib.CrossingData;
import com.seldalia.play68appsdk.lib.CrossingVideo;
import com.seldalia.play68appsdk.lib.EmailApi;
import com.seldalia.play68appsdk.lib.Json;
import com.seldalia.play68appsdk.lib.RemoteConfig;
import com.seldalia.play68appsdk.lib.ShortUri;
import com.seldalia.play68appsdk.lib.SnapsShotBitmap;
import com.seldalia.play68appsdk.lib.UserInfoCache;
import com.seldalia.play68appsdk.lib.UserInfoParcelable;
import com.seldalia.play68appsdk.lib.Util;
import com.seldalia.play68appsdk.manager.AdMobManager;
import com.seldalia.play68appsdk.manager.AnalyticsManager;
import com.seldalia.play68appsdk.manager.BillingManager;
import com.seldalia.play68appsdk.manager.EmailActivity;
import com.seldalia.play68appsdk.manager.FacebookLoginManager;
import com.seldalia.play68appsdk.manager.GooglePlayLoginManager;
import com.seldalia.play68appsdk.manager.IronSourceManager;
import com.seldalia.play68appsdk.manager.LoginActivity;
import com.seldalia.play68appsdk.manager.WebViewManager;
import com.seldalia.play68appsdk.service.FCMService;
import com.seldalia.play68appsdk.service.Play68Request;
import com.seldalia.play68appsdk.service.SaveData;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Extends Play68SdkBase, which supplies mGooglePlayLoginManager, mFacebookLoginManager,
 * loginCallback, progressHandler, PROGRESS_BAR_MSG, _getDeviceId, startFBLogin and the no-argument
 * startLogin used below. Those members are used here without being declared in this class.
 */
public class Play68SdkManager extends Play68SdkBase {
    /**
     * Read by the constructor before FCMService is touched, so it must be set before the manager
     * is built to take effect.
     */
    public static Boolean FIREBASE_ENABLE = true;
    /**
     * The static identity fields are overwritten by each constructed instance, so with two
     * managers the last one built wins.
     */
    public static String PACKAGE_NAME = "";
    public static String VERSION_CODE = "0";
    public static String DEVICE_ID = "";
    /**
     * Holds "0" for guest, LOGIN_GP or LOGIN_FB. _handleLoginCallback overwrites it from the user
     * map's "type", and unionPolicy and acceptPolicy send it to the server.
     */
    public static String LOGIN_TYPE = "0";
    /**
     * Filled asynchronously from the install referrer's utm_content, so it stays "" until the
     * referrer service answers.
     */
    public static String entryPointData = "";
    /**
     * Static so the host can register the game surface before or after building the manager.
     * shareBase64 takes the snapshot path only when this is non-null.
     */
    private static GLSurfaceView mGLSurfaceView = null;
    public static final String LOGIN_GP = "1";
    public static final String LOGIN_FB = "3";
    private static final String LOGIN_GUEST="0";
    public static final String MAIL_TAG = "#MAIL#";
    public static final String MAIL_INFO_TAG = "mail_info";
    /**
     * Seconds between background save runs. It is reset to 10 when dirty keys exist and grows by
     * one on each idle run. For example, after three idle runs the next wait is 13 seconds.
     */
    private int jobTime = 10;
    /**
     * Value 2 selects _loginWithUpgradeV2. Any other value uses _loginWithUpgrade.
     */
    private int checkUpgradeVersion = 1;
    /**
     * Becomes true only when initData gets a non-empty appId and uId. Until then setData and
     * getData answer -3.
     */
    private boolean isInitDataParams = false;
    /**
     * Set when the server answers a save with code 99. The job's runnable then stops rescheduling
     * itself until runBackgroundJob clears the flag again.
     */
    private boolean stopBackgroundJob = false;
    /**
     * Armed when unionPolicy shows the policy dialog. acceptPolicy sends the "yes" only while this
     * is set, then clears it, so one prompt yields at most one acceptance request.
     */
    private boolean acceptPolicyCall = false;
    /**
     * Separator placed between a purchase signature and the Base64 of its original JSON in every
     * "signedRequest" value.
     */
    private final String billSP = "--GP--";
    /**
     * Key under which mDataCache stores the save version counter, next to the game's own data
     * keys.
     */
    private final String verCodeKey = "play68-data-ver-code";
    /**
     * Defaults to the package name. It must match a FileProvider authority declared for the app,
     * or shareBitmap falls back to text-only sharing.
     */
    private String fileAuthority;
    private String loadUrl;
    private String shortUriPrefix;
    private String policyUid = "";
    /**
     * Name of the global JS function every sdkCallback invokes. It comes from a string resource
     * and can be replaced through setSdkCallbackName.
     */
    private String sdkCallbackName;
    private String setDataAppId = "";
    private String setDataUId = "";
    /**
     * String flag sent with each save. It is set to "yes" when the user keeps local data over the
     * server copy and is reset to "no" after a save whose reply lists keys.
     */
    private String forceSetData = "no";
    /**
     * The appInfo object from the last successful emailBind. emailPage refuses to open until it is
     * set.
     */
    private JSONObject mailInfo = null;
    private Boolean debugMode = false;
    private Boolean onlyGuest = false;
    private Boolean loginOnly = true;
    private Boolean loginGuest = false;
    private Boolean loginRandom = false;
    private Boolean enableUnionUser = false;
    private Boolean newLogin = false;
    private Boolean enableCheckUpgrade = false;
    private Boolean enableCacheJob = false;
    /**
     * Turns true on the first callback delivered to JS. The onPause, onResume and onDestroy
     * notifications are sent only after that.
     */
    private Boolean canCallback = false;
    /**
     * Non-null while the confirm dialog is showing. It blocks a second copy until a button clears
     * it.
     */
    private AlertDialog.Builder mAlertDialog;
    private CustomLoginHandler mCustomLoginHandler = null;
    private CustomLogEventHandler mCustomLogEventHandler = null;
    private WebViewManager mWebViewManager = null;
    private JavascriptJavaBridge mJavascriptInterface;
    private AdMobManager mAdMobManager;
    private IronSourceManager mIronSourceManager;
    private AnalyticsManager mAnalyticsManager;
    private BillingManager mBillingManager;
    private Map<String, String> mUserInfo = null;
    /**
     * Set when union-user registration succeeds. getUserInfo then reports it instead of mUserInfo.
     */
    private Map<String, String> mUnionUserInfo = null;
    /**
     * SkuDetails keyed by product id, filled by catalog queries and purchase lookups.
     * _purchaseAsync and onIabPurchaseFinished can then skip a query.
     */
    private final Map<String, SkuDetails> mSkuDetailsMap = new HashMap<>();
    /**
     * General key-value store behind setItem, getItem and removeItem. It is kept apart from the
     * cloud-save data in mDataCache.
     */
    private final ACache mACache;
    private final ACache mDataCache;
    /**
     * Keys written locally but not yet confirmed by the server. Bridge calls add to it, save
     * replies remove from it, and the job iterates it. The copy-on-write set lets iteration run
     * while another thread changes it without a ConcurrentModificationException.
     */
    private final Set<String> dataKeyList = new CopyOnWriteArraySet<>();
    private Handler runHandler;
    private CrossingVideo mCrossingVideo;
    private final RemoteConfig mRemoteConfig;

    private final Activity mActivity;

    /**
     * mActivity is assigned first because getVersionCode, initAnalyticsManager and getCountryCode
     * all read it. mAnalyticsManager is created before anything can reach logEvent, which uses it
     * without a null check.
     */
    public Play68SdkManager(Activity activity, JavascriptJavaBridge webView) {
        super(activity);
        mActivity = activity;
        mJavascriptInterface = webView;
        mACache = ACache.get(activity);
        mDataCache = ACache.get(activity, "DataCache");
        PACKAGE_NAME = activity.getApplication().getPackageName();
        VERSION_CODE = getVersionCode();
        DEVICE_ID = _getDeviceId();
        initAnalyticsManager();
        sdkCallbackName = activity.getString(R.string.sdk_callback_name);
        fileAuthority = PACKAGE_NAME;
        initInstallReferrer();
        if(FIREBASE_ENABLE){
            // The country code is handed to FCMService before its init runs.
            FCMService.countryCode = getCountryCode();
            FCMService.init();
        }
        mRemoteConfig = new RemoteConfig(activity);
        // Starts a config fetch with no listener. remoteConfig later asks again with a listener
        // that forwards the values to JS.
        mRemoteConfig.getConfig(null);
    }

    public void setCustomLoginHandler(CustomLoginHandler customLoginHandler) {
        mCustomLoginHandler = customLoginHandler;
    }

    void setFileAuthority(String authority) {
        fileAuthority = authority;
    }

    /**
     * Connects to the install-referrer service asynchronously. On an OK response it reads the
     * referrer string into parseInstallReferrer. The other response codes leave entryPointData
     * untouched.
     */
    private void initInstallReferrer(){
        try {
            InstallReferrerClient installReferrerClient = InstallReferrerClient.newBuilder(mActivity).build();
            installReferrerClient.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    switch (responseCode) {
                        case InstallReferrerClient.InstallReferrerResponse.OK:
                            try {
                                // getInstallReferrer talks to another process, so it can throw
                                // RemoteException, which is printed and ignored.
                                parseInstallReferrer(installReferrerClient.getInstallReferrer().getInstallReferrer());
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                            break;
                    }
                    // The connection is closed after any response code, so the referrer is read at
                    // most once per manager.
                    installReferrerClient.endConnection();
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void setLoadUrl(String url) {
        loadUrl = url;
    }

    public void setEnableCacheJob(Boolean enable){
        enableCacheJob = enable;
    }

    public void setDebugMode(Boolean enable) {
        debugMode = enable;
    }

    /**
     * Call setLoadUrl, setDebugMode and setEnableCacheJob before this, because all three are read
     * only here. The page URL falls back to a string resource when loadUrl is empty.
     */
    public void loadWebView(JavascriptJavaBridge jbi) {
        mJavascriptInterface = jbi;
        String url = !TextUtils.isEmpty(loadUrl)?loadUrl:mActivity.getString(R.string.javascript_load_url);
        mWebViewManager = new WebViewManager(mActivity);
        if (debugMode) {
            mWebViewManager.setRefreshButton(true);
            mWebViewManager.setWebContentDebug(true);
        }
        // Registers this object under the resource-defined interface name, which exposes every
        // @JavascriptInterface method below to the page.
        mWebViewManager.loadWebView(this,mActivity.getString(R.string.javascript_interface_name), url);
        // Starts the periodic cloud-save flush only when cache jobs were enabled beforehand.
        if(enableCacheJob)runBackgroundJob();
    }

    /**
     * Only logs which thread is running. It returns nothing and changes no state.
     */
    static public void isMainThread() {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            Util.log("this is main thread");
        } else {
            Util.log("this not main thread");
        }
    }

    /**
     * Forwards a JSON string to the web view manager. Before loadWebView has run, it only logs an
     * error.
     */
    public void webViewCallback(String json) {
        if (mWebViewManager != null) {
            mWebViewManager.webViewCallback(json);
        } else {
            Util.error("WebViewManager not load");
        }
    }

    public void setKeepScreenOn(Boolean enable) {
        if (mWebViewManager != null) {
            mWebViewManager.setKeepScreenOn(enable);
        }
    }

    void setSdkCallbackName(String name) {
        sdkCallbackName = name;
    }

    /**
     * Wraps each ad event as sdkCallbackJson(unit, code, 0), where unit is the ad-type name the
     * page listens on. Errors and loads also log analytics events, and opens log which mediation
     * network served the ad.
     */
    public void initAdMobManager() {

        mAdMobManager = new AdMobManager(mActivity) {
            @Override
            public void onError(String unit, int err_code) {
                sdkCallbackJson(unit, ERROR, err_code);
                // The error code becomes part of the event name. For example, error 3 logs
                // "play68_app_ad_error_3".
                logEvent("play68_app_ad_error_" + err_code,null,null);
            }

            @Override
            public void onLoaded(String unit) {
                sdkCallbackJson(unit, LOADED, 0);
                logEvent("play68_app_ad_loaded",null,null);
            }

            @Override
            public void onOpened(String unit) {
                sdkCallbackJson(unit, OPENED, 0);
                // This open event carries no network name, so mediationLog asks the manager for
                // it.
                mediationLog(unit);
            }

            @Override
            public void onOpened(String unit,String aType,String mediationName) {
                sdkCallbackJson(unit, OPENED, 0);
                // This overload receives the network name directly and skips the manager lookup.
                mediationLog(aType,mediationName);
            }

            @Override
            public void onClicked(String unit) {
                sdkCallbackJson(unit, CLICKED, 0);
            }

            @Override
            public void onClosed(String unit) {
                sdkCallbackJson(unit, CLOSED, 0);
            }

            @Override
            public void onDisplayed(String unit) {
                sdkCallbackJson(unit, DISPLAYED, 0);
            }

            @Override
            public void onHidden(String unit) {
                sdkCallbackJson(unit, HIDDEN, 0);
            }
        };
    }

    /**
     * Picks the mediation-name getter and a suffix by matching the unit against the callback name
     * constants: "rw" for rewarded, "in" for interstitial, "ba" for banner. Other units and null
     * names log nothing.
     */
    private void mediationLog(String unit) {
        if(unit==null)return;
        if (unit.equals(IRewardVideoAdLoadCallback.name)) {
            String mn = mAdMobManager.getRewardVideoMediationName();
            if (mn != null) logEvent(formatMediationName(mn,"rw"), null, null);
        } else if (unit.equals(IInterstitialAdCallback.name)) {
            String mn = mAdMobManager.getInterstitialMediationName();
            if (mn != null) logEvent(formatMediationName(mn,"in"), null, null);
        } else if (unit.equals(IBannerAdCallback.name)) {
            String mn = mAdMobManager.getBannerMediationName();
            if (mn != null) logEvent(formatMediationName(mn,"ba"), null, null);
        }
    }

    /**
     * Same matching as the one-argument form, but a null name still logs: formatMediationName
     * turns it into "unknown".
     */
    private void mediationLog(String unit,String mn) {
        if(unit==null)return;
        if (unit.equals(IRewardVideoAdLoadCallback.name)) {
            logEvent(formatMediationName(mn,"rw"), null, null);
        } else if (unit.equals(IInterstitialAdCallback.name)) {
            logEvent(formatMediationName(mn,"in"), null, null);
        } else if (unit.equals(IBannerAdCallback.name)) {
            logEvent(formatMediationName(mn,"ba"), null, null);
        }
    }

    /**
     * Turns an adapter class name into an event name. The name is lowercased, and the first listed
     * token it contains replaces it. Two tokens are then renamed. With no match, fixed fragments
     * are stripped and dots become underscores. Any result except a null input is prefixed "gad_".
     * Example: "x.VungleAdapter" gives "gad_vungle", and "com.google.ads.mediation.foo.FooAdapter"
     * gives "foo.foo", then "gad_foo_foo".
     */
    private String formatMediationName(String mn,String addString){
        if(mn==null){
            Util.log("mediation name null"+ addString);
            return "unknown";
        }
        String name = mn.toLowerCase();
        // Tokens are tested in array order and the loop stops at the first hit. A name containing
        // both "facebook" and "admob" therefore maps to facebook.
        String[] networks = {"ttrewarded","buadapter","vungle","facebook","ironsource","applovin","chartboost","unity","admob"};
        boolean isUnknown = true;
        for ( String network : networks) {
            if(  name.contains(network) ){
                name = network;
                isUnknown = false;
                break;
            }
        }
        if(name.equals("ttrewarded")){
            name="toutiao";
        }
        if(name.equals("buadapter")){
            name="buad";
        }
        // In the unknown branch, "com" is removed wherever it occurs, not only as a prefix.
        // addString is used only in the null-name log.
        String mn2 = isUnknown?name.replace("com.google.ads.mediation.", "").replace("adapter", "").replace(".", "_").replace("mediation", "").replace("com",""):name;
        return "gad_"+mn2;
    }

    /**
     * Maps IronSource events to JS callbacks the same way as initAdMobManager, but logs no
     * analytics. The listeners are in place before initSdk runs.
     */
    public void initIronSourceManager(String appKey) {

        mIronSourceManager = new IronSourceManager(mActivity) {
            @Override
            public void onError(String unit, int err_code) {
                sdkCallbackJson(unit, ERROR, err_code);
            }

            @Override
            public void onLoaded(String unit) {
                sdkCallbackJson(unit, LOADED, 0);
            }

            @Override
            public void onOpened(String unit) {
                sdkCallbackJson(unit, OPENED, 0);
            }

            @Override
            public void onClicked(String unit) {
                sdkCallbackJson(unit, CLICKED, 0);
            }

            @Override
            public void onClosed(String unit) {
                sdkCallbackJson(unit, CLOSED, 0);
            }

            @Override
            public void onDisplayed(String unit) {
                sdkCallbackJson(unit, DISPLAYED, 0);
            }

            @Override
            public void onHidden(String unit) {
                sdkCallbackJson(unit, HIDDEN, 0);
            }
        };
        mIronSourceManager.initSdk(appKey);
    }

    /**
     * Sends {"code":code,"data":data} to the unit's listener. With null data, Android's
     * JSONObject.put drops the key, so JS receives just {"code":-1}, for example.
     */
    private void sdkCallbackJson(String unit, int code, Object data) {
        JSONObject json = new JSONObject();
        try {
            json.put("code", code);
            json.put("data", data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        sdkCallback(unit, json.toString());
    }

    /**
     * Joins two unit names as "a:b" and sends them with null data.
     */
    private void sdkCallbackJson(String unit1, String unit2, int code) {
        sdkCallbackJson(unit1 + ":" + unit2, code, null);
    }

    /**
     * A null or empty unit is dropped silently. Both strings are escaped and wrapped in single
     * quotes to form the two JS arguments.
     */
    private void sdkCallback(String unit, String msg) {
        if (unit == null || unit.equals("")) return;
        if(!canCallback) canCallback=true;
        jsCallback(sdkCallbackName, "'" + escapeJs(unit) + "', '" + escapeJs(msg) + "'");
    }

    // Escapes text for use inside a single-quoted JavaScript string literal
    private static String escapeJs(String text) {
        // Backslashes are doubled before quotes and newlines get their escapes, so the backslashes
        // added later are not doubled again. For example, a'b\ becomes a\'b\\.
        if (text == null) return null;
        return text.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * The typeof guard makes a missing callback function log a console error instead of throwing.
     * For example, name "cb" with args "'u', 'm'" runs cb('u', 'm') only when cb is defined.
     * Nothing runs while no bridge is set.
     */
    private void jsCallback(String name, String args) {
        String js = "if (typeof " + name + " !== 'undefined') {"
                + name + "(" + args + ");}"
                + " else {console.error('" + name + " undefined')}";
        if (mJavascriptInterface != null) mJavascriptInterface.evalString(js);
    }

    public void setLoginGuest(Boolean enable) {
        loginGuest = enable;
    }

    public void setOnlyGuest(Boolean enable){
        onlyGuest = enable;
    }

    public void setLoginOnly(Boolean enable){
        loginOnly = enable;
    }

    public void setLoginRandom(Boolean enable){
        loginRandom = enable;
    }

    public void setEnableUnionUser(Boolean enable){
        enableUnionUser = enable;
    }

    /**
     * Routes results by request code. The first branch handles the Google Play sign-in, the second
     * the custom LoginActivity, and any other code goes to the Facebook manager when one exists.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mGooglePlayLoginManager != null &&
                requestCode == GooglePlayLoginManager.REQUEST_CODE) {
            Map<String, String> map = mGooglePlayLoginManager.handleActivityResult(requestCode, resultCode, data);
            if (map != null) {
                // A successful sign-in replaces mUserInfo before the callback, so getUserInfo
                // reflects it right away.
                mUserInfo = map;
                handleLoginCallback(map);
            } else if (loginGuest) confirmNew(mUserInfo);//guest login allow
            else confirmQuit(loginOnly);
            // The progress bar is closed on every outcome of the Google sign-in branch.
            finishProgressBar();
        } else if(LoginActivity.LOGIN_ACTIVITY_CODE == requestCode){
            Bundle bundle;
            if(data!=null) {
                bundle = data.getExtras();
            }else{
                bundle = null;
            }
            Map<String, String> map = null;
            if(bundle!=null){
                // The user map arrives as a Parcelable under "userInfo". A missing intent, bundle
                // or parcel all lead to the retry branch.
                UserInfoParcelable ui = bundle.getParcelable("userInfo");
                if(ui!=null)map = ui.map;
            }
            if(map!=null){
                mUserInfo = map;
                handleLoginCallback(map);
            }else {
                // Without a user, login is restarted after 800 ms with the same loginCallback, so
                // the page still gets its reply once someone signs in.
                new Handler(Looper.getMainLooper()).postDelayed(()->startLogin(loginCallback),800);
            }
        }else if (mFacebookLoginManager != null) {
            mFacebookLoginManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Offers Retry or Guest with no cancel. Retry restarts login only when newLogin is off. Both
     * buttons clear mAlertDialog so the dialog can be shown again.
     */
    private void confirm(Map<String, String> userMap) {
        if (mAlertDialog != null) return;
        mAlertDialog = new AlertDialog.Builder(mActivity);
        mAlertDialog.setTitle(mActivity.getString(R.string.user_login_title));
        mAlertDialog.setMessage(mActivity.getString(R.string.user_login_fail));
        mAlertDialog.setCancelable(false);//忽略系统的返回按钮
        mAlertDialog.setPositiveButton("Retry Login", (dialogInterface, i) -> {
            if (!newLogin) {
                startLogin(loginCallback);
            }
            mAlertDialog = null;
        });
        mAlertDialog.setNegativeButton("Guest", (dialogInterface, i) -> {
            handleLoginCallback(userMap);
            mAlertDialog = null;
        });
        mAlertDialog.show();
    }

    /**
     * Same choice as confirm, but on a SelfDialog with no duplicate guard. It is skipped when the
     * activity is finishing.
     */
    private void confirmNew(Map<String, String> userMap) {
        SelfDialog selfDialog = new SelfDialog(mActivity);
        selfDialog.setTitle(mActivity.getString(R.string.user_login_title));
        selfDialog.setMessage(mActivity.getString(R.string.user_login_fail));
        selfDialog.setYesOnclickListener("Retry Login", () -> {
            if (!newLogin) {
                startLogin(loginCallback);
            }
            selfDialog.dismiss();
        });
        selfDialog.setNoOnclickListener("Guest", () -> {
            handleLoginCallback(userMap);
            selfDialog.dismiss();
        });
        if (!mActivity.isFinishing()) selfDialog.show();
    }

    /**
     * Retry or Quit. When only is true, the second button gets the label "gone" instead of "Quit";
     * its listener still calls quit.
     */
    private void confirmQuit(Boolean only) {
        SelfDialog selfDialog = new SelfDialog(mActivity);
        selfDialog.setTitle(mActivity.getString(R.string.user_login_title));
        selfDialog.setMessage(mActivity.getString(R.string.user_login_fail));
        selfDialog.setYesOnclickListener("Retry Login", () -> {
            if (!newLogin) {
                startLogin(loginCallback);
            }
            selfDialog.dismiss();
        });
        selfDialog.setNoOnclickListener(only ? "gone" : "Quit", () -> {
            quit();
            selfDialog.dismiss();
        });
        if (!mActivity.isFinishing()) selfDialog.show();
    }

    /**
     * Saves a non-null user map to the cache that _startLogin reads on the next launch. A custom
     * login handler takes over completely, so no JS reply or events follow. An empty loginCallback
     * also ends here.
     */
    private void handleLoginCallback(Map<String, String> userMap) {
        if(userMap!=null) {
            UserInfoCache.save(mActivity, userMap);
        }
        if (mCustomLoginHandler != null) {
            mCustomLoginHandler.onFinish(userMap);
            return;
        }
        if (loginCallback.equals("")) return;
        // The sign-in manager's RESULT_CODE is passed through as the JS code for a real user.
        // _handleLoginCallback forces 0 for guests.
        int resultCode = mGooglePlayLoginManager != null ? mGooglePlayLoginManager.RESULT_CODE : 0;
        logEvent("play68_app_start_login_success", null, null);
        _handleLoginCallback(userMap,resultCode);
    }

    /**
     * Builds id, name and photo from the map. Without an id the user becomes a guest: code 0,
     * LOGIN_TYPE "0", and the device id or a random id as both id and name.
     */
    private void _handleLoginCallback(Map<String, String> userMap,int resultCode){
        String id = null, photo = "", name = null;
        if (userMap != null) {
            try {
                id = userMap.get("id");
                name = Util.safeString(userMap.get("name"));
                photo = userMap.get("photo");
                String type = userMap.get("type");
                if(type!=null){
                    LOGIN_TYPE = type;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (id == null) {
            resultCode = 0;
            // loginRandom gives each guest login a fresh random id instead of the stable device
            // id.
            id = loginRandom?_getRandomDeviceId():DEVICE_ID;
            LOGIN_TYPE = LOGIN_GUEST;
            name = id;
        }
        JSONObject json = GooglePlayLoginManager.userJson(id, name, photo, null);
        // Union registration runs only when enabled, outside debug mode and without random ids.
        // Otherwise the JS reply is sent directly.
        if(enableUnionUser && !debugMode && !loginRandom){
            // On network failure, a dialog whose OK quits the app is shown. On success, server
            // code 0 yields the union open_id, name and avatar. Any other code shows the server's
            // "msg".
            SaveData.unionUser(id,name,photo,PACKAGE_NAME,DEVICE_ID,LOGIN_TYPE,(b,d)->{
                if(!b){
                    mActivity.runOnUiThread(()->{
                        alertDialog(mActivity.getString(R.string.error_tips_title),"Connection failed, Reason: "+d);
                    });
                }else{
                   mActivity.runOnUiThread(()->{
                       try {
                           JSONObject response = new JSONObject(d);
                           int code = response.getInt("code");
                           JSONObject data = response.getJSONObject("data");
                           if(code == 0){
                               String uid = data.optString("open_id","");
                               // The union identity replaces what getUserInfo reports, and the JS
                               // reply always uses code 0 here.
                               mUnionUserInfo = GooglePlayLoginManager.userMap(uid,data.optString("name",""),data.optString("avatar",""),null);
                               JSONObject json2 = new JSONObject(mUnionUserInfo);
                               logEvent("play68_app_start_login_union", null, null);
                               sdkCallbackJson(loginCallback, 0, json2);
                               // The policy check uses the union uid, not the platform id.
                               unionPolicy(uid);
                               return;
                           }
                           String msg = data.getString("msg");
                           alertDialog(mActivity.getString(R.string.error_tips_title),msg);
                           return;
                       }catch (Exception e){
                           e.printStackTrace();
                       }
                       alertDialog(mActivity.getString(R.string.error_tips_title),"Parse server json data error");

                   });
                }
            });
        }else {
            // On the direct path, the policy request starts before the JS reply is sent.
            unionPolicy(id);
            sdkCallbackJson(loginCallback, resultCode, json);
        }
        // These two lines run right after the union request is started, before its reply arrives.
        logEvent("play68_app_start_login_callback", null, null);
        saveUserToken(id,name);
    }

    /**
     * Registers the push token against the user. It does nothing without a uid or before
     * FCMService has a token, and the server result is only logged.
     */
    private void saveUserToken(String uid,String name){
        if(uid==null) return;
        if(name==null) name="";
        String token = FCMService.serviceToken;
        if(token==null) return;
        SaveData.saveToken(token,uid,name, PACKAGE_NAME, (b,d)->{
            Util.log("save token result: "+d);
        });
    }

    public static void setGLSurfaceView(GLSurfaceView glSurfaceView) {
        mGLSurfaceView = glSurfaceView;
    }

    /**
     * Reports whether the installed package carries FLAG_DEBUGGABLE. Any exception yields false.
     */
    public static boolean isApkInDebug(Context context) {
        try {
            ApplicationInfo info = context.getApplicationInfo();
            return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Forwards the pause to each created manager. With cache jobs on, pending data is flushed
     * right away instead of waiting for the next job run. The JS side gets unit "onPause" with an
     * empty message, not JSON.
     */
    public void onPause() {
        if (mAdMobManager != null) mAdMobManager.onPause();
        if (mIronSourceManager != null) IronSourceManager.onPause(mActivity);
        if (mCrossingVideo != null) mCrossingVideo.onPause();
        Alert.getInstance(mActivity).onPause();
        if (enableCacheJob) backgroundSaveData();
        if(canCallback) sdkCallback("onPause", "");
    }

    public void onResume() {
        if (mAdMobManager != null) mAdMobManager.onResume();
        if (mIronSourceManager != null) IronSourceManager.onResume(mActivity);
        if (mAnalyticsManager != null) mAnalyticsManager.onResume();
        if (mCrossingVideo != null) mCrossingVideo.onResume();
        Alert.getInstance(mActivity).onResume();
        if(canCallback) sdkCallback("onResume", "");
    }

    public void onBackPressed() {
        if (mAdMobManager != null) mAdMobManager.onBackPressed();
    }

    /**
     * The billing manager is destroyed and cleared, so a later onReady would build a new one. JS
     * is notified under the unit "onPause" before the web view is torn down.
     */
    public void onDestroy() {
        if(mBillingManager!=null) {
            mBillingManager.destroy();
            mBillingManager = null;
        }
        if(canCallback) sdkCallback("onPause", "");
        if(mWebViewManager!=null) mWebViewManager.destroy();
    }

    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

    }

    /**
     * Firebase analytics starts unconditionally. Facebook and AppsFlyer start only when their
     * resource keys are non-empty.
     */
    private void initAnalyticsManager() {
        mAnalyticsManager = new AnalyticsManager(mActivity);
        mAnalyticsManager.initFireBaseAnalytics();
        if (!TextUtils.isEmpty(mActivity.getString(R.string.facebook_app_id)))
            mAnalyticsManager.initFacebookAnalytics();
        String dev_key = mActivity.getString(R.string.app_flyer_dev_key);
        String pk = mActivity.getString(R.string.app_flyer_pk);
        String tp = mActivity.getString(R.string.app_flyer_oneid);
        if (!TextUtils.isEmpty(dev_key))
            mAnalyticsManager.initAppsFlyer(dev_key,pk,tp);
    }

    public void setNewLogin(Boolean enable) {
        newLogin = enable;
    }

    /**
     * Goes straight to the base sign-in, skipping the upgrade check, cached user and LoginActivity
     * steps of startLogin(String).
     */
    public void startGPLogin(){
        startLogin();
    }

    /**
     * On success the map replaces mUserInfo and follows the normal login callback. On failure the
     * message d is shown as a toast. The progress bar closes either way.
     */
    public void startFbLogin(){
        startFBLogin((b,d)->{
            finishProgressBar();
            if(b!=null){
                mUserInfo = b;
                handleLoginCallback(b);
            }else Util.toast(mActivity,d);
        });
    }

    /**
     * The decoded referrer is appended as a query to a fixed store URL so Uri can parse its
     * parameters. For example, "utm_source=a&utm_content=xyz" sets entryPointData to "xyz". A
     * missing or empty utm_content keeps the previous value.
     */
    public static void parseInstallReferrer(String referrer){
        if(referrer==null) return;
        Uri uri = Uri.parse("https://play.google.com/store/apps/details?"+Uri.decode(referrer));
        String data = uri.getQueryParameter("utm_content");
        if(data!=null && !data.equals("")){
            entryPointData = data;
        }
    }

    public void setShortUriPrefix(String str){
        shortUriPrefix = str;
    }

    public void setCustomLogEventHandler(CustomLogEventHandler handler){
        mCustomLogEventHandler = handler;
    }

    /**
     * The inner builder's toString starts with "?", and substring(1) drops it. The UTM query is
     * then encoded as the "referrer" parameter of the store link. The data travels as utm_content,
     * which parseInstallReferrer reads back on the installing device.
     */
    private String getShareUri(String data){
        Uri.Builder builder = new Uri.Builder();
        builder.appendQueryParameter("utm_source","play68.com");
        builder.appendQueryParameter("utm_medium","share");
        builder.appendQueryParameter("utm_term","share");
        builder.appendQueryParameter("utm_content",data);
        builder.appendQueryParameter("utm_campaign",mActivity.getString(R.string.app_name));
        Uri.Builder builder2 = new Uri.Builder();
        builder2.encodedPath(("https://play.google.com/store/apps/details"));
        builder2.appendQueryParameter("id", mActivity.getApplication().getPackageName());
        builder2.appendQueryParameter("referrer",builder.toString().substring(1));
        return builder2.toString();
    }

    public void setEnableCheckUpgrade(Boolean enable){
        enableCheckUpgrade = enable;
    }

    public void setCheckUpgradeVersion(int version){
        checkUpgradeVersion = version;
    }

    /**
     * On API 28 and above it reads the long version code, and below that the int field. Any
     * failure returns "0".
     */
    private String getVersionCode() {
        long versionCode = 0;
        try {
            PackageInfo packageInfo = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= 28) {
                versionCode = packageInfo.getLongVersionCode();
            } else {
                versionCode = packageInfo.versionCode;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return String.valueOf(versionCode);
    }

    /**
     * The force variant shows the force message and gives the second button the label "gone". The
     * Update listener opens the store page without dismissing the dialog.
     */
    private void upgradeConfirm(Boolean isForce) {
        SelfDialog selfDialog = new SelfDialog(mActivity);
        selfDialog.setTitle(mActivity.getString(R.string.new_version_title));
        selfDialog.setMessage(isForce?mActivity.getString(R.string.new_version_msg_force):mActivity.getString(R.string.new_version_msg));
        selfDialog.setYesOnclickListener(mActivity.getString(R.string.button_update), () -> openMarket(PACKAGE_NAME));
        selfDialog.setNoOnclickListener(isForce ? "gone" : mActivity.getString(R.string.button_later), () -> selfDialog.dismiss());
        if (!mActivity.isFinishing()) selfDialog.show();
    }

    /**
     * Shown when the V2 upgrade check fails. OK dismisses the dialog and quits the app.
     */
    private void networkConfirm(){
        SelfDialog selfDialog = new SelfDialog(mActivity);
        selfDialog.setTitle(mActivity.getString(R.string.network_check_title));
        selfDialog.setMessage(mActivity.getString(R.string.network_check_message));
        selfDialog.setYesOnclickListener(mActivity.getString(R.string.button_OK), () -> {
            selfDialog.dismiss();
            quit();
        });
        selfDialog.setNoOnclickListener("gone", null);
        if (!mActivity.isFinishing()) selfDialog.show();
    }

    /**
     * Generic error dialog. Its only button both dismisses and quits, so every caller ends the app
     * once the user taps OK.
     */
    private void alertDialog(String title,String msg){
        SelfDialog selfDialog = new SelfDialog(mActivity);
        selfDialog.setTitle(title);
        selfDialog.setMessage(msg);
        selfDialog.setYesOnclickListener(mActivity.getString(R.string.button_OK), () -> {
            selfDialog.dismiss();
            quit();
        });
        selfDialog.setNoOnclickListener("gone", null);
        if (!mActivity.isFinishing()) selfDialog.show();
    }

    /**
     * A "force" answer shows the forced dialog and stops login there. "tips" shows an optional
     * dialog and continues. Any other answer, or a failed request, continues straight to login.
     */
    private void _loginWithUpgrade(){
        Play68Request.checkUpgrade(PACKAGE_NAME, VERSION_CODE, (b, d) -> {
            if (b) {
                if(d!=null) {
                    if (d.equals("force")) {
                        mActivity.runOnUiThread(()->upgradeConfirm(true));
                        return;
                    }
                    else if (d.equals("tips")) mActivity.runOnUiThread(()->upgradeConfirm(false));
                }
            }
            logEvent("play68_app_start_login_check_update",null,null);
            // Login is posted to the UI thread because it can start an activity and show dialogs.
            mActivity.runOnUiThread(()-> _startLogin());
        });
    }

    /**
     * Compares the server's "version" with VERSION_CODE. For example, local 12 against remote 15
     * shows the optional dialog and continues when "update" is 0, but shows only the forced dialog
     * when it is 1. Parse errors leave remote_vc at 0, so login proceeds. A failed request shows a
     * dialog that quits.
     */
    private void _loginWithUpgradeV2(){
        Play68Request.checkUpgradeV2(getCountryCode(), (result, data) -> {
            if(result&&data!=null) {
                JSONObject json = null;
                try {
                    json = new JSONObject(data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                int vc = Integer.parseInt(VERSION_CODE);
                int remote_vc = 0;
                int isForce = 0;
                if(json!=null){
                    try {
                        String v = json.getString("version");
                        String f = json.getString("update");
                        remote_vc = Integer.parseInt(v);
                        isForce = Integer.parseInt(f);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (remote_vc > 0 && vc < remote_vc) {
                    if (isForce > 0) {
                        mActivity.runOnUiThread(()->upgradeConfirm(true));
                        return;
                    }
                    else mActivity.runOnUiThread(()->upgradeConfirm(false));
                }
                logEvent("play68_app_start_login_check_update", null, null);
                mActivity.runOnUiThread(()-> _startLogin());

            }else {
                mActivity.runOnUiThread(()-> networkConfirm());
            }
        });
    }

    /**
     * Steps are tried in order: guest-only or debug mode answers at once as a guest, then a cached
     * user is reused. newLogin opens LoginActivity, and otherwise the base sign-in starts.
     */
    private void _startLogin(){
        if(onlyGuest||debugMode){
            // A null map makes _handleLoginCallback treat this as a guest login.
            _handleLoginCallback(null, 0);
            return;
        }
        Map<String, String> map = UserInfoCache.load(mActivity);
        if(map!=null){
            mUserInfo = map;
            logEvent("play68_app_start_login_from_cache",null,null);
            _handleLoginCallback(map, 0);
            return;
        }
        if (newLogin) {
            Intent intent = new Intent(mActivity,LoginActivity.class);
            intent.putExtra("name",loginCallback);
            // The callback name travels as the "name" extra, and the result comes back through
            // onActivityResult under LOGIN_ACTIVITY_CODE.
            mActivity.startActivityForResult(intent,LoginActivity.LOGIN_ACTIVITY_CODE);
            return;
        }
        super.startLogin();
    }

    /**
     * Stores the JS callback name that every later login reply uses, including the retries started
     * from dialogs.
     */
    @JavascriptInterface
    public void startLogin(String callback) {
        loginCallback = callback;
        logEvent("play68_app_start_login", null, null);
        if(enableCheckUpgrade) {
            if(checkUpgradeVersion==2){
                _loginWithUpgradeV2();
            }else {
                _loginWithUpgrade();
            }
        }else {
            _startLogin();
        }
    }

    /**
     * Returns "" until the install referrer has been read, so an early call cannot tell "no data"
     * from "not yet".
     */
    @JavascriptInterface
    public String getEntryPointData(){
        return entryPointData;
    }

    /**
     * Returns "yes" when an initialised AdMob manager or any IronSource manager exists. Otherwise
     * it returns "".
     */
    @JavascriptInterface
    public String isSupportAd(){
        if(mAdMobManager != null && mAdMobManager.isInit()) return "yes";
        else if(mIronSourceManager != null) return "yes";
        return "";
    }

    /**
     * Bridge methods run off the UI thread, so ad calls are posted to it. The IronSource fallback
     * ignores the unit id.
     */
    @JavascriptInterface
    public void getInterstitialAdAsync(String unit) {
        Util.log("getInterstitialAdAsync " + unit);
        logEvent("play68_app_ad_get_inter", null, null);
        mActivity.runOnUiThread(() -> {
            if (mAdMobManager != null) {
                mAdMobManager.loadInterstitialAd(unit);
            } else if (mIronSourceManager != null) {
                mIronSourceManager.loadInterstitialAd();
            }
        });

    }

    @JavascriptInterface
    public void getRewardedVideoAsync(String unit) {
        Util.log("getRewardedVideoAsync " + unit);
        logEvent("play68_app_ad_get_rewards", null, null);
        mActivity.runOnUiThread(() -> {
            if (mAdMobManager != null) {
                mAdMobManager.loadRewardedVideoAd(unit);
            } else if (mIronSourceManager != null) {
                mIronSourceManager.loadRewardedVideoAd();
            }
        });

    }

    /**
     * Only the interstitial and rewarded callback names are handled, and any other unit is
     * ignored. This version matches rewarded via IRewardVideoAdLoadCallback.name.
     */
    @JavascriptInterface
    public void showAsync(String unit) {
        Util.log("showAsync " + unit);
        logEvent("play68_app_ad_show", null, null);
        mActivity.runOnUiThread(() -> {
            if (unit.equals(IInterstitialAdCallback.name)) {
                if (mAdMobManager != null) {
                    mAdMobManager.showInterstitialAd();
                } else if (mIronSourceManager != null) {
                    mIronSourceManager.showInterstitialAd();
                }
            } else if (unit.equals(IRewardVideoAdLoadCallback.name)) {
                if (mAdMobManager != null) {
                    mAdMobManager.showRewardedVideoAd();
                } else if (mIronSourceManager != null) {
                    mIronSourceManager.showRewardedVideoAd();
                }
            }
        });

    }

    @JavascriptInterface
    public void getBannerAsync(String unit) {
        Util.log("getBannerAsync " + unit);
        logEvent("play68_app_ad_get_banner", null, null);
        mActivity.runOnUiThread(() -> {
            if (mAdMobManager != null) {
                mAdMobManager.showBannerAd(unit);
            } else if (mIronSourceManager != null) {
                mIronSourceManager.showBannerAd();
            }
        });

    }

    @JavascriptInterface
    public void closeBannerAsync() {
        mActivity.runOnUiThread(() -> {
            if (mAdMobManager != null) {
                mAdMobManager.closeBannerAd();
            } else if (mIronSourceManager != null) {
                mIronSourceManager.closeBannerAd();
            }
        });
    }

    /**
     * type selects the ad slot and unit is the ad id. The IronSource fallback receives only the
     * type.
     */
    @JavascriptInterface
    public void getInterstitialAdAsyncV3(String type, String unit) {
        Util.log("getInterstitialAdAsyncV3 " + type + " adId: " + unit);
        logEvent("play68_app_ad_get_inter", null, null);
        mActivity.runOnUiThread(() -> {
            if (mAdMobManager != null) {
                mAdMobManager.loadInterstitialAdV3(type, unit);
            } else if (mIronSourceManager != null) {
                mIronSourceManager.loadInterstitialAdV3(type);
            }
        });

    }

    @JavascriptInterface
    public void getRewardedVideoAsyncV3(String type, String unit) {
        Util.log("getRewardedVideoAsyncV3 " + type + " adId: " + unit);
        logEvent("play68_app_ad_get_rewards", null, null);
        mActivity.runOnUiThread(() -> {
            if (mAdMobManager != null) {
                mAdMobManager.loadRewardedVideoAdV3(type, unit);
            } else if (mIronSourceManager != null) {
                mIronSourceManager.loadRewardedVideoAdV3(type);
            }
        });

    }

    /**
     * Unlike showAsync, the rewarded case here compares against IRewardedVideoAdCallback.name.
     */
    @JavascriptInterface
    public void showAsyncV3(String type, String unit) {
        Util.log("showAsyncV3 " + type + " adName: " + unit);
        logEvent("play68_app_ad_show", null, null);
        mActivity.runOnUiThread(() -> {
                    if (unit.equals(IInterstitialAdCallback.name)) {
                        if (mAdMobManager != null) {
                            mAdMobManager.showInterstitialAdV3(type);
                        } else if (mIronSourceManager != null) {
                            mIronSourceManager.showInterstitialAdV3(type);
                        }
                    } else if (unit.equals(IRewardedVideoAdCallback.name)) {
                        if (mAdMobManager != null) {
                            mAdMobManager.showRewardedVideoAdV3(type);
                        } else if (mIronSourceManager != null) {
                            mIronSourceManager.showRewardedVideoAdV3(type);
                        }
                    }
                }
        );

    }

    /**
     * Loads a banner for the slot without showing it. showBannerAsyncV3 displays it at a position.
     */
    @JavascriptInterface
    public void getBannerAsyncV3(String type, String unit) {
        Util.log("getBannerAsyncV3 " + type + " adId: " + unit);
        logEvent("play68_app_ad_get_banner", null, null);
        mActivity.runOnUiThread(() -> {
            if (mAdMobManager != null) {
                mAdMobManager.loadBannerAdV3(type, unit);
            } else if (mIronSourceManager != null) {
                mIronSourceManager.getBannerAsyncV3(type);
            }
        });
    }

    @JavascriptInterface
    public void showBannerAsyncV3(String type, String position) {
        Util.log("showBannerAsyncV3 " + type + " position: " + position);
        mActivity.runOnUiThread(() -> {
            if (mAdMobManager != null) {
                mAdMobManager.realShowBannerAdV3(type,position);
            } else if (mIronSourceManager != null) {
                mIronSourceManager.showBannerAsyncV3(type, position);
            }
        });
    }

    @JavascriptInterface
    public void hideBannerAsyncV3(String type) {
        Util.log("hideBannerAsyncV3 " + type);
        mActivity.runOnUiThread(() -> {
            if (mAdMobManager != null) {
                mAdMobManager.hideBannerAdV3(type);
            } else if (mIronSourceManager != null) {
                mIronSourceManager.hideBannerAsyncV3(type);
            }
        });
    }

    @JavascriptInterface
    public void closeBannerAsyncV3(String type) {
        Util.log("closeBannerAsyncV3 " + type);
        mActivity.runOnUiThread(() -> {
            if (mAdMobManager != null) {
                mAdMobManager.closeBannerAdV3(type);
            } else if (mIronSourceManager != null) {
                mIronSourceManager.closeBannerAsyncV3(type);
            }
        });
    }

    /**
     * The id computed once by the constructor. It is also the guest id when loginRandom is off.
     */
    @JavascriptInterface
    public String getDeviceId() {
        return DEVICE_ID;
    }

    /**
     * Prefers the union identity over the platform user. Without any id it reports the device id
     * as both id and name.
     */
    @JavascriptInterface
    public String getUserInfo() {
        String id = null;
        String name = null;
        String photo = "";
        Map<String, String> map = mUserInfo;
        if(mUnionUserInfo!=null) map = mUnionUserInfo;
        if (map != null) {
            try {
                id = map.get("id");
                name = Util.safeString(map.get("name"));
                photo = map.get("photo");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (id == null) {
            id = DEVICE_ID;
            name = id;
        }
        JSONObject json = GooglePlayLoginManager.userJson(id, name, photo,null);
        return json.toString();
    }

    /**
     * Returns the sign-in id token prefixed "GP:", or "" when there is no sign-in manager or no
     * token.
     */
    @JavascriptInterface
    public String getUserSign() {
        String idToken = mGooglePlayLoginManager == null ? "" : mGooglePlayLoginManager.getIdToken();
        if(idToken.equals("")) return "";
        else return "GP:"+idToken;
    }

    /**
     * text1 becomes the message prefix and text2 is carried in the link. With AppsFlyer OneLink,
     * the generated invite URL is shared as text only. A link error turns OneLink off and calls
     * this method again. Otherwise the store link is shortened when a prefix is set, or shared as
     * is.
     */
    @JavascriptInterface
    public void shareBase64(String bs64, String text1, String text2) {
        if (text1 == null) text1 = "";
        if (text2 == null) text2 = "";
        if(mAnalyticsManager!=null && mAnalyticsManager.appsFlyerOneLink()) {
            String text1Copy = text1;
            String text2Copy = text2;
            LinkGenerator linkGenerator = ShareInviteHelper.generateInviteUrl(mActivity);
            linkGenerator.setChannel("Share");
            linkGenerator.setCampaign("Share");
            linkGenerator.setReferrerCustomerId(text2);
            CreateOneLinkHttpTask.ResponseListener listener = new CreateOneLinkHttpTask.ResponseListener() {
                @Override
                public void onResponse(String url) {
                    Util.log("Invite Link: " + url);
                    // bs64 "text" selects the text-only path, so the image argument is dropped for
                    // invite links.
                    shareBase64("text", (!text1Copy.equals("") ? (text1Copy + "\n") : "") + url);
                }

                @Override
                public void onResponseError(String error) {
                    // OneLink is disabled before the retry with the original arguments.
                    mAnalyticsManager.disableAppsFlyerOneLink();
                    shareBase64(bs64, text1Copy, text2Copy);
                }
            };
            linkGenerator.generateLink(mActivity, listener);
            return;
        }
        String uri = getShareUri(text2);
        if(shortUriPrefix!=null && !shortUriPrefix.equals("")){
            String text1Copy = text1;
            new ShortUri(mActivity, shortUriPrefix,(u) -> shareBase64("text", (!text1Copy.equals("") ? (text1Copy + "\n") : "") + u)).getShortUri(uri);
            return;
        }
        shareBase64(bs64, (!text1.equals("") ? (text1 + "\n") : "") + uri);
    }

    /**
     * bs64 selects the source. "x,y,w,h" such as "10,20,300,400" snapshots the game view (only
     * with a registered surface). "text" shares text only, "path:" plus a file path loads that
     * file, and "" uses the bundled share image. Anything else is decoded as Base64 image data.
     */
    @JavascriptInterface
    public void shareBase64(String bs64, String text) {
        Pattern pattern = Pattern.compile("^(\\d+?),(\\d+?),(\\d+?),(\\d+?)$");
        Matcher matcher = pattern.matcher(bs64);
        if (matcher.find() && mGLSurfaceView != null) {
            String x = matcher.group(1);
            String y = matcher.group(2);
            String w = matcher.group(3);
            String h = matcher.group(4);
            int ix = x == null?0:Integer.parseInt(x);
            int iy = y == null?0:Integer.parseInt(y);
            int iw = w == null?100:Integer.parseInt(w);
            int ih = h == null?100:Integer.parseInt(h);
            shareSnapsShot(ix,iy,iw,ih, text);
        } else if (bs64.equals("text")) {
            shareBitmap(null, text);
        } else if (bs64.startsWith("path:")) {
            String path = bs64.substring(5);
            Bitmap bitmap = null;
            try {
                File file = new File(path);
                // A missing or undecodable file leaves the bitmap null, so shareBitmap falls back
                // to text.
                if (file.exists()) bitmap = BitmapFactory.decodeFile(path);
            } catch (Exception e) {
                e.printStackTrace();
            }
            shareBitmap(bitmap, text);
        } else {
            shareBitmap((bs64.equals("") ? getImageFromAssetsFile(mActivity.getString(R.string.share_img_name)) : stringToBitmap(bs64)), text);
        }
    }

    /**
     * Coordinates come in a 1080x1920 design space. If the surface is wider than 9:16, half the
     * extra width is added to x. If taller, half the extra height is added to y. Both cases then
     * scale by 1. For example, on a 1440x1920 surface x=10 becomes 190. At exactly 9:16, such as
     * 720x1280, the scale is 2/3, so x=300 becomes 200.
     */
    private void shareSnapsShot(int x, int y, int width, int height, String text){
        int m = mGLSurfaceView.getWidth();
        int n = mGLSurfaceView.getHeight();
        // The ratio is kept as a rounded percentage, 56 for 9:16, so nearby surface ratios that
        // round to 56 count as equal.
        int gameRatio = Math.round(1080f / 1920f * 100f);
        int ratio = gameRatio;
        if (n > 0) ratio = Math.round((float) m / n * 100f);
        if (ratio > gameRatio) {//screen width > game width
            m -= 1080;//real show area
            x += Math.round(m / 2f);
            m = 1080;
        } else if (ratio < gameRatio) {//screen height > game height
            n -= 1920;
            y += Math.round(n / 2f);
            n = 1920;
        }

        float widthScale = m / 1080f;
        float heightScale = n / 1920f;
        m = Math.round(x * widthScale);
        n = Math.round(y * heightScale);
        int m1 = Math.round(width * widthScale);
        int n1 = Math.round(height * heightScale);

        new SnapsShotBitmap(mActivity, mGLSurfaceView).captureBitmap(m, n, m1, n1, (b) -> {
            shareBitmap(b, text);
        });
    }

    /**
     * A non-null bitmap is written to the external cache under the share image name and exposed
     * through FileProvider with fileAuthority. A null bitmap or any failure there falls back to
     * plain text.
     */
    private void shareBitmap(Bitmap bitmap, String text) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_SUBJECT, mActivity.getString(R.string.share_title));
        // The text is placed in several extras so receivers reading any one of them get it.
        share.putExtra("Kdescription", text);
        share.putExtra(Intent.EXTRA_TEXT, text);
        share.putExtra("sms_body", text);
        boolean noResult = true;
        if (bitmap != null) {
            try {
                File file = new File(mActivity.getExternalCacheDir(), mActivity.getString(R.string.share_img_name));
                saveMyBitmap(bitmap, file);
                Uri uri = FileProvider.getUriForFile(mActivity, fileAuthority, file);
                share.putExtra(Intent.EXTRA_STREAM, uri);
                share.setType("image/*");
                noResult = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (noResult) {
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, text);
            // Only the text fallback adds NEW_TASK. The chooser is started the same way in both
            // cases.
            share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        mActivity.startActivity(Intent.createChooser(share, mActivity.getString(R.string.share_title)));
    }

    /**
     * Posts PROGRESS_BAR_MSG to the base class's handler. It does nothing when no handler exists.
     */
    @JavascriptInterface
    public void finishProgressBar(){
        if(progressHandler==null) return;
        Message msg = new Message();
        msg.what = PROGRESS_BAR_MSG;
        progressHandler.sendMessage(msg);
    }

    /**
     * The first call creates the billing manager, and its setup result is sent with the setup
     * response code. Later calls answer 0 at once when billing is ready, or reconnect when it is
     * initialised. The setup listener keeps the unit captured on that first call.
     */
    @JavascriptInterface
    public void onReady(String unit) {
        Util.log("onReady " + unit);
        if(mBillingManager!=null){
            if(mBillingManager.isReady()) sdkCallbackJson(unit, 0, null);
            else if(mBillingManager.isInit()) mBillingManager.startConnection();
            else Util.log("billing connecting, ignore!");
            return;
        }
        mBillingManager = new BillingManager(mActivity) {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                sdkCallbackJson(unit, responseCode, null);
            }
        };
    }

    @JavascriptInterface
    public void getCatalogAsync(String productIDs, String unit) {

        _getCatalogAsync(productIDs, "inapp", unit);
    }

    @JavascriptInterface
    public void getCatalogSubsAsync(String productIDs, String unit) {
        _getCatalogAsync(productIDs, "subs", unit);
    }

    /**
     * productIDs is comma-separated with no trimming, so "a, b" queries "a" and " b". Every
     * returned SKU is cached for purchases. A failed query still answers with its response code
     * and an empty array, and -1 means onReady has not run.
     */
    private void _getCatalogAsync(String productIDs, String type, String unit) {
        if (mBillingManager == null) {
            sdkCallbackJson(unit, -1, null);
            return;
        }
        List<String> skuList = new ArrayList<>(Arrays.asList(productIDs.split(",")));
        mBillingManager.getSkuDetailsAsync(skuList, type, (billingResult, skuDetails) -> {
            JSONArray list = new JSONArray();
            int resultCode = billingResult.getResponseCode();
            if (resultCode == BillingClient.BillingResponseCode.OK) {
                if (skuDetails != null) {
                    JSONObject json = null;
                    try {
                        for (SkuDetails sk : skuDetails) {
                            json = new JSONObject();
                            mSkuDetailsMap.put(sk.getSku(), sk);
                            json.put("productID", sk.getSku());
                            json.put("title", sk.getTitle());
                            json.put("description", sk.getDescription());
                            json.put("imageURI", sk.getIconUrl());
                            json.put("price", sk.getPrice());
                            json.put("priceCurrencyCode", sk.getPriceCurrencyCode());
                            list.put(json);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            sdkCallbackJson(unit, resultCode, list);
        });
    }

    @JavascriptInterface
    public void purchaseAsync(String productID, String data, String unit) {
        Util.log("purchaseAsync " + productID + " data:" + data + " callback: "+unit);
        _purchaseAsync(productID, "inapp",data, unit);
    }

    @JavascriptInterface
    public void purchaseSubsAsync(String productID, String data, String unit) {
        Util.log("purchaseSubsAsync " + productID + " data:" + data + " callback: "+unit);
        _purchaseAsync(productID, "subs",data, unit);
    }

    /**
     * A cached SKU goes straight to the purchase flow. Otherwise the id is queried, every result
     * is cached, and the flow starts for the match. A failed query or no match answers -3, and a
     * missing manager or id answers -1.
     */
    private void _purchaseAsync(String productID, String type, String data, String unit) {
        if (mBillingManager == null || productID == null) {
            sdkCallbackJson(unit, -1, null);
            return;
        }
        SkuDetails sk = mSkuDetailsMap.get(productID);
        if (sk != null) {
            _doPurchaseFlow(sk,data, unit);
            return;
        }
        List<String> skuList = new ArrayList<>();
        skuList.add(productID);
        mBillingManager.getSkuDetailsAsync(skuList, type, (billingResult, skuDetails) -> {
            int resultCode = billingResult.getResponseCode();
            boolean noFound = true;
            if (resultCode == BillingClient.BillingResponseCode.OK) {
                if (skuDetails != null) {
                    try {
                        for (SkuDetails sk1 : skuDetails) {
                            mSkuDetailsMap.put(sk1.getSku(), sk1);
                            if (sk1.getSku().equals(productID)) {
                                noFound = false;
                                _doPurchaseFlow(sk1, data,unit);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            if (noFound) sdkCallbackJson(unit, -3, null);
        });
    }

    /**
     * Reports only purchases in the PURCHASED state. Times are turned from ms to s, e.g.
     * 1700000000123 becomes 1700000000. developerPayload echoes the data JS passed in, and each
     * reported purchase is also logged to analytics.
     */
    private void _doPurchaseFlow(SkuDetails sk,String data ,String unit) {
        String skType = sk.getType();
        mBillingManager.initiatePurchaseFlow(sk, (resultCode, list) -> {
            JSONArray array = new JSONArray();
            if (resultCode == BillingClient.BillingResponseCode.OK) {
                if (list != null) {
                    JSONObject json = null;
                    try {
                        for (Purchase purchase : list) {
                            if(purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;
                            json = new JSONObject();
                            json.put("productID", purchase.getSku());
                            long purchaseTime = purchase.getPurchaseTime();
                            if(purchaseTime>0) purchaseTime /= 1000;
                            json.put("purchaseTime", purchaseTime);
                            json.put("purchaseToken", purchase.getPurchaseToken());
                            json.put("signedRequest", purchase.getSignature() + billSP + Base64.encodeToString(purchase.getOriginalJson().getBytes(), Base64.NO_WRAP));
                            json.put("paymentID", purchase.getOrderId());
                            json.put("isConsumed", false);
                            json.put("developerPayload",data);
                            array.put(json);
                            onIabPurchaseFinished(skType,purchase);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            sdkCallbackJson(unit, resultCode, array);
        });
    }

    /**
     * Revenue logging needs the SKU's price, so the details come from the cache or from a fresh
     * query. When that query fails, nothing is logged.
     */
    private void onIabPurchaseFinished(String skType,Purchase purchase){
        if(purchase==null) return;
        String productID = purchase.getSku();
        SkuDetails sk1 = mSkuDetailsMap.get(productID);
        if(sk1!=null) _onIabPurchaseFinished(sk1,purchase);
        else{
            List<String> skuList = new ArrayList<>();
            skuList.add(productID);
            mBillingManager.getSkuDetailsAsync(skuList, skType, (billingResult1, skuDetails) -> {
                int resultCode = billingResult1.getResponseCode();
                if (resultCode == BillingClient.BillingResponseCode.OK) {
                    if (skuDetails != null) {
                        try {
                            for (SkuDetails sk : skuDetails) {
                                if(sk.getSku().equals(purchase.getSku())){
                                    _onIabPurchaseFinished(sk,purchase);
                                    return;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    private void _onIabPurchaseFinished(SkuDetails sk,Purchase purchase){
        // Micros divided by 10000 gives hundredths of the currency unit. For example, 1,990,000
        // micros (1.99) logs 199.
        long price = sk.getPriceAmountMicros()/10000;
        String currencyCode = sk.getPriceCurrencyCode();
        mAnalyticsManager.logPurchase(currencyCode,(int) price, sk.getTitle(),sk.getSku(),purchase.getOriginalJson(),purchase.getSignature());
    }

    @JavascriptInterface
    public void getPurchasesAsync(String unit) {
        _getPurchasesAsync("inapp", unit);
    }

    @JavascriptInterface
    public void getPurchasesSubsAsync(String unit) {
        _getPurchasesAsync("subs", unit);
    }

    /**
     * Reads purchases synchronously and keeps only PURCHASED ones. It answers code 0 whenever a
     * billing manager exists, with an empty array when the query gives null.
     */
    private void _getPurchasesAsync(String type, String unit) {
        if (mBillingManager == null) {
            sdkCallbackJson(unit, -1, null);
            return;
        }
        List<Purchase> purchasesList = mBillingManager.queryPurchases(type);
        JSONArray array = new JSONArray();
        if (purchasesList != null) {
            JSONObject json = null;
            try {
                Util.log("purchasesList count: " + purchasesList.size());
                for (Purchase purchase : purchasesList) {
                    if(purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;
                    json = new JSONObject();
                    json.put("productID", purchase.getSku());
                    long purchaseTime = purchase.getPurchaseTime();
                    if(purchaseTime > 0) purchaseTime /= 1000;
                    json.put("purchaseTime", purchaseTime);
                    json.put("purchaseToken", purchase.getPurchaseToken());
                    json.put("signedRequest", purchase.getSignature() + billSP + Base64.encodeToString(purchase.getOriginalJson().getBytes(), Base64.NO_WRAP));
                    json.put("paymentID", purchase.getOrderId());
                    json.put("isConsumed", false);
                    json.put("developerPayload", purchase.getDeveloperPayload());
                    array.put(json);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        sdkCallbackJson(unit, 0, array);
    }

    @JavascriptInterface
    public void getPurchasesHistoryAsync(String unit) {
        _getPurchasesHistoryAsync("inapp", unit);
    }

    @JavascriptInterface
    public void getPurchasesHistorySubsAsync(String unit) {
        _getPurchasesHistoryAsync("subs", unit);
    }

    /**
     * History records are reported without a state filter. paymentID is always "", since only
     * purchases carry an order id here.
     */
    private void _getPurchasesHistoryAsync(String type, String unit) {
        if (mBillingManager == null) {
            sdkCallbackJson(unit, -1, null);
            return;
        }
        mBillingManager.queryPurchaseHistoryAsync(type, (b, l) -> {
            int resultCode = b.getResponseCode();
            JSONArray array = new JSONArray();
            if (resultCode == BillingClient.BillingResponseCode.OK) {
                if (l != null) {
                    JSONObject json = null;
                    try {
                        Util.log("purchaseHistoryRecordList count: " + l.size());
                        for (PurchaseHistoryRecord purchase : l) {
                            Util.log(purchase.getOriginalJson());
                            json = new JSONObject();
                            json.put("productID", purchase.getSku());
                            long purchaseTime = purchase.getPurchaseTime();
                            if(purchaseTime > 0) purchaseTime /= 1000;
                            json.put("purchaseTime", purchaseTime);
                            json.put("purchaseToken", purchase.getPurchaseToken());
                            json.put("signedRequest", purchase.getSignature() + billSP + Base64.encodeToString(purchase.getOriginalJson().getBytes(), Base64.NO_WRAP));
                            json.put("paymentID", "");
                            json.put("isConsumed", false);
                            json.put("developerPayload", purchase.getDeveloperPayload());
                            array.put(json);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            sdkCallbackJson(unit, resultCode, array);
        });
    }

    /**
     * paymentID is handed to handlePurchase unchanged. The reply carries that call's response code
     * and its second value.
     */
    @JavascriptInterface
    public void consumePurchaseAsync(String paymentID, String unit) {
        Util.log("consumePurchaseAsync " + paymentID + " callback:"+unit);
        if (mBillingManager == null) {
            sdkCallbackJson(unit, -1, null);
            return;
        }
        mBillingManager.handlePurchase(paymentID, (b, s) -> {
            int resultCode = b.getResponseCode();
            sdkCallbackJson(unit, resultCode, s);
        });
    }

    /**
     * Underscore form such as "en_US". Any hyphens are turned into underscores.
     */
    @JavascriptInterface
    public String getLocale() {
        String locale = Util.getLocale(mActivity).toString();
        if(!TextUtils.isEmpty(locale)) locale = locale.replace("-","_");
        return locale;
    }

    @JavascriptInterface
    public String getFullLocale() {
        return LOCALE(mActivity);
    }

    /**
     * Hyphen form such as "en-US". Also used as the locale sent with crossing requests.
     */
    public static String LOCALE(Context context){
        String locale = Util.getLocale(context).toString();
        if(!TextUtils.isEmpty(locale)) locale = locale.replace("_","-");
        return locale;
    }

    @JavascriptInterface
    public String getLanguageCode() {
        return Util.getLocale(mActivity).getLanguage().toLowerCase();
    }

    /**
     * Lowercase country of the current locale, e.g. "JP" gives "jp". Any value containing "jp"
     * collapses to "jp".
     */
    @JavascriptInterface
    public String getCountryCode() {
        String country = Util.getLocale(mActivity).getCountry().toLowerCase();
        if(country.contains("jp")) return "jp";
        return country;
    }

    /**
     * Finishes the activity, then ends the process 800 ms later on the main looper.
     */
    @JavascriptInterface
    public void quit() {
        mActivity.finish();
        new Handler(Looper.getMainLooper()).postDelayed(()->System.exit(0),800);
    }

    /**
     * Every event goes to the analytics manager, then to the custom handler if set. Last, the name
     * is checked against the event that triggers crossingVideo.
     */
    @JavascriptInterface//analytics
    public void logEvent(String name, String value, String param) {
        Util.log("logEvent " + name + " value: " + value + " param: " + param);
        mAnalyticsManager.logEvent(name, value, param);
        if(mCustomLogEventHandler!=null) mCustomLogEventHandler.logEvent(name,value,param);
        eventNameHandler(name);
    }

    @JavascriptInterface//analytics
    public void logEvent(String name) {
        logEvent(name, null, null);
    }

    /**
     * Empty names are ignored. Only the event name from the crossing_handler_event resource starts
     * the crossing video.
     */
    public void eventNameHandler(String name){
        if(TextUtils.isEmpty(name)) return;
        if(name.equals(mActivity.getString(R.string.crossing_handler_event))){
            crossingVideo();
        }
    }

    /**
     * Tries the market scheme first, then the web store page. With neither available it shows a
     * toast, and the reply to unit "openMarket" carries code 2 instead of 0.
     */
    @JavascriptInterface
    public void openMarket(String data) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.parse("market://details?id=" + data);
        intent.setData(uri);
        int resultCode;
        if (intent.resolveActivity(mActivity.getPackageManager()) != null) {
            mActivity.startActivity(intent);
            resultCode = 0;
        } else {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + data));
            if (intent.resolveActivity(mActivity.getPackageManager()) != null) {
                mActivity.startActivity(intent);
                resultCode = 0;
            } else {
                resultCode = 2;
                Util.toast(mActivity, mActivity.getString(R.string.open_market_error));
            }
        }
        sdkCallbackJson("openMarket", resultCode, null);
    }

    /**
     * Opens any non-empty URL in a viewer. An empty URL or a failed start shows a toast unless the
     * activity is finishing.
     */
    public void openUrl(String url){
        if (!TextUtils.isEmpty(url) && !mActivity.isFinishing()) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                mActivity.startActivity(intent);
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (!mActivity.isFinishing()) Util.toast(mActivity, "Can't open url:" + url);
    }

    /**
     * Builds a launcher intent for this activity from its local class name. Below Android 8 it
     * broadcasts the legacy install-shortcut action with duplicates off. From 8 on it asks
     * ShortcutManager to pin a shortcut whose id is the app name. Code 1 means app info or the
     * shortcut service was missing, and 0 means the request was sent.
     */
    @JavascriptInterface
    public void createShortcutAsync() {
        String cls = mActivity.getLocalClassName();
        ComponentName componentName = new ComponentName(mActivity.getPackageName(), "." + cls);
        Intent shortcutIntent = new Intent(Intent.ACTION_MAIN).setComponent(componentName);
        shortcutIntent.setAction(Intent.ACTION_MAIN);
        shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        String appName;
        Bitmap icon;
        try {
            PackageManager pm = mActivity.getApplicationContext().getPackageManager();
            ApplicationInfo applicationInfo = pm.getApplicationInfo(mActivity.getPackageName(), 0);
            // The label comes from labelRes, so an app label set only as a literal string has no
            // resource id here.
            appName = mActivity.getResources().getString(applicationInfo.labelRes);
            Drawable drawable = pm.getApplicationIcon(applicationInfo);
            if (drawable instanceof BitmapDrawable) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                icon = bitmapDrawable.getBitmap();
            } else { // an adaptive icon is drawn onto a bitmap
                icon = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                drawable.setBounds(0, 0, icon.getWidth(), icon.getHeight());
                drawable.draw(new Canvas(icon));
            }
        } catch (PackageManager.NameNotFoundException e) {
            sdkCallbackJson("createShortcutAsync", 1, null);
            e.printStackTrace();
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {//Android 8.0
            Intent addShortcutIntent = new Intent(
                    "com.android.launcher.action.INSTALL_SHORTCUT");
            addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, appName);
            addShortcutIntent.putExtra("duplicate", false);
            addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
            addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            mActivity.sendBroadcast(addShortcutIntent);
        } else {
            ShortcutManager shortcutManager = (ShortcutManager) mActivity.getSystemService(Context.SHORTCUT_SERVICE);
            if (shortcutManager == null) {
                sdkCallbackJson("createShortcutAsync", 1, null);
                return;
            }
            ShortcutInfo shortcutInfo = new ShortcutInfo.Builder(mActivity, appName)
                    .setShortLabel(appName)
                    .setIcon(Icon.createWithBitmap(icon))
                    .setIntent(shortcutIntent)
                    .setLongLabel(appName).build();
            PendingIntent shortcutCallbackIntent = PendingIntent.getActivity(
                    mActivity, 0, shortcutIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            // The pending intent relaunches this activity once the launcher confirms the pin.
            shortcutManager.requestPinShortcut(shortcutInfo, shortcutCallbackIntent.getIntentSender());
        }
        sdkCallbackJson("createShortcutAsync", 0, null);
    }

    /**
     * A null argument answers -1, but only when a unit is given. delay is parsed as an int and
     * handed to AlarmTimer, and id is the key removeNotification cancels by.
     */
    @JavascriptInterface
    public void addNotification(String unit, String id, String title, String body, String delay) {
        if (id == null || title == null || body == null || delay == null) {
            if (unit != null) sdkCallbackJson(unit, -1, null);
            return;
        }
        int delayInt = Integer.parseInt(delay);
        AlarmTimer.setAlarmTimer(mActivity, delayInt, id, title, body);
        sdkCallbackJson(unit, 0, null);
    }

    /**
     * Cancels the alarm registered under id and answers 0, or answers -1 for a null id.
     */
    @JavascriptInterface
    public void removeNotification(String unit, String id) {
        if (id == null) {
            sdkCallbackJson(unit, -1, null);
            return;
        }
        AlarmTimer.cancelAlarmTimer(mActivity, id);
        sdkCallbackJson(unit, 0, null);
    }

    /**
     * The positive slot carries the give_marking_no label and leads to feedback. The negative slot
     * carries give_marking_yes and opens this app's store page.
     */
    @JavascriptInterface
    public void giveMarking() {
        SelfDialog selfDialog = new SelfDialog(mActivity);
        selfDialog.setTitle(mActivity.getString(R.string.give_marking_title));
        selfDialog.setMessage(mActivity.getString(R.string.give_marking_msg));
        selfDialog.setYesOnclickListener(mActivity.getString(R.string.give_marking_no), () -> {
            feedback();
            selfDialog.dismiss();
        });
        selfDialog.setNoOnclickListener(mActivity.getString(R.string.give_marking_yes), () -> {
            openMarket(PACKAGE_NAME);
            selfDialog.dismiss();
        });
        if (!mActivity.isFinishing()) selfDialog.show();
    }

    /**
     * MAIL_TAG in the message becomes the resource address. The send button is labelled "gone"
     * when the address is empty or lacks "@". The other button copies the address to the
     * clipboard.
     */
    @JavascriptInterface
    public void feedback() {
        SelfDialog selfDialog = new SelfDialog(mActivity);
        selfDialog.setTitle(mActivity.getString(R.string.give_marking_feed_title));
        String addr = mActivity.getString(R.string.give_marking_feed_email);
        String msg = mActivity.getString(R.string.give_marking_feed_msg);
        if (msg.contains(MAIL_TAG)) msg = msg.replace(MAIL_TAG, addr);
        selfDialog.setMessage(msg);
        String okBtn = mActivity.getString(R.string.give_marking_feed_ok);
        selfDialog.setYesOnclickListener(TextUtils.isEmpty(addr) || !addr.contains("@") ? "gone" : okBtn, () -> {
            if (!TextUtils.isEmpty(addr)) {
                sendMailTo(addr,"Feedback: ");
            }
            selfDialog.dismiss();
        });
        selfDialog.setNoOnclickListener(mActivity.getString(R.string.give_marking_feed_no), () -> {
            if (!TextUtils.isEmpty(addr)) clipboardText(addr);
            selfDialog.dismiss();
        });
        if (!mActivity.isFinishing()) selfDialog.show();
    }

    /**
     * Same pattern as feedback, using the support strings with the button order flipped. Send is
     * offered even for an address without "@".
     */
    @JavascriptInterface
    public void support() {
        SelfDialog selfDialog = new SelfDialog(mActivity);
        selfDialog.setFlipButton(true);
        selfDialog.setTitle(mActivity.getString(R.string.support_title));
        String addr = mActivity.getString(R.string.support_email);
        String msg = mActivity.getString(R.string.support_msg);
        if (msg.contains(MAIL_TAG)) msg = msg.replace(MAIL_TAG, addr);
        selfDialog.setMessage(msg);
        selfDialog.setYesOnclickListener(mActivity.getString(R.string.support_button_yes), () -> {
            if (!TextUtils.isEmpty(addr)) {
                sendMailTo(addr,"Support: ");
            }
            selfDialog.dismiss();
        });
        selfDialog.setNoOnclickListener(mActivity.getString(R.string.support_button_no), () -> {
            if (!TextUtils.isEmpty(addr)) clipboardText(addr);
            selfDialog.dismiss();
        });
        if (!mActivity.isFinishing()) selfDialog.show();
    }

    /**
     * Remembers uid for acceptPolicy and asks the server whether to show the policy. Code 0 with
     * is_show above 0 shows the dialog and arms acceptance. Any other reply, including a parse
     * failure, starts a crossing video after 10 s. A failed request does neither.
     */
    public void unionPolicy(String uid){
        if(TextUtils.isEmpty(uid)) return;
        policyUid = uid;
        SaveData.policy(uid,LOGIN_TYPE,"",(b,d)->{
            if(b){
                int code = 1;
                int is_show = 0;
                try {
                    JSONObject r = new JSONObject(d);
                    code = r.getInt("code");
                    JSONObject r2 = r.getJSONObject("data");
                    is_show = r2.getInt("is_show");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if(code==0 && is_show>0){
                    mActivity.runOnUiThread(()->{
                        acceptPolicyCall = true;
                        policy();
                        logEvent("tos_popup_shown",null,null);
                    });
                }else{
                    new Handler(Looper.getMainLooper()).postDelayed(()->{
                        crossingVideo();
                    },10000);
                }
            }
        });
    }

    /**
     * Needs both a known uid and an armed prompt. Clearing the flag first means repeat taps send
     * no more acceptances.
     */
    protected void acceptPolicy(){
        if(TextUtils.isEmpty(policyUid) || !acceptPolicyCall) return;
        acceptPolicyCall = false;
        SaveData.policy(policyUid,LOGIN_TYPE,"yes",null);
        logEvent("tos_popup_accepted",null,null);
    }

    /**
     * The message resource is rendered as HTML, with the legacy mode flag on API 24 and above.
     * Accepting notifies the server, and refusing quits the app.
     */
    @JavascriptInterface
    public void policy(){
        SelfDialog selfDialog = new SelfDialog(mActivity);
        selfDialog.setTitle(mActivity.getString(R.string.policy_title));
        String msg = mActivity.getString(R.string.policy_message);
        selfDialog.setMessage(Build.VERSION.SDK_INT >= 24 ? Html.fromHtml(msg, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(msg));
        selfDialog.setYesOnclickListener(mActivity.getString(R.string.policy_button_yes), () -> {
            acceptPolicy();
            selfDialog.dismiss();
        });
        selfDialog.setNoOnclickListener(mActivity.getString(R.string.policy_button_no), () -> {
            quit();
            selfDialog.dismiss();
        });
        if (!mActivity.isFinishing()) selfDialog.show();
    }

    /**
     * Local-only storage with no dirty tracking. These keys never reach the cloud save.
     */
    @JavascriptInterface
    public void setItem(String key, String obj) {
        mACache.put(key, obj);
    }

    @JavascriptInterface
    public String getItem(String key) {
        return mACache.getAsString(key);
    }

    @JavascriptInterface
    public void removeItem(String key) {
        mACache.remove(key);
    }

    /**
     * Creates a new Facebook manager on each call. After login it fetches friends and answers
     * {"fb_id":id,"list":friends}. No user or no id answers -1.
     */
    @JavascriptInterface
    public void getConnectedPlayers(String unit){
        mFacebookLoginManager = new FacebookLoginManager(mActivity, (b,msg) -> {
            if(b==null){
                sdkCallbackJson(unit, -1, null);
                return;
            }
            String fb_id = b.get("id");
            if(fb_id==null){
                sdkCallbackJson(unit, -1, null);
                return;
            }
            mFacebookLoginManager.friends(fb_id,(array)->{
                JSONObject json = new JSONObject();
                try {
                    json.put("fb_id",fb_id);
                    json.put("list",array);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                sdkCallbackJson(unit, 0, json);
            });
        });
    }

    /**
     * Stores the save identity, but the flag is set only when both ids are non-empty. The full
     * server load runs either way.
     */
    @JavascriptInterface
    public void initData(String appId,String uId) {
        setDataAppId = appId;
        setDataUId = uId;
        if(setDataAppId!=null && setDataAppId.length()>0 && setDataUId!=null && setDataUId.length()>0){
            isInitDataParams = true;
        }
        loadDataToCacheWithHttp();
    }

    /**
     * Requires initData and a JSON object, otherwise -3 or -4. Every value is stored as a string
     * and marked dirty, and the reply echoes what was stored. For example, {"coins":5} stores "5"
     * and answers {"coins":"5"} as a string.
     */
    @JavascriptInterface
    public void setData(String unit,String json) {
        if(!isInitDataParams){
            sdkCallbackJson(unit, -3, null);
            return;
        }
        JSONObject dataJson = null;
        try {
            dataJson = new JSONObject(json);
        }catch (Exception e){
            e.printStackTrace();
        }
        if(dataJson==null){
            sdkCallbackJson(unit, -4, null);
            return;
        }
        Iterator<String> keys = dataJson.keys();
        JSONObject outJson = new JSONObject();
        while (keys.hasNext()){
            String k = keys.next();
            String v = null;
            try {
                v = dataJson.getString(k);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if(v!=null){
                mDataCache.put(k,v);
                dataKeyList.add(k);
                try {
                    outJson.put(k,v);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        sdkCallbackJson(unit, 0, outJson.toString());
    }

    /**
     * Clears stopBackgroundJob so a loop halted by code 99 can restart. The first run comes after
     * 1 s, then each run reschedules itself after jobTime seconds.
     */
    private void runBackgroundJob(){
        stopBackgroundJob = false;
        runHandler = new Handler(Looper.getMainLooper());
        Runnable runnable = new Runnable() {
            @Override
            public void run () {
                if(!stopBackgroundJob) {
                    backgroundSaveData();
                    runHandler.postDelayed(this, jobTime * 1000);
                }
            }
        };
        runHandler.postDelayed(runnable, 1000);
    }

    /**
     * Returns the stored counter plus one, and stores the new value only when the old one is above
     * 0. For example, "4" returns and stores "5". "0" returns "1" but keeps "0", and no stored
     * value returns "-1".
     */
    private String getDataVerCode(){
        String vc = mDataCache.getAsString(verCodeKey);
        if(vc!=null && !vc.equals("")){
            int vcInt = Integer.parseInt(vc);
            vc = String.valueOf(vcInt+1);
            if(vcInt>0) setDataVerCode(vc);
        }else {
            vc = "-1";
        }
        return vc;
    }

    private void setDataVerCode(String vc){
        if(vc!=null) mDataCache.put(verCodeKey,vc);
    }

    /**
     * With nothing dirty it only lengthens the next wait. Otherwise it resets the wait to 10 s and
     * sends every dirty key's current cached value. Keys stay dirty until a save reply lists them.
     */
    private void backgroundSaveData(){
        if(dataKeyList.size()==0){
            jobTime++;
            return;
        }
        jobTime = 10;
        Iterator<String> keys = dataKeyList.iterator();
        JSONObject marshall = new JSONObject();
        while (keys.hasNext()){
            String k = keys.next();
            String v = mDataCache.getAsString(k);
            // A dirty key whose cached value has disappeared is skipped, but it stays in
            // dataKeyList.
            if(v!=null){
                try {
                    marshall.put(k,v);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if(marshall.length()>0){
            _saveData(marshall);
        }
    }

    /**
     * Shown after a code-99 save reply. "Yes" clears the local data cache, reloads the page and
     * restarts the job. "No" sets forceSetData so the next save goes out with the force flag, then
     * restarts the job.
     */
    private void coverConfirm(){
        SelfDialog selfDialog = new SelfDialog(mActivity);
        selfDialog.setTitle(mActivity.getString(R.string.cover_title));
        selfDialog.setMessage(mActivity.getString(R.string.cover_body));
        selfDialog.setYesOnclickListener("Yes", () -> {
            mDataCache.clear();
            if(mWebViewManager!=null)mWebViewManager.reload();
            runBackgroundJob();
            selfDialog.dismiss();
        });
        selfDialog.setNoOnclickListener( "No", () -> {
            forceSetData = "yes";
            runBackgroundJob();
            selfDialog.dismiss();
        });
        if (!mActivity.isFinishing()) selfDialog.show();
    }

    /**
     * Shown when the initial full load fails. "Quit" clears the data cache before quitting, and
     * the "gone"-labelled button only dismisses.
     */
    private void restartConfirm(){
        SelfDialog selfDialog = new SelfDialog(mActivity);
        selfDialog.setTitle("Load Data Fail");
        selfDialog.setMessage("load data fail, please check your network.");
        selfDialog.setYesOnclickListener("Quit", () -> {
            mDataCache.clear();
            quit();
            selfDialog.dismiss();
        });
        selfDialog.setNoOnclickListener( "gone", selfDialog::dismiss);
        if (!mActivity.isFinishing()) selfDialog.show();
    }

    /**
     * Code 99 stops the job, stores the server's ver_code and asks the user which copy to keep.
     * Code 98 only stores ver_code, so the keys stay dirty for the next run. Any other code
     * removes the keys the server lists. A failed request changes nothing, so the same keys are
     * retried.
     */
    private void _saveData(JSONObject marshall){
        Play68Request.setData(setDataAppId,setDataUId,getDataVerCode(),marshall.toString(),forceSetData, (b, d) -> {
            if(b){
                JSONObject data = null;
                try {
                    data = new JSONObject(d);
                }catch (Exception e){
                    e.printStackTrace();
                }
                if(data!=null){
                    Util.log(data.toString());
                    // A parse failure leaves code at 0 and keys null, so nothing is marked saved.
                    int code = 0;
                    JSONObject data2 = null;
                    String verCode = null;
                    JSONArray keys = null;
                    try {
                        code = data.getInt("code");
                        data2 = data.getJSONObject("data");
                        verCode = data2.getString("ver_code");
                        keys = data2.getJSONArray("keys");
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    if(code==99){
                        stopBackgroundJob = true;
                        if(verCode!=null)setDataVerCode(verCode);
                        mActivity.runOnUiThread(()->coverConfirm());
                    }else if(code ==98){
                        if(data2!=null && verCode!=null) setDataVerCode(verCode);
                    }else {
                        if (keys != null) {
                            for (int index = 0; index < keys.length(); index++) {
                                String key = null;
                                try {
                                    key = keys.getString(index);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (key != null) {
                                    dataKeyList.remove(key);
                                }
                            }
                            // The force flag is cleared only when the reply listed keys, so one
                            // forced save is sent at most once successfully.
                            if(forceSetData.equals("yes")){
                                forceSetData = "no";
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Takes a JSON array of keys and answers cached ones locally. Only the misses go to the
     * server. For example, ["a","b"] with only "a" cached asks the server for ["b"]. When all keys
     * are cached, the reply is immediate.
     */
    @JavascriptInterface
    public void getData(String unit,String json) {
        if(!isInitDataParams){
            sdkCallbackJson(unit, -3, null);
            return;
        }
        JSONArray keysJson = null;
        try {
            keysJson = new JSONArray(json);
        }catch (Exception e){
            e.printStackTrace();
        }
        if(keysJson==null){
            sdkCallbackJson(unit, -4, null);
            return;
        }
        JSONObject datas = new JSONObject();
        JSONArray keys = new JSONArray();
        for (int index = 0; index < keysJson.length(); index++){
            String key = null;
            try {
                key = keysJson.getString(index);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if(key!=null){
                String v = mDataCache.getAsString(key);
                if(v != null){
                    try {
                        datas.put(key,v);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else {
                    keys.put(key);
                }
            }
        }
        if(keys.length()==0){
            sdkCallbackJson(unit, 0, datas.toString());
            return;
        }
        getDataWithHttp(unit,keys,datas);
    }

    /**
     * Network or parse failure answers -2. A non-zero server code is passed through with its data
     * string. Server values are merged into the local hits and written to the cache. Data that is
     * not a JSON object yields just the local hits.
     */
    private void getDataWithHttp(String unit,JSONArray keys,JSONObject datas){
        Play68Request.getData(setDataAppId,setDataUId, keys.toString(), (b, d) -> {
            if(!b){
                sdkCallbackJson(unit, -2, null);
                return;
            }
            int code = 0;
            String data = null;
            try {
                JSONObject res = new JSONObject(d);
                code = res.getInt("code");
                data = res.getString("data");
            }catch (Exception e){
                sdkCallbackJson(unit, -2, null);
                e.printStackTrace();
                return;
            }
            if(code!=0){
                sdkCallbackJson(unit, code, data);
                return;
            }
            JSONObject dataJson = null;
            try {
                Object json = new JSONTokener(data).nextValue();
                if(json instanceof JSONObject) dataJson = (JSONObject) json;
            }catch (Exception e){
                e.printStackTrace();
            }
            if(dataJson!=null){
                Iterator<String> keys2 = dataJson.keys();
                while (keys2.hasNext()){
                    String k = keys2.next();
                    String v = null;
                    try {
                        v = dataJson.getString(k);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if(v!=null){
                        try {
                            datas.put(k,v);
                            mDataCache.put(k,v);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            sdkCallbackJson(unit, 0, datas.toString());
        });
    }

    /**
     * Requests every key. A failed request opens the quit dialog. Server values are cached only
     * where no local value exists, so unsent local edits are not overwritten.
     */
    private void loadDataToCacheWithHttp(){
        Play68Request.getData(setDataAppId,setDataUId, "all", (b, d) -> {
            if(!b){
                mActivity.runOnUiThread(()-> restartConfirm());
                return;
            }
            int code = 0;
            String data = null;
            try {
                JSONObject res = new JSONObject(d);
                code = res.getInt("code");
                data = res.getString("data");
            }catch (Exception e){
                e.printStackTrace();
            }
            // A non-zero code leaves the cache untouched and shows nothing to the user.
            if(code!=0){
               return;
            }
            JSONObject dataJson = null;
            try {
                Object json = new JSONTokener(data).nextValue();
                if(json instanceof JSONObject) dataJson = (JSONObject) json;
            }catch (Exception e){
                e.printStackTrace();
            }
            if(dataJson!=null){
                Iterator<String> keys2 = dataJson.keys();
                while (keys2.hasNext()){
                    String k = keys2.next();
                    String v = null;
                    try {
                        v = dataJson.getString(k);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        if(v!=null){
                            if(mDataCache.getAsString(k)==null)mDataCache.put(k,v);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Opens the home page from the home_page resource and answers 0.
     */
    @JavascriptInterface
    public void openHomePage(String unit){
        String url = mActivity.getString(R.string.home_page);
        mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        sdkCallbackJson(unit, 0, null);
    }

    /**
     * If no app handles the group link, starting it throws. openHomePage is then used and sends
     * the reply instead.
     */
    @JavascriptInterface
    public void joinQQGroup(String unit){

        Intent intent = new Intent();
        intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + mActivity.getString(R.string.qq_key)));
            try {
            mActivity.startActivity(intent);
            sdkCallbackJson(unit, 0, null);
        } catch (Exception e) {
            openHomePage(unit);
        }
    }

    @JavascriptInterface
    public void clipboardText(String data) {
        clipboardText(mActivity,data);
    }

    /**
     * Empty text is only logged. When the clipboard service is missing, the success toast is still
     * shown although nothing was copied.
     */
    static public void clipboardText(Activity activity, String data) {
        if (TextUtils.isEmpty(data)) {
            Util.log("clipboardText text empty");
            return;
        }
        ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboardManager != null) {
            ClipData clipData = ClipData.newPlainText("text", data);
            clipboardManager.setPrimaryClip(clipData);
            Util.toast(activity, data + "\n" + activity.getString(R.string.copy_success));
        } else {
            Util.toast(activity, activity.getString(R.string.copy_success));
        }
    }

    @JavascriptInterface
    public void sendMailTo(String addr,String message){
        sendMailTo(mActivity,addr,message);
    }

    /**
     * Uses a mailto SENDTO intent, so only mail apps match. The subject defaults to the package
     * name plus " Feedback!". With no mail app, a toast is shown.
     */
    static public void sendMailTo(Activity activity, String addr,String message){
        if(TextUtils.isEmpty(addr)){
            Util.toast(activity,activity.getString(R.string.mail_empty));
            return;
        }
        String msg = TextUtils.isEmpty(message)?PACKAGE_NAME+" Feedback!":message;
        Intent data = new Intent(Intent.ACTION_SENDTO);
        data.setData(Uri.parse("mailto:"+addr));
        data.putExtra(Intent.EXTRA_EMAIL, addr);
        data.putExtra(Intent.EXTRA_SUBJECT, msg);
        if(data.resolveActivity(activity.getPackageManager()) != null){
            activity.startActivity(data);
        }else{
            Util.toast(activity,activity.getString(R.string.mail_error));
        }
    }

    //remoteConfig
    @JavascriptInterface
    public void remoteConfig(String unit){
        // Copies every config entry into a JSON object and always answers 0, with {} for a null
        // map. It answers -1 only when no config object exists.
        if(mRemoteConfig != null){
            mRemoteConfig.getConfig((d)->{
                JSONObject data = new JSONObject();
                if(d!=null){
                    try {
                        for (Map.Entry<String, String> entry : d.entrySet()) {
                            data.put(entry.getKey(),entry.getValue());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                sdkCallbackJson(unit,0,data);
            });
        }else{
            sdkCallbackJson(unit, -1, null);
        }
    }

    //video crossing
    @JavascriptInterface
    public void crossingVideo(){
        // Creates the player once with listeners that log shows and clicks. Clicks open the URL
        // after putting this package name into its placeholder, or else open the store page for
        // the package. Nothing happens while a video is showing, inside the interval, or when the
        // list is empty.
        if(mCrossingVideo==null) {
            mCrossingVideo = new CrossingVideo(mActivity) {
                @Override
                public void onShowListener(int result) {
                    if(result==1){
                        logEvent(mActivity.getString(R.string.crossing_event_show));
                    }
                }

                @Override
                public void onClickListener(String pkg, String url) {
                    if (!TextUtils.isEmpty(url)) {
                        String mark = mActivity.getString(R.string.package_name_mark);
                        if(url.contains(mark)) url = url.replace(mark, PACKAGE_NAME);
                        openUrl(url);
                    }else if(!TextUtils.isEmpty(pkg)){
                        openMarket(pkg);
                    }
                    logEvent(mActivity.getString(R.string.crossing_event_click));
                }
            };
        }
        if(mCrossingVideo.isShow()){
            Util.log("Crossing video is showing");
            return;
        }
        Play68Request.crossing(mActivity,getFullLocale(), (b,d)->{
            if(b){
               List<CrossingData> crossingData = CrossingData.parseApiData(d,PACKAGE_NAME);
               // The interval is checked only after the fetch, so a request is made even when the
               // video then stays hidden.
               if(mCrossingVideo.inInterval(CrossingData.INTERVAL)){
                   Util.log("Crossing video in interval");
                   return;
               }
               if(crossingData.size()>0 && !mCrossingVideo.isShow()){
                   mCrossingVideo.loopShow(crossingData.toArray(new CrossingData[]{}));
               }
            }
        });
    }

    @JavascriptInterface
    public void vibrate(String data){
        // data is a duration in milliseconds. An empty string or "0" uses 150 ms.
        int time = TextUtils.isEmpty(data)?0:Integer.parseInt(data);
        if(time==0) time = 150;
        Vibrator vibrator = (Vibrator)mActivity.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(time);
    }

    /**
     * Fixed insets. The page always sees 0 for both safe areas.
     */
    @JavascriptInterface
    public String getSafeTop(){
        return "0";
    }

    @JavascriptInterface
    public String getSafeBottom(){
        return "0";
    }

    /**
     * A missing user is sent as an empty map. On success the reply shrinks to
     * {"step":rewardStatus} and appInfo is kept for emailPage. On failure the error object is
     * passed on, still with code 0.
     */
    @JavascriptInterface
    public void emailBind(String unit){
        Map<String, String> userMap = mUserInfo;
        if(userMap==null) userMap=GooglePlayLoginManager.userMap("","","",null);
        EmailApi.userLogin(mActivity, userMap,(b,d)->{
            if(b){
                JSONObject appInfo = d.optJSONObject("appInfo");
                int step = 0;
                if(appInfo!=null){
                    mailInfo = appInfo;
                    step = appInfo.optInt("rewardStatus",0);
                }
                d = Json.one("step",step);
            }else{
                Util.log(d.toString());
            }
            sdkCallbackJson(unit,0,d);
        });
    }

    /**
     * Needs a prior successful emailBind, otherwise it answers -1 with a message. In landscape it
     * marks mailInfo before passing it as a JSON extra to EmailActivity.
     */
    @JavascriptInterface
    public void emailPage(String unit){
        if(mailInfo==null){
            JSONObject error = Json.messageJson("mail info is null, call email bind first.");
            Util.log(error.toString());
            sdkCallbackJson(unit,-1,error);
            return;
        }
        if(Util.isLandscape(mActivity)){
            try {
                mailInfo.put("orientation_landscape","yes");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Intent intent = new Intent(mActivity,EmailActivity.class);
        intent.putExtra(MAIL_INFO_TAG,mailInfo.toString());
        mActivity.startActivity(intent);
        mActivity.overridePendingTransition(R.anim.slide_up_right,0);
        sdkCallbackJson(unit,0,null);
    }

    /**
     * Success answers 0 with no data. Failure answers -1 with the error object.
     */
    @JavascriptInterface
    public void emailFinished(String unit){
        EmailApi.emailFinished(mActivity, (b,d)->{
            int code = 0;
            if(!b){
                code = -1;
                Util.log(d.toString());
            }
            sdkCallbackJson(unit,code,b?null:d);
        });
    }

    /**
     * Gets the user map after login, or null for a guest chosen without a cached user. Setting it
     * suppresses the JS login reply.
     */
    public interface CustomLoginHandler {
        void onFinish(Map<String, String> userMap);
    }

    /**
     * Receives every event after the built-in analytics, with the same name, value and param.
     */
    public interface CustomLogEventHandler{
        void logEvent(String name, String value, String param);
    }

    /**
     * Implemented by the host to run the script in the page. jsCallback skips the call while none
     * is set.
     */
    public interface JavascriptJavaBridge {
        void evalString(String script);
    }
}
