/*
 * Sends events and purchases to whichever of Firebase, Facebook and AppsFlyer have been started.
 * Each backend stays null until its init method runs, and logEvent and logPurchase skip null ones,
 * so anything logged before an init reaches only the backends already started. onResume should be
 * called from the activity's resume so Facebook records app activation. The AppsFlyer OneLink flag
 * can be switched off without stopping AppsFlyer.
 */
package com.seldalia.play68appsdk.manager;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.seldalia.play68appsdk.lib.Util;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends events and purchases to every analytics that was started (Firebase, Facebook, AppsFlyer).
 */
public class AnalyticsManager {

    private final Activity mActivity;
    private FirebaseAnalytics mFirebaseAnalytics;
    private AppEventsLogger mAppEventsLogger;
    private AppsFlyerLib mAppsFlyerLib;
    private String mAppsFlyerPk;
    /**
     * True only after initAppsFlyer was given a non-empty OneLink id, until
     * disableAppsFlyerOneLink is called.
     */
    private boolean mOneLink = false;

    public AnalyticsManager(Activity activity) {
        mActivity = activity;
    }

    public void initFireBaseAnalytics() {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mActivity);
    }

    public void initFacebookAnalytics() {
        mAppEventsLogger = AppEventsLogger.newLogger(mActivity);
    }

    // pk is the app's Play public key, used by AppsFlyer to validate purchases.
    public void initAppsFlyer(String devKey, String pk, String oneLinkId) {
        // Kept for validateAndLogInAppPurchase in logPurchase.
        mAppsFlyerPk = pk;
        mAppsFlyerLib = AppsFlyerLib.getInstance();
        mAppsFlyerLib.init(devKey, null, mActivity.getApplicationContext());
        if (!TextUtils.isEmpty(oneLinkId)) {
            mAppsFlyerLib.setAppInviteOneLink(oneLinkId);
            mOneLink = true;
        }
        mAppsFlyerLib.start(mActivity);
    }

    public void onResume() {
        // Does nothing until initFacebookAnalytics has run.
        if (mAppEventsLogger != null) AppEventsLogger.activateApp(mActivity.getApplication());
    }

    public void logEvent(String name, String value, String param) {
        if (mFirebaseAnalytics != null) mFirebaseAnalytics.logEvent(name, bundle(value, param));
        if (mAppEventsLogger != null) mAppEventsLogger.logEvent(name, bundle(value, param));
        if (mAppsFlyerLib != null) {
            Map<String, Object> values = new HashMap<>();
            // Null value or param is left out of the map rather than sent as null.
            if (value != null) values.put("value", value);
            if (param != null) values.put("param", param);
            mAppsFlyerLib.logEvent(mActivity, name, values);
        }
    }

    public void logPurchase(String currency, int priceInCents, String title, String sku, String originalJson, String signature) {
        Util.log("logPurchase " + sku + " " + priceInCents + " " + currency);
        // Scale 2 turns cents into currency units: 199 becomes 1.99, and 5 becomes 0.05.
        BigDecimal amount = BigDecimal.valueOf(priceInCents, 2);
        if (mFirebaseAnalytics != null) {
            Bundle bundle = item(title, sku);
            bundle.putString("currency", currency);
            bundle.putDouble("value", amount.doubleValue());
            mFirebaseAnalytics.logEvent("purchase", bundle);
        }
        if (mAppEventsLogger != null)
            mAppEventsLogger.logPurchase(amount, Currency.getInstance(currency), item(title, sku));
        if (mAppsFlyerLib != null)
            mAppsFlyerLib.validateAndLogInAppPurchase(mActivity, mAppsFlyerPk, signature, originalJson, amount.toPlainString(), currency);
    }

    public boolean appsFlyerOneLink() {
        // False when AppsFlyer was never started, even if a OneLink id was set.
        return mAppsFlyerLib != null && mOneLink;
    }

    public void disableAppsFlyerOneLink() {
        // Only the flag changes; AppsFlyer keeps running with its invite OneLink.
        mOneLink = false;
    }

    private Bundle bundle(String value, String param) {
        Bundle bundle = new Bundle();
        if (value != null) bundle.putString("value", value);
        if (param != null) bundle.putString("param", param);
        return bundle;
    }

    private Bundle item(String title, String sku) {
        Bundle bundle = new Bundle();
        bundle.putString("item_name", title);
        bundle.putString("item_id", sku);
        return bundle;
    }
}
