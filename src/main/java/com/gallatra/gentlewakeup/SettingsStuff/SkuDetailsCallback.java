/*
 * Last step of the billing query chain. On a code-0 response it builds the full-offer and
 * auto-discount rows, adds them to the fragment's all-features category and prices both. Each
 * row's click listener keeps a reference to this object, which is how it reaches the fragment, the
 * analytics instance and the stored details list.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import main.OfferPreference;

import billing.SkuDetailsListener;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.gallatra.countdowns.R;

import java.util.List;

class SkuDetailsCallback implements SkuDetailsListener {
    final SkuQueryCallback queryCallback;
    /**
     * The raw list from the earlier subscription query, handed over by SkuQueryCallback. Both
     * pricing and purchase launches use it instead of the list given to onSkuDetailsResponse.
     */
    final List skuDetails;

    SkuDetailsCallback(SkuQueryCallback queryCallback, List skuDetails) {
        this.queryCallback = queryCallback;
        this.skuDetails = skuDetails;
    }

    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetails) {
        // On any code other than 0 no row is created, so both offer fields keep their previous
        // values.
        if (billingResult.b() == 0) {
            queryCallback.fragment.offerPreference = new OfferPreference(queryCallback.fragment.context);
            queryCallback.fragment.offerPreference.setTitle(R.string.seven_days_free);
            String summary = queryCallback.fragment.context.getString(R.string.unlock_all_features) + ":\n";
            summary += queryCallback.fragment.describeFeatures(queryCallback.fragment.purchaseHelper.appSettings.allProducts, true);
            queryCallback.fragment.offerPreference.setSummary(summary);
            queryCallback.fragment.offerPreference.setIcon(R.drawable.unlock);
            // Orders 1 and 2 set the position of the full offer and the auto-discount offer inside
            // the category.
            queryCallback.fragment.offerPreference.setOrder(1);
            queryCallback.fragment.allFeaturesCategory.addPreference(queryCallback.fragment.offerPreference);
            queryCallback.fragment.offerPreference.setOnPreferenceClickListener(new SubscriptionClickListener(this));

            queryCallback.fragment.autoDiscountPreference = new OfferPreference(queryCallback.fragment.context);
            queryCallback.fragment.autoDiscountPreference.setTitle(R.string.seven_days_free);
            // Unlike the full offer, this summary is a single line with no feature list.
            summary = "+ " + queryCallback.fragment.context.getString(R.string.unlock_all_features) + "\n";
            queryCallback.fragment.autoDiscountPreference.setSummary(summary);
            queryCallback.fragment.autoDiscountPreference.setIcon(R.drawable.unlock);
            queryCallback.fragment.autoDiscountPreference.setOrder(2);
            queryCallback.fragment.allFeaturesCategory.addPreference(queryCallback.fragment.autoDiscountPreference);
            queryCallback.fragment.autoDiscountPreference.setOnPreferenceClickListener(new AutoDiscountClickListener(this));

            // prices come from the subscription query, not from this response
            queryCallback.fragment.updatePriceSummary(queryCallback.fragment.offerPreference, queryCallback.fragment.subscription.productId, this.skuDetails);
            // Both pricing calls come after the titles and summaries are set, because
            // updatePriceSummary builds on the current title and summary.
            queryCallback.fragment.updatePriceSummary(queryCallback.fragment.autoDiscountPreference, queryCallback.fragment.autoDiscountSku, this.skuDetails);
        }
    }
}
