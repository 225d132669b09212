/*
 * Builds the app's main settings screen. An activity hosts a preference fragment that loads a
 * preference XML, then removes entries depending on whether this is a pro build and on which
 * product purchaseHelper.inAppInfo currently names, and wires each remaining entry to a
 * sub-screen, a store page or a dialog. The alarm category is rebuilt from
 * purchaseHelper.alarmManagement, and toggling or adding an alarm writes the list to the app
 * preferences and persists that alarm. Sub-screens return through onActivityResult, which merges
 * their result into purchaseHelper by request code and then calls finishPurchaseFlow. A Play
 * Billing client connects in onCreate and is ended in onDestroy; after a successful setup it
 * queries products, then subscriptions, then owned purchases, acknowledges them and warns about
 * expired subscriptions.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.view.View;

import app.main.ActionPreference;
import app.main.AlarmPreference;
import app.main.AppHelper;
import app.main.BooleanCallback;
import app.main.UnlockCallback;
import app.settings.AppSettings;
import app.settings.BaseBillingFragment;
import app.settings.SettingsActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.gallatra.countdowns.R;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmChooseActivity;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmEasyActivity;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmSettings;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.BaseSettingsFragment;
import com.gallatra.gentlewakeup.SettingsStuff.Countdown.CountdownListActivity;
import com.gallatra.gentlewakeup.SettingsStuff.Workouts.WorkoutsSettingsActivity;
import com.google.firebase.analytics.FirebaseAnalytics;

import alarm.AlarmEditData;

import sleep.FallSettingsData;

import billing.BillingPurchaseListener;
import billing.BillingSetupListener;
import billing.SkuDetailsListener;

import logging.Logger2;

import java.util.List;

/**
 * Hosts SettingsFragment; the fragment field keeps the instance created by the most recent
 * onCreate.
 */
public class AppSettingsActivity extends SettingsActivity {
    SettingsFragment fragment;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger2.ErrorLog.log("",  "AppSettingsActivity OnCreate Start");

        super.onCreate(savedInstanceState);
        // A new fragment is created on every onCreate, including recreation, and handed to
        // attachFragment along with the saved state.
        fragment = new SettingsFragment();
        attachFragment(fragment, savedInstanceState);

        Logger2.ErrorLog.log("",  "AppSettingsActivity OnCreate End");

    }

    
    /**
     * Preference fragment that also acts as purchase listener and setup listener for its own
     * BillingClient. Both the client and the analytics instance are created in onCreate and are
     * passed to the base class's purchase helpers.
     */
    public static class SettingsFragment extends BaseBillingFragment implements BillingPurchaseListener, BillingSetupListener {
        PreferenceCategory settingsCategory;
        PreferenceCategory alarmsCategory;
        PreferenceCategory askLikeCategory;
        PreferenceCategory aboutCategory;
        BillingClient billingClient;
        FirebaseAnalytics analytics;
        Preference votePreference;
        Preference unlockPreference;
        Preference getGentleWakeupPreference;
        Preference weatherAlexaPreference;

        @Override
        public void refreshUi() {
            // The version label depends on purchaseHelper.appSettings, so the About title is
            // rebuilt whenever the UI is refreshed, for example after a purchase changes the
            // settings.
            aboutCategory.setTitle(context.getString(R.string.About) + " " + AppHelper.appVersionLabel(context, true, purchaseHelper.appSettings));
        }

        public void updateAlarmList() {
            Logger2.ErrorLog.log("",  "updateAlarmList Begin, alarms!=null " + String.valueOf(alarmsCategory != null));

            // Clears the category first so repeated calls do not duplicate rows; the "+" action is
            // removed too and appended again at the end of each call.
            alarmsCategory.removeAll();

            // Rows follow getSortedAlarms, which need not match the order of alarmSettings.
            // Indexes are therefore looked up with indexOf on alarmSettings instead of taken from
            // the loop position.
            for (final AlarmSettings currAlarm : purchaseHelper.alarmManagement.getSortedAlarms()) {

                final AlarmPreference alarmPreference = new AlarmPreference(context);
                alarmPreference.setTitle(AppHelper.alarmTitle(context, currAlarm, purchaseHelper.appSettings));
                alarmPreference.setSummary(AppHelper.alarmSummary(context, currAlarm));
                // The alarm object is stored on the row, so both listeners can read it back and
                // find its index in alarmSettings.
                alarmPreference.alarm = currAlarm;
                alarmPreference.setChecked(currAlarm.alarmActive);
                
                // Returns true at once, so the switch shows the new state immediately. The
                // decision from checkAlarmAllowed arrives through its callback, and a refusal
                // resets the switch to the stored alarmActive value.
                alarmPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        AppHelper.checkAlarmAllowed(context, purchaseHelper.alarmManagement, purchaseHelper.appSettings, activity, new BooleanCallback() {
                            @Override
                            public void onResult(boolean refuse) {
                                // refuse is true when the alarm may not be turned on. Only when it
                                // is false does the new value reach the alarm and storage.
                                if (!refuse) {
                                    ((AlarmPreference)preference).alarm.alarmActive = (Boolean)newValue;
                                    // The whole alarm list is saved first and skipTimeStamp is
                                    // reset to 0. Only then is the single alarm persisted with its
                                    // index in the unsorted list. For example, if the screen shows
                                    // B first but alarmSettings is [A, B], the index passed is 1.
                                    SharedPreferences.Editor editor = AppHelper.getAppPreferences(context).edit();
                                    purchaseHelper.alarmManagement.saveAlarms(editor);
                                    editor.apply();
                                    purchaseHelper.appSettings.skipTimeStamp = 0;
                                    AlarmEditData editData = new AlarmEditData();
                                    editData.alarm = ((AlarmPreference)preference).alarm;
                                    editData.index = purchaseHelper.alarmManagement.alarmSettings.indexOf(((AlarmPreference)preference).alarm);
                                    AppHelper.persistAlarm(context, purchaseHelper, editData);
                                } else ((AlarmPreference)preference).setChecked(((AlarmPreference)preference).alarm.alarmActive);
                            }
                        });

                        return true;
                    }
                });

                // Tapping the row itself, rather than the switch, opens the editor for this
                // existing alarm with isNew false.
                alarmPreference.listener = new AlarmPreference.AlarmPreferenceListener() {
                    @Override
                    public void onAlarmSelected(AlarmPreference pref) {
                        AlarmSettings alarm = pref.alarm;
                        openAlarmEditor(alarm, purchaseHelper.alarmManagement.alarmSettings.indexOf(alarm), false);
                    }
                };
                alarmsCategory.addPreference(alarmPreference);
            }

            // The "+" row marks the alarm product as the current inAppInfo and starts
            // AlarmChooseActivity with request code 4, through the fragment that the activity
            // holds. A result for code 4 adds the chosen alarm in onActivityResult.
            ActionPreference addPreference = new ActionPreference(context, "+", true, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlarmEditData editData = new AlarmEditData();
                    purchaseHelper.inAppInfo = purchaseHelper.appSettings.alarmProduct;
                    BaseSettingsFragment.launchSettingsActivity(activity.settingsFragment, purchaseHelper, editData, 4, AlarmChooseActivity.class);
                }
            });
            alarmsCategory.addPreference(addPreference);

            Logger2.ErrorLog.log("",  "updateAlarmList End");
        }

        /**
         * Packs alarm, index and isNew into AlarmEditData and opens AlarmEasyActivity with request
         * code 2. Its result replaces purchaseHelper's state from the returned intent and rebuilds
         * the alarm list. index must be the alarm's position in alarmSettings, not its position on
         * screen.
         */
        public void openAlarmEditor(AlarmSettings alarm, int index, boolean isNew) {
            AlarmEditData editData = new AlarmEditData();
            editData.alarm = alarm;
            editData.index = index;
            editData.isNew = isNew;
            purchaseHelper.inAppInfo = purchaseHelper.appSettings.alarmProduct;
            BaseSettingsFragment.launchSettingsActivity(this, purchaseHelper, editData, 2, AlarmEasyActivity.class);
        }



        @Override
        public void onPurchasesUpdated(BillingResult responseCode, List<Purchase> purchases) {
            // Updates are forwarded to the base class's four-argument overload only while the
            // fragment is resumed; at other times they are not handled here.
            if (isResumed()) onPurchasesUpdated(responseCode, purchases, billingClient, analytics);
        }

        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {
            Logger2.ErrorLog.log("InApp",  "onBillingSetupFinished");

            // Each query is nested inside the previous one's callback. Nothing runs unless setup
            // succeeded, and any non-OK response ends the chain at that step without a message.
            if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {

                // First step: product details are fetched; skuList is later passed on to the
                // expiry check.
                AppHelper.queryNightDayProducts(billingClient, purchaseHelper.appSettings, new SkuDetailsListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, final List<SkuDetails> skuList) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                            // Second step: subscription details are fetched. Only after that
                            // succeeds are the owned purchases read.
                            AppHelper.querySubscriptions(billingClient, purchaseHelper.appSettings, new SkuDetailsListener() {
                                @Override
                                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> subscrSkuList) {
                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                        // These overloads take only the client and return the
                                        // owned purchases directly, so both lists are available on
                                        // the next lines.
                                        List<Purchase> ownedSubscriptions = AppHelper.querySubscriptions(billingClient);
                                        List<Purchase> ownedProductPurchases = AppHelper.queryInAppPurchases(billingClient);

                                        // Both owned lists are acknowledged before the expiry
                                        // check and the subscription state check run.
                                        acknowledgePurchases(ownedProductPurchases, billingClient, analytics);
                                        acknowledgePurchases(ownedSubscriptions, billingClient, analytics);

                                        Logger2.ErrorLog.log("InApp",  "ownedSubscriptions: " + AppHelper.purchaseNames(ownedSubscriptions));
                                        Logger2.ErrorLog.log("InApp",  "ownedProducts: " + AppHelper.purchaseNames(ownedProductPurchases));

                                        SharedPreferences prefs = AppHelper.getAppPreferences(context);
                                        // Subscriptions unlocked here that are no longer owned
                                        // are locked again and named; the product list is not
                                        // needed for that. An empty string means nothing
                                        // expired.
                                        String undefinedButExpiredStuff = AppHelper.findExpiredPurchases(purchaseHelper, prefs, purchaseHelper.appSettings.subscriptionProducts, AppHelper.purchaseNames(ownedSubscriptions), skuList );
                                        // The dialog appears only when something expired. Its text
                                        // is the expired message, the returned names and the renew
                                        // message, each on its own line, and its OK button only
                                        // closes it.
                                        if (!undefinedButExpiredStuff.isEmpty()) {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                            String alertText = context.getString(R.string.expired_purchase) + "\n" + undefinedButExpiredStuff +
                                                    "\n" + context.getString(R.string.renew_purchase);
                                            Logger2.ErrorLog.log("InApp",  alertText );
                                            builder.setMessage(alertText);
                                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            });
                                            final AlertDialog alert = builder.create();
                                            alert.show();

                                        }

                                        // Runs whether or not the dialog was shown, once all three
                                        // queries have succeeded.
                                        AppHelper.checkSubscriptionState(billingClient, purchaseHelper.appSettings, context);
                                    }
                                }
                            });
                        }
                    }
                });


            }


        }

        /**
         * Empty, so a lost connection is not retried here; the query chain runs only after the
         * connection started in onCreate.
         */
        @Override
        public void onBillingServiceDisconnected() {
        }


        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data)
        {
            Logger2.ErrorLog.log("",  "SettingsFragment onActivityResult requestCode: " + requestCode + " resultCode: " + resultCode + " data != null " + String.valueOf(data != null));

            // Any result other than RESULT_OK, such as a back press, leaves all state unchanged.
            // Returning first also means the branches below are only reached with an OK result
            // before they read data.
            if (resultCode != Activity.RESULT_OK)
            {
                return;
            }

            // Request codes: 4 is a newly chosen alarm, 2 is the alarm editor, 0 is one of the
            // feature screens, 3 is sleep-timer sound data. Other codes, such as 901, match no
            // branch and change nothing.
            if (requestCode == 4) {
                AlarmEditData editData = new AlarmEditData();
                editData.restoreFromIntent(data);
                // The new alarm is appended, so size() - 1 is its position. It is persisted before
                // the editor opens, which means leaving the editor still keeps a saved alarm, and
                // the list shows it whatever result the editor gives.
                purchaseHelper.alarmManagement.alarmSettings.add(editData.alarm);
                editData.index = purchaseHelper.alarmManagement.alarmSettings.size() -1;
                AppHelper.persistAlarm(context, purchaseHelper, editData);
                updateAlarmList();


                // Reopens the editor with isNew true at the same appended index. For example, with
                // three alarms before, the new one sits at index 3.
                openAlarmEditor(editData.alarm, purchaseHelper.alarmManagement.alarmSettings.size() -1, true);
            } else if (requestCode == 2) {
                // The whole purchaseHelper state is replaced from the editor's intent, so the list
                // is rebuilt afterwards to show it.
                purchaseHelper.restoreFromIntent(data, context);
                updateAlarmList();
                finishPurchaseFlow();
            } else if (requestCode == 0) {
                // Feature screens return the complete AppSettings as a serialized extra, which
                // replaces the current settings object.
                purchaseHelper.appSettings = (AppSettings)data.getSerializableExtra("appSettings");
                finishPurchaseFlow();
            } else if (requestCode == 3) {
                // Only the sleep-timer sound is taken from this result; the rest of appSettings is
                // kept.
                FallSettingsData intentReader = new FallSettingsData();
                intentReader.readFromIntent(data);
                purchaseHelper.appSettings.sleepTimerSound = intentReader.fallSettings;
                finishPurchaseFlow();
            }
        }


        @Override
        public void onCreate(final Bundle savedInstanceState) {

            Logger2.ErrorLog.log("",  "SettingsFragment OnCreate Start");

            super.onCreate(savedInstanceState);

            // Analytics is obtained before billing starts, because the purchase and acknowledge
            // calls pass it along.
            analytics = FirebaseAnalytics.getInstance(context);

            // The XML must be loaded before any findPreference call; each lookup below depends on
            // a key defined there.
            addPreferencesFromResource(R.xml.pref_settings);

            aboutCategory = (PreferenceCategory)findPreference("about");
            askLikeCategory = (PreferenceCategory)findPreference("askLike");
            settingsCategory = (PreferenceCategory)findPreference("settings");
            alarmsCategory = (PreferenceCategory)findPreference("alarms");

            // The general settings entry is always removed from the tree on this screen.
            AppHelper.removePreferenceFromTree(this, findPreference("generalSettings"));

            Preference powerNapSettings = findPreference("powerNapSettings");
            // Power nap, sleep timer, lamp and night mode entries stay only in a non-pro build
            // when no product is in focus (inAppInfo null). A click sets inAppInfo to that
            // feature's product and starts its screen with code 0, whose result replaces
            // appSettings.
            if (AppHelper.isProBuild() || (purchaseHelper.inAppInfo != null)) settingsCategory.removePreference(powerNapSettings);
            else {
                powerNapSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        purchaseHelper.inAppInfo = purchaseHelper.appSettings.powerNapProduct;
                        startActivityForClass(0, PowerNapEasyActivity.class);
                        return true;
                    }
                });
            }

            Preference sleepTimerSettings = findPreference("sleepTimerSettings");
            if (AppHelper.isProBuild() || (purchaseHelper.inAppInfo != null)) settingsCategory.removePreference(sleepTimerSettings);
            else {
                sleepTimerSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        purchaseHelper.inAppInfo = purchaseHelper.appSettings.sleepTimerProduct;
                        startActivityForClass(0, SleepTimerEasyActivity.class);
                        return true;
                    }
                });
            }


            Preference lampSettings = findPreference("lampSettings");
            // Same condition as the neighbouring entries, written the other way round: the entry
            // is kept when neither holds and removed otherwise.
            if (!AppHelper.isProBuild() && (purchaseHelper.inAppInfo == null)) {
                lampSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        purchaseHelper.inAppInfo = purchaseHelper.appSettings.softLightProduct;
                        startActivityForClass(0, LampSettingsActivity.class);
                        return true;
                    }
                });
            } else settingsCategory.removePreference(lampSettings);

            Preference nightModeSettings = findPreference("nightModeSettings");
            if (AppHelper.isProBuild() || (purchaseHelper.inAppInfo != null)) settingsCategory.removePreference(nightModeSettings);
            else {
                nightModeSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        purchaseHelper.inAppInfo = purchaseHelper.appSettings.nightModeProduct;
                        startActivityForClass(0, NightModeEasyActivity.class);
                        return true;
                    }
                });
            }

            Preference weatherSettings = findPreference("weatherSettings");
            // Weather, workouts and countdowns work the other way: each stays only when inAppInfo
            // names that product, comparing productId while ignoring case. With inAppInfo null all
            // three are removed.
            if ((purchaseHelper.inAppInfo != null) && (purchaseHelper.inAppInfo.productId.equalsIgnoreCase(purchaseHelper.appSettings.weatherProduct.productId))) {
                weatherSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        purchaseHelper.inAppInfo = purchaseHelper.appSettings.weatherProduct;
                        startActivityForClass(0, WeatherEasyActivity.class);
                        return true;
                    }
                });
            } else settingsCategory.removePreference(weatherSettings);


            Preference workoutSettings = findPreference("workoutSettings");

            if ((purchaseHelper.inAppInfo != null) && (purchaseHelper.inAppInfo.productId.equalsIgnoreCase(purchaseHelper.appSettings.workoutsProduct.productId))) {
                workoutSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        purchaseHelper.inAppInfo = purchaseHelper.appSettings.workoutsProduct;
                        startActivityForClass(0, WorkoutsSettingsActivity.class);
                        return true;
                    }
                });
            } else settingsCategory.removePreference(workoutSettings);


            Preference countdownSettings = findPreference("countdownSettings");

            if ((purchaseHelper.inAppInfo != null) && (purchaseHelper.inAppInfo.productId.equalsIgnoreCase(purchaseHelper.appSettings.countdownsProduct.productId))) {
                countdownSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        purchaseHelper.inAppInfo = purchaseHelper.appSettings.countdownsProduct;
                        startActivityForClass(0, CountdownListActivity.class);
                        return true;
                    }
                });
            } else settingsCategory.removePreference(countdownSettings);

            getGentleWakeupPreference = findPreference("getGentleWakeup");
            // The summary is set before the pro check, so it is already in place when the entry is
            // kept.
            getGentleWakeupPreference.setSummary(AppHelper.getFullAppSummary(context));
            

            // Shown only in a pro build, where it opens the store listing.
            if (!AppHelper.isProBuild()) AppHelper.removePreferenceFromTree(this, getGentleWakeupPreference);
            else {
                getGentleWakeupPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        AppHelper.openPlayStoreListing(context);
                        return true;
                    }
                });
            }

            weatherAlexaPreference = findPreference("weatherAlexa");
            // Uses the same weather-product condition as the weather entry, so the two are shown
            // or removed together.
            if ((purchaseHelper.inAppInfo != null) && (purchaseHelper.inAppInfo.productId.equalsIgnoreCase(purchaseHelper.appSettings.weatherProduct.productId))) {
                weatherAlexaPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        AppHelper.openAmazonSkillsStore(context);
                        return true;
                    }
                });
            } else AppHelper.removePreferenceFromTree(this, weatherAlexaPreference);

            Preference preference = findPreference("facebook");
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    AppHelper.openUrl(context, "http://facebook.com/example.page");
                    return true;
                }
            });

            Preference videoDemo = findPreference("videoDemo");

            // Both the video demo and the premium entry are removed in a pro build.
            if (AppHelper.isProBuild()) aboutCategory.removePreference(videoDemo );
            else {
                videoDemo.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        AppHelper.openVideoDemo(context);
                        return true;
                    }
                });
            }

            Preference buyPremium = findPreference("buyPremium");

            if (AppHelper.isProBuild()) askLikeCategory.removePreference(buyPremium);
            else {
                // Clears inAppInfo before starting the premium screen with code 901, so no single
                // product is in focus.
                buyPremium.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        AppHelper.logLockedPreference(context, preference);
                        purchaseHelper.inAppInfo = null;
                        activity.settingsFragment.startActivityForClass(901, PremiumPreferenceActivity.class);
                        return true;
                    }
                });
            }

            // Read once at creation; further down it hides the unlock entry after an unlock has
            // already happened.
            boolean noShowTextExtension = AppHelper.getAppPreferences(context).getBoolean("noShowTextExtension", false);


            Preference moreApps = findPreference("moreApps");
            moreApps.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    AppHelper.openMoreApps(context);
                    return true;
                }
            });

            preference = findPreference("share");
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    AppHelper.recommendApp(context);
                    return true;
                }
            });

            preference = findPreference("fiveStarRating");
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    AppHelper.openPlayStoreApp(context);
                    return true;
                }
            });

            Preference article = findPreference("article");
            // The article entry is always removed.
            AppHelper.removePreferenceFromTree(this, article);

            Preference feedback = findPreference("feedback");

            // In a non-pro build a click opens a confirmation dialog that cannot be cancelled by
            // tapping outside it. Sending passes the alarm list and settings to the feedback mail,
            // and Cancel just closes the dialog.
            if (AppHelper.isProBuild()) AppHelper.removePreferenceFromTree(this, feedback);
            else {
                feedback.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);

                        builder.setTitle(R.string.feedback);
                        builder.setMessage(context.getString(R.string.askSendFeedback) + "\n\n" + context.getString(R.string.send_gmail));

                        builder.setCancelable(false);

                        builder.setPositiveButton(R.string.sendFeedback,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        AppHelper.sendFeedbackEmail(context, purchaseHelper.alarmManagement, purchaseHelper.appSettings);
                                    }
                                });
                        builder.setNegativeButton(R.string.cancel, null);

                        AlertDialog helpDialog = builder.create();
                        helpDialog.show();

                        return true;
                    }
                });

            }

            votePreference = findPreference("vote");

            // surveyEligible is read only here, so its value when the fragment is created decides
            // whether the entry is shown.
            if (AppHelper.surveyEligible) {
                votePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        AppHelper.rateApp(context);
                        return true;
                    }
                });

            } else askLikeCategory.removePreference(votePreference);

            // The translation entry is set up inside the askLike group, which is looked up again
            // by key.
            AppHelper.setupTranslationPreference(this, context, "translation", (PreferenceGroup)findPreference("askLike"));


            preference = findPreference("troubleshooting");
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {

                    AppHelper.openUrl(context, "http://support.example/app-support");

                    return true;
                }
            });

            unlockPreference = findPreference("unlock");
            // Shown only in a pro build while noShowTextExtension is still false. A successful
            // unlock stores the flag as true, so later creations of this screen hide the entry,
            // and then calls finishPurchaseFlow.
            if (!AppHelper.isProBuild() || (noShowTextExtension)) AppHelper.removePreferenceFromTree(this, unlockPreference);
            else {
                unlockPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {

                        AppHelper.unlockWithCallback(purchaseHelper.appSettings.noAdsProduct.productId, context, purchaseHelper.appSettings, new UnlockCallback()   {
                            @Override
                            public void onUnlocked() {
                                Logger2.ErrorLog.log("",  "onUnlocked: " + purchaseHelper.appSettings.toString());

                                SharedPreferences.Editor editor = AppHelper.getAppPreferences(context).edit();
                                editor.putBoolean("noShowTextExtension", true);
                                editor.apply();

                                finishPurchaseFlow();
                            }
                        });
                        return true;
                    }
                });
            }



            // Called once after all entries are wired, before the alarm list and billing are set
            // up.
            finishPurchaseFlow();

            // In a pro build, or when the screen is focused on a product, the whole alarm category
            // is removed. Otherwise it is filled here, and later calls to updateAlarmList act on
            // this category.
            if (AppHelper.isProBuild() || (purchaseHelper.inAppInfo != null)) getPreferenceScreen().removePreference(alarmsCategory);
            else updateAlarmList();


            // The fragment is the purchase listener, and pending purchases are enabled on the
            // builder before build.
            billingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();

            // The fragment is also the setup listener, so onBillingSetupFinished starts the query
            // chain when the connection is ready.
            billingClient.startConnection(SettingsFragment.this);

            Logger2.ErrorLog.log("",  "SettingsFragment OnCreate End");
        }

        @Override
        public void onStop() {
            // Only delegates to the base class; the billing connection stays open until onDestroy.
            super.onStop();
        }

        @Override
        public void onDestroy() {
            // Ends the connection that onCreate started, so no service or listener is left bound.
            billingClient.endConnection();
            super.onDestroy();
        }
    }
}
