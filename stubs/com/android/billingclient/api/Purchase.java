// Stand-in for Play Billing's Purchase (the library is not served here). Only the stand-in BillingClient makes one,
// when a test gives it a purchase. Obfuscated names the code calls: b() state, c() token, e() sku, f() acknowledged.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    public static class PurchasesResult {
        private final BillingResult billingResult;
        private final List<Purchase> purchasesList;

        PurchasesResult(BillingResult billingResult, List<Purchase> purchasesList) {
            this.billingResult = billingResult;
            this.purchasesList = purchasesList;
        }

        public int getResponseCode() {
            return billingResult.getResponseCode();
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }

    final String skuType;
    final String sku;
    final String purchaseToken;
    boolean acknowledged;

    Purchase(String skuType, String sku, String purchaseToken) {
        this.skuType = skuType;
        this.sku = sku;
        this.purchaseToken = purchaseToken;
    }

    /**
     * Always PURCHASED; the library also reports pending purchases.
     */
    public int b() {
        return PurchaseState.PURCHASED;
    }

    public String c() {
        return purchaseToken;
    }

    public String e() {
        return sku;
    }

    public boolean f() {
        return acknowledged;
    }

    /**
     * Prints sku, token and flag; the library prints the purchase JSON.
     */
    @Override
    public String toString() {
        return "Purchase. sku: " + sku + " token: " + purchaseToken + " acknowledged: " + acknowledged;
    }
}
