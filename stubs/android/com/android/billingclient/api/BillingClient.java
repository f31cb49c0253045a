/*
 * Stand-in for the billing client library (com.android.billingclient 3.x), which is not served
 * here: only the members that the app calls. See BillingClient.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers unpaid: the connection is OK, but there are no purchases and no SKU details, and a
 * billing flow ends without a purchase (USER_CANCELED), unless a test's own call has set a SKU's
 * price (setSkuPrice) or a purchase (addPurchase). Callbacks come on the main thread.
 */
public class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    private static final Map<String, String> prices = new HashMap<>();
    private static final Map<String, List<Purchase>> purchases = new HashMap<>();

    /** For tests only: gives the SKU a price, so its details are returned. */
    public static void setSkuPrice(String sku, String price) {
        prices.put(sku, price);
    }

    /** For tests only: adds an owned purchase of the SKU of the given type. */
    public static void addPurchase(String skuType, String sku) {
        purchases.computeIfAbsent(skuType, k -> new ArrayList<>()).add(new Purchase(sku));
    }

    /** For tests only: back to unpaid. */
    public static void reset() {
        prices.clear();
        purchases.clear();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        handler.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void endConnection() {
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> list = purchases.get(skuType);
        return new Purchase.PurchasesResult(BillingResponseCode.OK, list == null ? new ArrayList<>() : new ArrayList<>(list));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            if (prices.containsKey(sku)) {
                details.add(new SkuDetails(prices.get(sku)));
            }
        }
        handler.post(() -> responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        handler.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null));
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        handler.post(() -> responseListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK)));
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
