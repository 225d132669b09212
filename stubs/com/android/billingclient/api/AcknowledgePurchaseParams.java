// Stand-in for Play Billing's AcknowledgePurchaseParams (the library is not served here). The code builds it as
// billing.AcknowledgeParams, which extends this class.
package com.android.billingclient.api;

public class AcknowledgePurchaseParams {
    private final String purchaseToken;

    protected AcknowledgePurchaseParams(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
