/*
 * Click handler for the full subscription offer row. It logs a "my_google_purchase_show" event
 * keyed by the subscription's product id, then starts the purchase flow for that id with the
 * stored subscription details. It reaches the fragment through the SkuDetailsCallback that created
 * it.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.preference.Preference;

import app.main.AppHelper;

class SubscriptionClickListener implements Preference.OnPreferenceClickListener {
    final SkuDetailsCallback skuDetailsCallback;

    SubscriptionClickListener(SkuDetailsCallback skuDetailsCallback) {
        this.skuDetailsCallback = skuDetailsCallback;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        AppHelper.logAnalyticsEvent(skuDetailsCallback.queryCallback.fragment.context, "my_google_purchase_show", AppHelper.encodeFirebaseKey(skuDetailsCallback.queryCallback.fragment.subscription.productId), skuDetailsCallback.queryCallback.analytics);
        AppHelper.launchPurchaseFlow(skuDetailsCallback.queryCallback.fragment.billingClient,
                skuDetailsCallback.queryCallback.fragment.activity,
                skuDetailsCallback.queryCallback.fragment.subscription.productId,
                skuDetailsCallback.skuDetails);
        // Returning true marks the click as handled once the purchase flow has been requested.
        return true;
    }
}
