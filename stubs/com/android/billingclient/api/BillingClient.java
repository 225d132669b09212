// Stand-in for Play Billing's BillingClient (the library is not served here). It answers unpaid: it connects at
// once, the store knows no products (detail queries answer OK with an empty list), nothing is owned and nothing can
// be bought (ITEM_UNAVAILABLE). Only a test's own call to givePurchaseForTest gives it a purchase.
// The obfuscated names the code calls (d(), c(), b(), a(), g()) answer like the real ones beside them.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    private static final String TAG = "BillingStandIn";
    private static final List<Purchase> ownedPurchases = new ArrayList<>();

    /** Test only: the store now owns a purchased, not yet acknowledged {@code sku} of {@code skuType}. */
    public static void givePurchaseForTest(String skuType, String sku) {
        synchronized (ownedPurchases) {
            ownedPurchases.add(new Purchase(skuType, sku, "token." + sku));
        }
    }

    /** Test only: forget every purchase given. */
    public static void clearPurchasesForTest() {
        synchronized (ownedPurchases) {
            ownedPurchases.clear();
        }
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /**
     * The context is ignored; the library's builder keeps it, and its build throws
     * IllegalArgumentException on a null context.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static Builder d(Context context) {
        return newBuilder(context);
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder c(PurchasesUpdatedListener listener) {
            return setListener(listener);
        }

        /**
         * Sets nothing, so build never asks for it; the library's build throws
         * IllegalArgumentException unless pending purchases were enabled.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder b() {
            return enablePendingPurchases();
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(listener);
        }

        public BillingClient a() {
            return build();
        }
    }

    public void startConnection(final BillingClientStateListener listener) {
        ready = true;
        handler.post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "")));
    }

    public void g(BillingClientStateListener listener) {
        startConnection(listener);
    }

    public boolean b() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    /**
     * Answers whether or not the client is connected, as do the purchase query, the
     * acknowledgement and the billing flow below; the library answers SERVICE_DISCONNECTED while
     * the client is not ready.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        Log.i(TAG, "querySkuDetails " + params.getSkuType() + " " + params.getSkusList() + ": the store knows no products");
        handler.post(() -> listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), new ArrayList<SkuDetails>()));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> owned = new ArrayList<>();
        synchronized (ownedPurchases) {
            for (Purchase purchase : ownedPurchases) {
                if (purchase.skuType.equals(skuType)) owned.add(purchase);
            }
        }
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK, ""), owned);
    }

    public void a(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        synchronized (ownedPurchases) {
            for (Purchase purchase : ownedPurchases) {
                if (purchase.purchaseToken.equals(params.getPurchaseToken())) {
                    purchase.acknowledged = true;
                    code = BillingResponseCode.OK;
                }
            }
        }
        final BillingResult result = new BillingResult(code, "");
        handler.post(() -> listener.onAcknowledgePurchaseResponse(result));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final BillingResult result = new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE, "Item is not available for purchase.");
        handler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(result, null));
        return result;
    }
}
