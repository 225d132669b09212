// Stand-in for Play Billing's SkuDetails (the library is not served here; the stand-in store lists no products, so
// only the real JSON constructor makes one). Obfuscated names the code calls: b() price, e() subscription period.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final JSONObject json;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        // A missing productId or type is accepted here; the library's constructor throws
        // IllegalArgumentException for either.
        json = new JSONObject(jsonSkuDetails);
    }

    public String getSku() {
        return json.optString("productId");
    }

    public String getType() {
        return json.optString("type");
    }

    public String b() {
        return json.optString("price");
    }

    public long getPriceAmountMicros() {
        return json.optLong("price_amount_micros");
    }

    public String e() {
        return json.optString("subscriptionPeriod");
    }
}
