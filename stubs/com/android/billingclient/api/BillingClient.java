// Stand-in for Google Play Billing (com.android.billingclient.api, SkuDetails-era API): only the members this project calls.
// The store is process-wide: a catalog that tests fill, the purchases owned, and the purchase history.
// Answers are posted to the main looper. Purchases end USER_CANCELED (unpaid) unless a test called completeNextPurchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class BillingClient {
    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    private static final List<SkuDetails> catalog = new ArrayList<>();
    private static final Set<String> willPay = new HashSet<>();
    private static final Map<String, List<Purchase>> owned = new HashMap<>();
    private static final Map<String, List<PurchaseHistoryRecord>> history = new HashMap<>();
    private static int orders;

    private final String packageName;
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    /** Test setter: adds a product to the catalog (SkuDetails JSON: productId, type, title, description, iconUrl, price, price_amount_micros, price_currency_code). */
    public static void addProduct(String skuDetailsJson) throws JSONException {
        catalog.add(new SkuDetails(skuDetailsJson));
    }

    /** Test setter: the user pays in the next purchase flow of this product. */
    public static void completeNextPurchase(String sku) {
        willPay.add(sku);
    }

    private BillingClient(String packageName, PurchasesUpdatedListener listener) {
        this.packageName = packageName;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /**
     * Setup always succeeds with OK after a post to the main looper, and
     * onBillingServiceDisconnected is never called, unlike Play Billing, which binds to the Play
     * Store service and can fail or disconnect.
     */
    public void startConnection(BillingClientStateListener l) {
        post(() -> {
            ready = true;
            l.onBillingSetupFinished(result(BillingResponseCode.OK));
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener l) {
        List<SkuDetails> list = new ArrayList<>();
        for (SkuDetails sk : catalog) {
            if (sk.getType().equals(params.getSkuType()) && params.getSkusList().contains(sk.getSku())) list.add(sk);
        }
        post(() -> l.onSkuDetailsResponse(result(BillingResponseCode.OK), list));
    }

    /**
     * No purchase screen is shown and the activity is ignored; the call always returns OK, unlike
     * Play Billing, where the user chooses in a Play Store screen and the call itself can fail.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        SkuDetails sk = params.getSkuDetails();
        List<Purchase> mine = list(owned, sk.getType());
        int code = BillingResponseCode.USER_CANCELED;
        for (Purchase p : mine) {
            if (p.getSku().equals(sk.getSku())) code = BillingResponseCode.ITEM_ALREADY_OWNED;
        }
        List<Purchase> bought = null;
        if (code == BillingResponseCode.USER_CANCELED && willPay.remove(sk.getSku())) {
            Purchase p = newPurchase(sk.getSku());
            mine.add(p);
            list(history, sk.getType()).add(p);
            bought = Collections.singletonList(p);
            code = BillingResponseCode.OK;
        }
        int c = code;
        List<Purchase> b = bought;
        post(() -> listener.onPurchasesUpdated(result(c), b));
        return result(BillingResponseCode.OK);
    }

    public Purchase.PurchasesResult queryPurchases(String type) {
        return new Purchase.PurchasesResult(new ArrayList<>(list(owned, type)));
    }

    public void queryPurchaseHistoryAsync(String type, PurchaseHistoryResponseListener l) {
        List<PurchaseHistoryRecord> list = new ArrayList<>(list(history, type));
        post(() -> l.onPurchaseHistoryResponse(result(BillingResponseCode.OK), list));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener l) {
        String token = params.getPurchaseToken();
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        for (List<Purchase> mine : owned.values()) {
            for (Iterator<Purchase> it = mine.iterator(); it.hasNext(); ) {
                if (it.next().getPurchaseToken().equals(token)) {
                    it.remove();
                    code = BillingResponseCode.OK;
                }
            }
        }
        int c = code;
        post(() -> l.onConsumeResponse(result(c), token));
    }

    private Purchase newPurchase(String sku) {
        try {
            long time = System.currentTimeMillis();
            JSONObject json = new JSONObject();
            json.put("orderId", "GPA." + time + "-" + (++orders));
            json.put("packageName", packageName);
            json.put("productId", sku);
            json.put("purchaseTime", time);
            json.put("purchaseState", 0);
            json.put("purchaseToken", UUID.randomUUID().toString());
            String s = json.toString();
            // The signature is a Base64 SHA-256 digest of the purchase JSON, not the RSA signature
            // Play Billing returns, so it will not verify against the app's Play public key.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(s.getBytes("UTF-8"));
            return new Purchase(s, Base64.encodeToString(digest, Base64.NO_WRAP));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static <T> List<T> list(Map<String, List<T>> map, String type) {
        List<T> l = map.get(type);
        if (l == null) map.put(type, l = new ArrayList<>());
        return l;
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;
        private boolean pending;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            pending = true;
            return this;
        }

        public BillingClient build() {
            if (!pending) throw new IllegalArgumentException("Support for pending purchases must be enabled");
            // A null listener is accepted here, unlike Play Billing, whose build throws
            // IllegalArgumentException without a purchases-updated listener.
            return new BillingClient(context.getPackageName(), listener);
        }
    }
}
