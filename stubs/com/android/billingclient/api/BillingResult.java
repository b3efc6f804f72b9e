// Stand-in for Google Play Billing (com.android.billingclient.api, SkuDetails-era API): only the members this project calls.
package com.android.billingclient.api;

public final class BillingResult {
    private int responseCode;
    private String debugMessage = "";

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final BillingResult r = new BillingResult();

        public Builder setResponseCode(int responseCode) {
            r.responseCode = responseCode;
            return this;
        }

        public Builder setDebugMessage(String debugMessage) {
            r.debugMessage = debugMessage;
            return this;
        }

        /**
         * Hands back the builder's own result, so setter calls after build still change it; the
         * library's build makes a new result each time.
         */
        public BillingResult build() {
            return r;
        }
    }
}
