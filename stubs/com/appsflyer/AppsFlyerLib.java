// Stand-in for the AppsFlyer SDK (com.appsflyer): only the members this project calls.
package com.appsflyer;

import android.content.Context;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppsFlyerLib {
    private static AppsFlyerLib instance;
    /** Every event logged after start, in order: name and values. */
    public static final List<Pair<String, Map<String, Object>>> events = new ArrayList<>();
    private String devKey;
    private String oneLinkId;
    private boolean started;

    public static AppsFlyerLib getInstance() {
        if (instance == null) instance = new AppsFlyerLib();
        return instance;
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        this.devKey = devKey;
        return this;
    }

    public void setAppInviteOneLink(String oneLinkId) {
        this.oneLinkId = oneLinkId;
    }

    public String getAppInviteOneLink() {
        return oneLinkId;
    }

    /** Starts only after init with a dev key; events before that are dropped. */
    public void start(Context context) {
        started = devKey != null && !devKey.isEmpty();
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        if (!started) return;
        events.add(new Pair<>(eventName, eventValues == null ? new HashMap<>() : new HashMap<>(eventValues)));
    }

    /** Logs a "purchase" event with price and currency; the purchase is not checked. */
    public void validateAndLogInAppPurchase(Context context, String publicKey, String signature,
                                            String purchaseData, String price, String currency) {
        Map<String, Object> values = new HashMap<>();
        values.put("price", price);
        values.put("currency", currency);
        logEvent(context, "purchase", values);
    }
}
