/* Stand-in for Google Play Billing (billingclient): only 4.0.0+ is served, which has no Purchase#getSku().
 * Billing is not rebuilt; this plain stand-in answers unpaid so the project's code can run. */
package com.android.billingclient.api;

import java.util.List;

/** Receives the outcome of a billing flow. */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
