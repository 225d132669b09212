/*
 * Second step of the billing query chain. When the subscription query answers with code 0, it
 * calls queryNightDayProducts and passes the subscription list to a new SkuDetailsCallback. Any
 * other code ends the chain, and no offer rows appear.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import app.main.AppHelper;

import billing.SkuDetailsListener;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

class SkuQueryCallback implements SkuDetailsListener {
    final PremiumPreferenceActivity.PremiumPreferenceFragment fragment;
    final FirebaseAnalytics analytics;


    SkuQueryCallback(PremiumPreferenceActivity.PremiumPreferenceFragment fragment, FirebaseAnalytics analytics) {
        this.fragment = fragment;
        this.analytics = analytics;
    }

    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetails) {
        if (billingResult.b() == 0) {
            AppHelper.queryNightDayProducts(fragment.billingClient,
                    fragment.purchaseHelper.appSettings,
                    new SkuDetailsCallback(this, skuDetails));
        }
    }
}
