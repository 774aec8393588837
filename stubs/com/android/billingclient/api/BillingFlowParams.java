/* Stand-in for Google Play Billing (billingclient): only 4.0.0+ is served, which has no Purchase#getSku().
 * Billing is not rebuilt; this plain stand-in answers unpaid so the project's code can run. */
package com.android.billingclient.api;

/** The product a billing flow is for. */
public class BillingFlowParams {
    private SkuDetails skuDetails;

    public static Builder newBuilder() { return new Builder(); }

    public SkuDetails getSkuDetails() { return skuDetails; }

    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSkuDetails(SkuDetails skuDetails) { params.skuDetails = skuDetails; return this; }

        public BillingFlowParams build() { return params; }
    }
}
