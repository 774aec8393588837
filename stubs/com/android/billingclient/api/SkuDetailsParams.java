/* Stand-in for Google Play Billing (billingclient): only 4.0.0+ is served, which has no Purchase#getSku().
 * Billing is not rebuilt; this plain stand-in answers unpaid so the project's code can run. */
package com.android.billingclient.api;

import java.util.List;

/** The products to look up. */
public class SkuDetailsParams {
    private List<String> skus;

    public static Builder newBuilder() { return new Builder(); }

    public List<String> getSkusList() { return skus; }

    public static class Builder {
        private final SkuDetailsParams params = new SkuDetailsParams();

        public Builder setSkusList(List<String> skus) { params.skus = skus; return this; }

        public Builder setType(String type) { return this; }

        public SkuDetailsParams build() { return params; }
    }
}
