/*
 * Robolectric tests of the SDK's billing calls against the test BillingClient, whose catalog and
 * next purchase outcome the tests set. Each answer is read from the page by unit id as a code and
 * a data JSON. ready starts the host, checks onReady's answer and clears the three analytics
 * recorders, so a test sees only the events its own calls log. buy adds an in-app product, makes
 * its purchase complete and returns the single purchase answered.
 */
package com.seldalia.play68appsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.seldalia.play68appsdk.manager.BillingManager;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class BillingTest extends HostTest {

    /**
     * Adds a product to the test client's catalog. Every product costs 1.99 USD (1990000 micros),
     * and its title and description are made from the id.
     */
    private static void product(String id, String type) throws JSONException {
        BillingClient.addProduct(new JSONObject().put("productId", id).put("type", type).put("title", "T" + id)
                .put("description", "D" + id).put("iconUrl", "u").put("price", "$1.99")
                .put("price_amount_micros", 1990000).put("price_currency_code", "USD").toString());
    }

    /**
     * onReady connects billing; code 0 means the client was set up.
     */
    private void ready() throws JSONException {
        startHost();
        host.sdk.onReady("r");
        assertEquals(0, answer("r").getInt("code"));
        FirebaseAnalytics.events.clear();
        AppEventsLogger.events.clear();
        AppsFlyerLib.events.clear();
    }

    private JSONObject buy(String id) throws JSONException {
        product(id, "inapp");
        // Without this the flow answers the store's cancel code, as the unpaid test shows.
        BillingClient.completeNextPurchase(id);
        // The payload is pay- plus the id, so tests can match it back.
        host.sdk.purchaseAsync(id, "pay-" + id, "p");
        JSONObject a = answer("p");
        assertEquals(0, a.getInt("code"));
        return a.getJSONArray("data").getJSONObject(0);
    }

    private JSONArray list(String unit) throws JSONException {
        JSONObject a = answer(unit);
        assertEquals(0, a.getInt("code"));
        return a.getJSONArray("data");
    }

    private static boolean has(JSONArray l, String key, String value) throws JSONException {
        // True on the first exact string match; an empty list gives false.
        for (int i = 0; i < l.length(); i++) if (l.getJSONObject(i).getString(key).equals(value)) return true;
        return false;
    }

    @Test
    public void onReadyConnectsThenAnswersAtOnce() throws Exception {
        ready();
        // A second onReady, with the client already connected, answers 0 too.
        host.sdk.onReady("r2");
        assertEquals(0, answer("r2").getInt("code"));
    }

    @Test
    public void catalogListsKnownProductsOfItsTypeOnlyAfterOnReady() throws Exception {
        startHost();
        host.sdk.getCatalogAsync("cat1", "c");
        // Before onReady the catalog answers -1.
        assertEquals(-1, answer("c").getInt("code"));
        ready();
        product("cat1", "inapp");
        product("catS", "subs");
        // catX is unknown and catS is a subscription, so the in-app catalog lists only cat1.
        host.sdk.getCatalogAsync("cat1,catX,catS", "c");
        JSONArray l = list("c");
        assertEquals(1, l.length());
        JSONObject p = l.getJSONObject(0);
        assertEquals("cat1 Tcat1 Dcat1 u $1.99 USD", p.getString("productID") + " " + p.getString("title") + " "
                + p.getString("description") + " " + p.getString("imageURI") + " " + p.getString("price") + " "
                + p.getString("priceCurrencyCode"));
        // The subscription catalog, given the same mix, lists only catS.
        host.sdk.getCatalogSubsAsync("cat1,catS", "c");
        l = list("c");
        assertEquals(1, l.length());
        assertEquals("catS", l.getJSONObject(0).getString("productID"));
    }

    @Test
    public void purchaseOfUnknownProductAnswersMinus3() throws Exception {
        ready();
        host.sdk.purchaseAsync("nope", "x", "p");
        // A product the catalog does not know answers -3.
        assertEquals(-3, answer("p").getInt("code"));
    }

    @Test
    public void unpaidPurchaseAnswersTheStoreCodeAndNothingIsLogged() throws Exception {
        ready();
        product("unpaid", "subs");
        host.sdk.purchaseSubsAsync("unpaid", "x", "p");
        JSONObject a = answer("p");
        // Without completeNextPurchase the store answers USER_CANCELED. That code is passed on
        // with an empty data list, and no purchase event is logged anywhere.
        assertEquals(BillingClient.BillingResponseCode.USER_CANCELED, a.getInt("code"));
        assertEquals(0, a.getJSONArray("data").length());
        assertTrue(FirebaseAnalytics.events.isEmpty() && AppEventsLogger.events.isEmpty() && AppsFlyerLib.events.isEmpty());
    }

    @Test
    public void completedPurchaseAnswersItAndLogsItsPrice() throws Exception {
        ready();
        JSONObject p = buy("gem");
        assertEquals("gem", p.getString("productID"));
        assertEquals("pay-gem", p.getString("developerPayload"));
        assertFalse(p.getBoolean("isConsumed"));
        // signedRequest is the signature, the --GP-- separator, then the store's original purchase
        // JSON in base64 without line wraps.
        String[] signed = p.getString("signedRequest").split("--GP--");
        assertFalse(signed[0].isEmpty());
        JSONObject original = new JSONObject(new String(Base64.decode(signed[1], Base64.NO_WRAP)));
        assertEquals(original.getString("orderId"), p.getString("paymentID"));
        assertEquals(original.getString("purchaseToken"), p.getString("purchaseToken"));
        // The answer gives purchaseTime in seconds and the store in milliseconds, so 5123 would
        // become 5.
        assertEquals(original.getLong("purchaseTime") / 1000, p.getLong("purchaseTime"));

        assertEquals("purchase", FirebaseAnalytics.events.get(0).first);
        // The 1.99 price is logged as a double to Firebase and as strings to the other two
        // recorders.
        assertEquals(1.99, FirebaseAnalytics.events.get(0).second.getDouble("value"), 0);
        assertEquals("1.99", AppEventsLogger.events.get(0).second.getString("amount"));
        assertEquals("1.99", AppsFlyerLib.events.get(0).second.get("price"));
    }

    @Test
    public void ownedAndHistoryListTheBoughtAndConsumeEndsOwnership() throws Exception {
        ready();
        JSONObject p = buy("coin");
        host.sdk.getPurchasesAsync("o");
        assertTrue(has(list("o"), "paymentID", p.getString("paymentID")));

        host.sdk.consumePurchaseAsync(p.getString("paymentID"), "c");
        JSONObject a = answer("c");
        assertEquals(0, a.getInt("code"));
        // A consume answers the consumed purchase's token as data. The purchase then leaves the
        // owned list but stays in the history.
        assertEquals(p.getString("purchaseToken"), a.getString("data"));
        host.sdk.getPurchasesAsync("o");
        assertFalse(has(list("o"), "paymentID", p.getString("paymentID")));

        host.sdk.getPurchasesHistoryAsync("h");
        assertTrue(has(list("h"), "purchaseToken", p.getString("purchaseToken")));
    }

    @Test
    public void consumeOfUnownedPaymentAnswersItemNotOwned() throws Exception {
        ready();
        host.sdk.consumePurchaseAsync("GPA.none", "c");
        // Matches the not-owned fallback of BillingManager.handlePurchase.
        assertEquals(BillingClient.BillingResponseCode.ITEM_NOT_OWNED, answer("c").getInt("code"));
    }

    @Test
    public void hostDestroyEndsTheBillingConnection() throws Exception {
        ActivityController<ExampleHostActivity> c = Robolectric.buildActivity(ExampleHostActivity.class).setup();
        c.get().sdk.onReady("r");
        idle();
        // Reflection reaches the SDK's private billing manager to check the client's connection
        // directly.
        Field f = Play68SdkManager.class.getDeclaredField("mBillingManager");
        f.setAccessible(true);
        BillingManager m = (BillingManager) f.get(c.get().sdk);
        assertTrue(m.isReady());
        c.destroy();
        // Destroying the host ends the billing connection.
        assertFalse(m.isReady());
    }
}
