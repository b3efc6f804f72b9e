// Stand-in for Google Play Billing (com.android.billingclient.api, SkuDetails-era API): only the members this project calls.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
