// Stand-in for Play Billing's BillingResult (the library is not served here); b() is the obfuscated getResponseCode().
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;
    private final String debugMessage;

    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public int b() {
        return getResponseCode();
    }

    public String getDebugMessage() {
        return debugMessage;
    }
}
