/* Stand-in for Google Play Billing (billingclient): only 4.0.0+ is served, which has no Purchase#getSku().
 * Billing is not rebuilt; this plain stand-in answers unpaid so the project's code can run. */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A billing client with no store behind it. Callbacks come later on the main thread. Nothing is ever paid:
 * launchBillingFlow answers ITEM_ALREADY_OWNED for a product recorded by {@link #recordPurchaseForTest}, otherwise
 * it returns USER_CANCELED and the PurchasesUpdatedListener later gets (USER_CANCELED, null).
 */
public class BillingClient {
    /** Products recorded as bought, shared by all clients; only tests add to it. */
    private static final List<String> PURCHASED = new CopyOnWriteArrayList<>();
    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) { this.listener = listener; }

    public static Builder newBuilder(Context context) { return new Builder(); }

    /**
     * Test-only (main code must never call it): records {@code sku} as bought, or forgets every recorded purchase
     * when {@code sku} is null. Recorded purchases are static: clear them between tests.
     */
    public static void recordPurchaseForTest(String sku) {
        if (sku == null) PURCHASED.clear(); else PURCHASED.add(sku);
    }

    public void startConnection(BillingClientStateListener listener) {
        post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> purchases = new ArrayList<>();
        for (String sku : PURCHASED) purchases.add(new Purchase(sku));
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK), purchases);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList()) details.add(new SkuDetails(sku));
        post(() -> listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (PURCHASED.contains(params.getSkuDetails().getSku()))
            return new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED);
        if (listener != null)
            post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null));
        return new BillingResult(BillingResponseCode.USER_CANCELED);
    }

    private static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }

    public @interface SkuType {
        String INAPP = "inapp";
    }

    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_ALREADY_OWNED = 7;
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() { return this; }

        public Builder setListener(PurchasesUpdatedListener listener) { this.listener = listener; return this; }

        public BillingClient build() { return new BillingClient(listener); }
    }
}
