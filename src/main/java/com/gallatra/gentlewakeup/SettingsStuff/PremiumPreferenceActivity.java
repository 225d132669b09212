/*
 * Premium purchase screen. The activity attaches a fragment that trims the static preference list,
 * wires the unlock, list and restore rows, and builds a billing client with itself as listener.
 * When billing setup reports code 0, SkuQueryCallback takes the subscription list.
 * SkuDetailsCallback then adds two priced offer rows to the all-features category, and their click
 * listeners launch purchases. These callbacks read the fragment's package-visible fields directly,
 * so onCreate must set subscription, autoDiscountSku, analytics and allFeaturesCategory before the
 * client is handed this fragment.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;

import app.main.AppHelper;
import app.main.InAppInfo;
import app.main.UnlockCallback;
import app.settings.BaseBillingFragment;
import app.settings.SettingsActivity;

import billing.BillingPurchaseListener;
import billing.BillingSetupListener;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.gallatra.countdowns.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import logging.Logger2;

import java.util.ArrayList;
import java.util.List;

public class PremiumPreferenceActivity extends SettingsActivity {


    public PremiumPreferenceActivity() {
    }

    PremiumPreferenceFragment preferenceFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferenceFragment = new PremiumPreferenceFragment();
        attachFragment(preferenceFragment, savedInstanceState);
    }


    /**
     * Holds the state shared with the billing callbacks in this package; they read and assign its
     * fields directly instead of going through methods.
     */
    public static class PremiumPreferenceFragment extends BaseBillingFragment implements BillingPurchaseListener, BillingSetupListener {


        BillingClient billingClient;
        InAppInfo subscription;
        String autoDiscountSku;
        FirebaseAnalytics analytics;

        boolean threeDaysEnabled;
        /**
         * Starts as an empty string rather than null, so the discount check, analytics key
         * encoding and unlock call always get a non-null id, even when no product was requested.
         */
        String pendingSku = "";

        PreferenceCategory allFeaturesCategory;
        Preference proVersionPreference;
        /**
         * offerPreference and autoDiscountPreference stay null until a successful
         * SkuDetailsCallback response creates them.
         */
        Preference offerPreference;
        Preference autoDiscountPreference;

        /**
         * Joins feature titles behind a leading "+ ". For titles A, B and C it gives "+ A\n+ B\n+
         * C" with new lines and "+ A, B, C" without them. An empty list gives "".
         */
        String describeFeatures(ArrayList<InAppInfo> features, boolean withNewLines) {
            String text = "";
            for (InAppInfo inAppInfo : features) {
                text += (!text.isEmpty() ? (withNewLines ? "\n+ " : ", ") : "+ ") + inAppInfo.title;
            }
            return text;
        }

        /**
         * Rewrites a row's title, and sometimes its summary, from the details that match
         * productId. If no match is found, the row is left untouched. For a discount id it also
         * looks up the base product's details, which feed the percentage figures.
         */
        void updatePriceSummary(Preference preference, String productId, List<SkuDetails> skuDetails) {
            SkuDetails details = AppHelper.findSkuDetails(productId, skuDetails);
            SkuDetails base = purchaseHelper.appSettings.isDiscountId(productId) ? AppHelper.findSkuDetails(purchaseHelper.appSettings.baseProductId(productId), skuDetails) : null;

            if (details != null) {
                // Only the last branch uses this guarded suffix; the other two call
                // getTitle().toString() directly.
                String titleSuffix = preference.getTitle() != null ? " - \"" + preference.getTitle().toString() + "\"" : "";
                String title;
                // This branch handles a discounted item that is not a subscription and has base
                // details. Its summary reads "base -> discounted = N% discount".
                if (base != null && !AppHelper.isSubscription(details)) {
                    title = details.b() + " - \"" + preference.getTitle().toString() + " (" + context.getString(R.string.discount) + ")\"";
                    // The saving is measured against the base amount. For a base of 10.0 and a
                    // discounted amount of 7.0, (10.0 - 7.0) * 100 / 10.0 = 30, so the summary
                    // shows 30%.
                    long price2 = Math.round((AppHelper.getPriceAmount(base) - AppHelper.getPriceAmount(details)) * 100 / AppHelper.getPriceAmount(base));
                    preference.setSummary(base.b() + " -> " + details.b() + " = " + String.format("%d", price2) + "% " + context.getString(R.string.discount));

                } else if (AppHelper.isSubscription(details)) {
                    String period;
                    // The value is compared case-insensitively with P1M and P1Y to pick a
                    // localized month or year suffix. Any other value is appended as it is after "
                    // / ".
                    if (details.e().equalsIgnoreCase("P1M")) {
                        period = " / " + context.getString(R.string.month);
                    } else if (details.e().equalsIgnoreCase("P1Y")) {
                        period = " / " + context.getString(R.string.year);
                    } else {
                        period = " / " + details.e();
                    }
                    title = preference.getTitle().toString() + " -> " + details.b() + period;
                    String summary = preference.getSummary().toString();
                    // A discounted subscription is compared against twelve times the base amount
                    // and gets the yearly renewal note. For a base of 2.0 and a discounted amount
                    // of 18.0, the yearly figure is 24.0 and (24.0 - 18.0) * 100 / 24.0 = 25,
                    // giving "+ 25% discount: 24.00 (12*...) -> 18.0".
                    if (purchaseHelper.appSettings.isDiscountId(productId)) {
                        final double yearlyStandardPriceAmount = 12 * AppHelper.getPriceAmount(base);
                        summary += String.format("+ %d", Math.round(((yearlyStandardPriceAmount - AppHelper.getPriceAmount(details)) * 100 / yearlyStandardPriceAmount))) + "% " + context.getString(R.string.discount) + ": " + String.format("%.2f", yearlyStandardPriceAmount) + " (12*" + base.b() + ") -> " + AppHelper.getPriceAmount(details);
                        summary += cancelNoteFor(context.getString(R.string.renew_every_year));
                    } else {
                        summary += cancelNoteFor(context.getString(R.string.renew_every_month));
                    }
                    preference.setSummary(summary);

                } else {
                    // Any remaining match keeps its summary; only the title changes, to b()
                    // followed by the quoted old title.
                    title = details.b() + titleSuffix;
                }
                preference.setTitle(title);
            }

        }

        @Override
        public void refreshUi() {

        }

        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            // Passes this fragment's own billingClient and analytics along to the four-argument
            // overload.
            onPurchasesUpdated(billingResult, purchases, billingClient, analytics);
        }

        private String cancelNoteFor(String period) {
            return "\n\n" + context.getString(R.string.first_charge_cancel) + " " + period;
        }

        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {
            // This code drives the branches below, and it is also logged locally and sent as a
            // Firebase event parameter.
            int billingResponse = billingResult.b();
            Logger2.ErrorLog.log("InApp", "onBillingSetupFinished responseCode: " + billingResponse + " activity.isFinishing: " + activity.isFinishing());
            // When the activity is closing, the method returns before any analytics event, query
            // or dialog.
            if (activity.isFinishing()) return;

            final FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
            Bundle params = new Bundle();
            params.putInt("responseCode", billingResponse);
            firebaseAnalytics.logEvent("my_billing", params);
            // Pro builds still log the event, but they never query products or show billing
            // dialogs.
            if (AppHelper.isProBuild()) return;

            // 0 means success; 3 asks for the Play Store; 1 is ignored; any other code is shown as an error
            if (billingResponse == 0) {
                AppHelper.querySubscriptions(billingClient,
                        purchaseHelper.appSettings,
                        new SkuQueryCallback(this, firebaseAnalytics));
            } else if (billingResponse == 3) {
                final String errorMessage = context.getString(R.string.play_store_installed);
                AppHelper.showInfoDialog(errorMessage, context);
            } else if (billingResult.b() != 1) {
                final String errorMessage = String.format(context.getString(R.string.billing_error), billingResponse);
                AppHelper.showInfoDialog(errorMessage, context);
            }
        }

        @Override
        public void onBillingServiceDisconnected() {

        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_premium);

            // Must be set before billing setup, because SkuDetailsCallback and
            // SubscriptionClickListener read subscription.productId.
            subscription = purchaseHelper.appSettings.subscriptionOnlyProduct;
            autoDiscountSku = "gentlewakeup.subscription_only.auto_discount";

            if (purchaseHelper.inAppInfo != null) {
                activity.setTitle(purchaseHelper.inAppInfo.title + activity.getTitle());
                pendingSku = purchaseHelper.inAppInfo.productId;
            }
            // This runs after pendingSku takes the requested product id, so the discount check
            // sees that id. On a discounted day the id becomes its discount key.
            if (purchaseHelper.appSettings.isDiscountedToday(pendingSku, AppHelper.getAppPreferences(context))) {
                pendingSku = purchaseHelper.appSettings.toDiscountKey(pendingSku);
            }

            analytics = FirebaseAnalytics.getInstance(context);
            // Logged after the discount swap, so the event carries whichever id the unlock row
            // will use.
            AppHelper.logAnalyticsEvent(context, "my_view_purchase", AppHelper.encodeFirebaseKey(pendingSku), analytics);

            PreferenceGroup top = (PreferenceGroup) findPreference("testThreeDaysCategory");
            InAppInfo inAppInfo = purchaseHelper.inAppInfo;
            threeDaysEnabled = true;
            // The three-day row leaves its category, and the whole category is then taken off the
            // screen further down.
            top.removePreference(findPreference("unlockForThreeDays"));

            Preference unlockPreference = findPreference("unlock");
            unlockPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // pendingSku is read when the row is clicked; only onCreate assigns it, so
                    // this is the id chosen there.
                    AppHelper.unlockWithCallback(pendingSku, context, purchaseHelper.appSettings, new UnlockCallback() {
                        @Override
                        public void onUnlocked() {
                            Logger2.ErrorLog.log("", "onUnlocked: "+purchaseHelper.appSettings.toString());
                            finishPurchaseFlow();
                        }
                    });

                    return true;
                }
            });

            getPreferenceScreen().removePreference(top);

            proVersionPreference = findPreference("unlockByProVersion");
            // The pro-version row is removed for every build.
            AppHelper.removePreferenceFromTree(this, proVersionPreference);

            Preference unlockedPreference = findPreference("listPurchases");
            unlockedPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    final String unlockedProductNames = purchaseHelper.appSettings.getIncludedProductsText(context);
                    // A null product text from appSettings selects the "no features unlocked"
                    // message. Otherwise the product names follow a heading and a blank line.
                    final String unlockedMessage = unlockedProductNames == null ? context.getString(R.string.no_features_unlocked) :
                            (context.getString(R.string.unlocked_features) + "\n\n" + unlockedProductNames);
                    AppHelper.showInfoDialog(unlockedMessage, context);
                    return true;
                }
            });

            Preference retrievePreference = findPreference("restorePurchases");
            retrievePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The dialog appears only when billingClient.b() returns true; otherwise the
                    // click shows nothing.
                    if (billingClient.b()) {
                        final String message = !AppHelper.restorePurchases(billingClient, purchaseHelper.appSettings, context) ? context.getString(R.string.no_new_purchases) : context.getString(R.string.could_not_retrieve_purchases);
                        AppHelper.showInfoDialog(message, context);
                    }
                    return true;
                }
            });

            allFeaturesCategory = (PreferenceCategory) findPreference("allFeatures");
            // The offer rows are added to this category later, so it must be looked up before
            // billing starts.
            allFeaturesCategory.setTitle(R.string.start_free_trial);

            // Built last, after every field the billing callbacks read has been set.
            billingClient = BillingClient.d(activity)
                    .c(this)
                    .b()
                    .c(this)
                    .a();

            // This fragment is passed to g as BillingSetupListener. The query chain starts in
            // onBillingSetupFinished.
            billingClient.g(this);

        }


    }
}
