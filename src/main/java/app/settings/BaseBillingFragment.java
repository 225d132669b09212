/*
 * Provides a preference-screen base that carries an AppState through settings activities and
 * handles in-app purchase results. Purchases passed to onPurchasesUpdated are acknowledged one at
 * a time. A successful acknowledgement goes to onProductPurchased, which marks the product
 * unlocked and saves it to shared preferences. A failed one sets acknowledgeFailed. Both paths set
 * flags that refreshPurchaseState acts on only while the fragment is resumed, so a result that
 * arrives in the background is handled on the next onResume. Child activities receive
 * purchaseHelper through their intent, and results other than purchase results restore it and call
 * the subclass's refreshUi.
 */
package app.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.gallatra.countdowns.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.main.AppHelper;

import billing.AcknowledgeListener;
import billing.AcknowledgeParams;

import app.intent.IntentLauncher;
import app.intent.IntentResultCallback;

import logging.Logger2;

import playlist.Playlist;
import playlist.SoundRecord;

import java.util.List;

public abstract class BaseBillingFragment extends PreferenceFragment implements IntentLauncher {
    /**
     * Request code used by startForResult; onActivityResult sends results with this code to
     * pendingResultHandler instead of restoring AppState from them.
     */
    public final int purchaseRequestCode = 900;
    /**
     * Neither activity nor context is assigned in this class, so both must be set before any
     * method that uses them runs.
     */
    public SettingsActivity activity;
    public Context context;
    /**
     * State written into each child activity's intent and read back from its result; its
     * appSettings is where purchased products are unlocked.
     */
    public AppState purchaseHelper = new AppState();
    /**
     * Set by onProductPurchased; refreshPurchaseState finalizes the purchase and clears the flag
     * once the fragment is resumed.
     */
    boolean purchasePending;
    /**
     * Set when an acknowledgement fails, so the info dialog waits until the fragment is resumed.
     */
    boolean acknowledgeFailed;

    /**
     * Only one handler is kept, so a second startForResult before the first result arrives
     * replaces it.
     */
    public IntentResultCallback pendingResultHandler = null;

    /**
     * Saves settings and refreshes through finishPurchaseFlow, then returns the updated
     * purchaseHelper in the activity's own intent with RESULT_OK and finishes the activity; the
     * return value is always true.
     */
    public boolean finishWithResult(String preferenceKey) {
        Intent intent;
        finishPurchaseFlow();
        intent = activity.getIntent();
        purchaseHelper.saveToIntent(intent);
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
        return true;
    }

    public void changeListPreference(SoundRecord playlist, ListPreference soundPreference, String category) {
        // Apply the change with the given category, then restore the previous one
        String previous = playlist.category;
        playlist.category = category;
        AppHelper.applySoundChange(context, playlist, soundPreference, activity, purchaseHelper, false, "");
        // The category is restored before showSoundPicker, so the picker and the new listener see
        // the record's own category, not the temporary one.
        playlist.category = previous;
        // The PreferenceChangeListener is bound to the same record and preference, so the next
        // pick runs through ChangeCallback and ends in finishWithResult.
        AppHelper.showSoundPicker(soundPreference, this, context, activity, purchaseHelper, 901, new PreferenceChangeListener(this, playlist, soundPreference), null);
    }

    /**
     * apply() commits the in-memory change at once and writes it to disk asynchronously.
     */
    public void setPreferenceFlag(String prefKey) {
        SharedPreferences preferences = AppHelper.getAppPreferences(context);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean(prefKey, true);
        edit.apply();
    }

    public abstract void refreshUi ();

    @Override
    public void startForResult(android.content.Intent intent, IntentResultCallback resultHandler) {
        pendingResultHandler = resultHandler;
        // Uses purchaseRequestCode, so onActivityResult sends the result to
        // pendingResultHandler.
        startActivityForResult(intent, purchaseRequestCode);
    }

    /**
     * Uses the caller's code, so the result takes the restore-and-refreshUi branch in
     * onActivityResult unless that code equals purchaseRequestCode.
     */
    public void startActivityForClass(int activityCode, Class<?> cls) {
        Intent intent = createIntentFor(cls);
        startActivityForResult(intent, activityCode);
    }

    public Intent createIntentFor(Class<?> cls) {
        Intent intent = new Intent(activity, cls);
        purchaseHelper.saveToIntent(intent);
        return intent;
    }


    /**
     * Static form of the same launch for callers that have an Activity and state but no fragment.
     */
    public static void startActivityWithHelper(Activity activity, AppState purchaseHelper, int activityCode, Class<?> cls) {
        Intent intent = new Intent(activity, cls);
        purchaseHelper.saveToIntent(intent);
        activity.startActivityForResult(intent, activityCode);
    }

    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 android.content.Intent data) {


        // Results other than RESULT_OK only reach the super call, so a cancelled child activity
        // leaves purchaseHelper unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == purchaseRequestCode) {
                if (pendingResultHandler != null) {
                    pendingResultHandler.onResult(resultCode, data);
                } else {
                    // Reached when no startForResult set a handler before this result arrived.
                    Logger2.ErrorLog.log("", "Error: startActivityResponse is null");
                }
            } else {
                // Any other request code counts as a child activity that returned an updated
                // AppState in data.
                purchaseHelper.restoreFromIntent(data, context);
                refreshUi();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshPurchaseState();
    }

    /**
     * Safe to call from billing callbacks at any time. While the fragment is not resumed the flags
     * stay set and onResume calls this again. For example, if an acknowledgement fails while the
     * screen is paused, acknowledgeFailed stays true and the dialog appears on the next resume.
     */
    public void refreshPurchaseState() {
        if (!isResumed()) {
            return;
        }
        if (purchasePending) {
            AppHelper.finalizePurchase(context, purchaseHelper.appSettings);
            // Cleared after finalizing so later resumes do not finalize the same purchase again.
            purchasePending = false;
        }
        if (acknowledgeFailed) {
            AppHelper.showInfoDialog(getString(R.string.acknowledge_failed), context);
            acknowledgeFailed = false;
        }
    }


    /**
     * Only entries whose b() equals PURCHASED and whose f() is false get an acknowledgement
     * request built from c(); the rest are skipped. Each request completes asynchronously through
     * its own listener.
     */
    public void acknowledgePurchases(final List<Purchase> purchases, final BillingClient billingClient, final FirebaseAnalytics analytics) {
        for (final Purchase purchase : purchases) {
            if (purchase.b() == Purchase.PurchaseState.PURCHASED) {
                if (!purchase.f()) {
                    // Acknowledge purchase and grant the item to the user
                    AcknowledgeParams acknowledgePurchaseParams = AcknowledgeParams.newBuilder()
                            .setPurchaseToken(purchase.c())
                            .build();

                    billingClient.a(acknowledgePurchaseParams, new AcknowledgeListener() {
                        @Override
                        public void onAcknowledged(BillingResult billingResult) {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                onProductPurchased(purchase, analytics);
                            } else {
                                acknowledgeFailed = true;
                                refreshPurchaseState();
                                Logger2.ErrorLog.log("InApp", "Acknowledge failed: " + billingResult.getResponseCode());
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Marks e() as unlocked in appSettings and persists it, then sets purchasePending so
     * finalizePurchase runs now if the fragment is resumed, or else on the next resume. It also
     * logs an analytics event keyed by the encoded e().
     */
    public void onProductPurchased(Purchase purchase, FirebaseAnalytics analytics) {
        Logger2.ErrorLog.log("InApp", "onProductPurchased " + purchase.e() + purchase.toString());
        SharedPreferences preferences = AppHelper.getAppPreferences(context);
        SharedPreferences.Editor edit = preferences.edit();
        purchaseHelper.appSettings.setUnlocked(purchase.e(), edit, true);
        edit.apply();
        purchasePending = true;
        refreshPurchaseState();

        AppHelper.logAnalyticsEvent(context, "my_purchased", AppHelper.encodeFirebaseKey(purchase.e()), analytics);
    }

    public Preference findPreferenceByKey(String key) {
        return findPreference(key);
    }

    /**
     * The key must name a preference on this screen, because pref is used without a null check.
     */
    public Preference setPlaylistTitle(String key, String listName) {
        Preference pref = findPreferenceByKey(key);
        Playlist playlist = new Playlist(listName, "", context);
        pref.setTitle(context.getString(R.string.playlist) + " - " + playlist.listName);
        return pref;
    }


    /**
     * OK with a non-null list leads to acknowledgement. OK with a null list matches neither of the
     * first two branches and is logged as an error with its code and debug message.
     */
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases, BillingClient billingClient, FirebaseAnalytics analytics) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            acknowledgePurchases(purchases, billingClient, analytics);
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            Logger2.ErrorLog.log("InApp", "User Canceled");
        } else {
            String error = "onBillingError " + String.valueOf(billingResult.getResponseCode());
            error += billingResult.getDebugMessage();
            Logger2.ErrorLog.log("InApp", error);
        }
    }

    /**
     * Called by finishWithResult before purchaseHelper is written into the result intent.
     */
    public void finishPurchaseFlow() {
        AppHelper.saveAppSettings(context, purchaseHelper.appSettings);
        refreshUi();
    }
}
