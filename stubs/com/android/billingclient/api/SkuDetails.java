/* Stand-in for Google Play Billing (billingclient): only 4.0.0+ is served, which has no Purchase#getSku().
 * Billing is not rebuilt; this plain stand-in answers unpaid so the project's code can run. */
package com.android.billingclient.api;

/** A product on sale, known only by its id. */
public class SkuDetails {
    private final String sku;

    public SkuDetails(String sku) { this.sku = sku; }

    public String getSku() { return sku; }
}
