// Stand-in for the Facebook SDK's app events (com.facebook.appevents): only the members this project calls.
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

public class AppEventsLogger {
    /** Every event logged, in order: name and parameters (a purchase adds "amount" and "currency"). */
    public static final List<Pair<String, Bundle>> events = new ArrayList<>();

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public static void activateApp(Application application) {
        events.add(new Pair<>("activate_app", new Bundle()));
    }

    public void logEvent(String eventName, Bundle parameters) {
        events.add(new Pair<>(eventName, parameters == null ? new Bundle() : new Bundle(parameters)));
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
        Bundle b = parameters == null ? new Bundle() : new Bundle(parameters);
        b.putString("amount", purchaseAmount.toPlainString());
        b.putString("currency", currency.getCurrencyCode());
        events.add(new Pair<>("purchase", b));
    }
}
