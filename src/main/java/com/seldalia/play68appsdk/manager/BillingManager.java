/*
 * Wraps a Play Billing client bound to one activity. The constructor builds the client with itself
 * as the purchase listener and starts connecting at once; the connection listener sets the init
 * flag and passes the setup code on. Catalog, owned-purchase and history queries go straight to
 * the client. A purchase flow stores the caller's callback, which onPurchasesUpdated hands the
 * store's answer to once and then clears. Consuming first finds the order id among in-app and then
 * subscription purchases, then consumes by token.
 */
package com.seldalia.play68appsdk.manager;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.seldalia.play68appsdk.lib.Util;

import java.util.List;

/**
 * Play Billing client of the SDK. Connects on construction; onBillingSetupFinished is the hook for
 * the setup's response code.
 */
public class BillingManager implements PurchasesUpdatedListener {

    /**
     * Gets the response code of one purchase flow and the purchases list exactly as the client
     * passed it.
     */
    public interface PurchaseCallback {
        void onPurchaseResult(int responseCode, List<Purchase> purchases);
    }

    /**
     * Needed to launch the billing flow's screen; the client was built from it as well.
     */
    private final Activity mActivity;
    private final BillingClient mBillingClient;
    /**
     * Reset by startConnection and set by either connection callback; read only through isInit.
     */
    private boolean init;
    // One purchase flow at a time: kept until onPurchasesUpdated.
    private PurchaseCallback mPurchaseCallback;

    /**
     * Connecting is asynchronous, so the client may not be ready when this returns; callers check
     * isReady before querying.
     */
    public BillingManager(Activity activity) {
        mActivity = activity;
        // Registering this object routes every purchase result of the client to
        // onPurchasesUpdated.
        mBillingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        startConnection();
    }

    /**
     * Called from the connection listener with the setup's response code; it only logs.
     */
    public void onBillingSetupFinished(int responseCode) {
        Util.log("billing setup finished: " + responseCode);
    }

    public boolean isReady() {
        return mBillingClient.isReady();
    }

    /**
     * True once the last connection attempt has ended, set up or disconnected.
     */
    public boolean isInit() {
        return init;
    }

    /**
     * Can be called again to reconnect; isInit reads false until the new attempt ends.
     */
    public void startConnection() {
        init = false;
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Set before the hook runs, so code reacting to the setup code already sees isInit
                // true.
                init = true;
                BillingManager.this.onBillingSetupFinished(billingResult.getResponseCode());
            }

            @Override
            public void onBillingServiceDisconnected() {
                Util.log("billing service disconnected");
                // A disconnect also counts as finished, so isInit alone does not mean the client
                // is usable; isReady tells that.
                init = true;
            }
        });
    }

    /**
     * The listener is called by the client, not by this class; skus and type go into the query
     * unchanged.
     */
    public void getSkuDetailsAsync(List<String> skus, String type, SkuDetailsResponseListener listener) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skus).setType(type).build();
        mBillingClient.querySkuDetailsAsync(params, listener);
    }

    /**
     * Storing cb replaces any callback still waiting, so onPurchasesUpdated answers whichever flow
     * was started last.
     */
    public void initiatePurchaseFlow(SkuDetails skuDetails, PurchaseCallback cb) {
        mPurchaseCallback = cb;
        BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
        mBillingClient.launchBillingFlow(mActivity, params);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        Util.log("onPurchasesUpdated " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
        // Taken and cleared before the call, so a later update with no new flow finds no callback
        // and is only logged.
        PurchaseCallback cb = mPurchaseCallback;
        mPurchaseCallback = null;
        if (cb != null) cb.onPurchaseResult(billingResult.getResponseCode(), purchases);
    }

    /**
     * Synchronous lookup of the owned purchases of type, returning the list held in the client's
     * result.
     */
    public List<Purchase> queryPurchases(String type) {
        return mBillingClient.queryPurchases(type).getPurchasesList();
    }

    public void queryPurchaseHistoryAsync(String type, PurchaseHistoryResponseListener listener) {
        mBillingClient.queryPurchaseHistoryAsync(type, listener);
    }

    /**
     * Consumes the owned purchase (in-app or subscription) whose order id is paymentID. The
     * listener gets ITEM_NOT_OWNED and a null token when there is none.
     */
    public void handlePurchase(String paymentID, ConsumeResponseListener listener) {
        // In-app purchases are searched before subscriptions; the first matching order id is the
        // only one consumed.
        for (String type : new String[]{BillingClient.SkuType.INAPP, BillingClient.SkuType.SUBS}) {
            List<Purchase> list = queryPurchases(type);
            // A type the client gave no list for is skipped.
            if (list == null) continue;
            for (Purchase purchase : list) {
                if (purchase.getOrderId().equals(paymentID)) {
                    ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                    mBillingClient.consumeAsync(params, listener);
                    // Returning here keeps the not-owned answer below from being sent as well.
                    return;
                }
            }
        }
        // Answered at once on the caller's thread, unlike the consumeAsync answer, which comes
        // from the client.
        listener.onConsumeResponse(BillingResult.newBuilder()
                .setResponseCode(BillingClient.BillingResponseCode.ITEM_NOT_OWNED)
                .setDebugMessage("no owned purchase " + paymentID).build(), null);
    }

    public void destroy() {
        mBillingClient.endConnection();
    }
}
