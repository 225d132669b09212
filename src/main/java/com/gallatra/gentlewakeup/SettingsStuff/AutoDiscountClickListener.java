/*
 * Click handler for the auto-discount offer row. It logs a "my_google_purchase_show" event keyed
 * by the fragment's autoDiscountSku, then starts the purchase flow for that same id. It reaches
 * the fragment through the SkuDetailsCallback that created it.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.preference.Preference;

import app.main.AppHelper;

class AutoDiscountClickListener implements Preference.OnPreferenceClickListener {
    final SkuDetailsCallback skuDetailsCallback;

    AutoDiscountClickListener(SkuDetailsCallback skuDetailsCallback) {
        this.skuDetailsCallback = skuDetailsCallback;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        AppHelper.logAnalyticsEvent(skuDetailsCallback.queryCallback.fragment.context, "my_google_purchase_show", AppHelper.encodeFirebaseKey(skuDetailsCallback.queryCallback.fragment.autoDiscountSku), skuDetailsCallback.queryCallback.analytics);
        // The details list passed here is the stored list from the subscription query, not the
        // list from the later query.
        AppHelper.launchPurchaseFlow(skuDetailsCallback.queryCallback.fragment.billingClient,
                skuDetailsCallback.queryCallback.fragment.activity,
                skuDetailsCallback.queryCallback.fragment.autoDiscountSku,
                skuDetailsCallback.skuDetails);
        return true;
    }
}
