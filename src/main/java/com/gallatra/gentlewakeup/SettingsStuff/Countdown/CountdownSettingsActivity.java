/*
 * Countdown settings screen: a preference fragment edits the CountdownItem's wake-up time, style,
 * repeat mode, anniversary flags and visibility flags. Each listener writes its change into
 * countdownItem.config and then calls refreshUi, which updates the summaries and, through
 * CountdownFragment.refreshUi, saves the config and broadcasts an update. Style selection runs
 * through a separate chooser activity. Its answer is an index that the activity maps back through
 * the static styleValues array, which the fragment filled in onCreate.
 */
package com.gallatra.gentlewakeup.SettingsStuff.Countdown;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.util.Log;
import android.widget.TimePicker;

import com.gallatra.countdowns.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.main.AppHelper;

import countdown.CountdownConfig;
import countdown.CountdownData;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

public class CountdownSettingsActivity extends CountdownActivity {
    CountdownPreferenceFragment preferenceFragment;

    /**
     * styleLabels and styleValues are parallel arrays shared by the fragment and the activity; the
     * same index names one style in both. They are filled in the fragment's onCreate, so they are
     * only usable after it has run.
     */
    static CharSequence[] styleLabels;
    static CharSequence[] styleValues;

    public static class CountdownPreferenceFragment extends CountdownFragment {
        Preference timePreference;
        Preference stylePreference;
        ListPreference repeatPreference;
        MultiSelectListPreference anniversariesPreference;
        MultiSelectListPreference visiblePreference;
        FirebaseAnalytics analytics;

        @Override
        public void refreshUi(){
            // Countdown style:
            stylePreference.setSummary(AppHelper.lookupEntryByValue(
                    countdownItem.config.style, styleLabels, styleValues));

            repeatPreference.setSummary(
                    AppHelper.findStringEntryTitle(countdownItem.config.repeat, repeatPreference));

            // Time:
            {
                Calendar now = Calendar.getInstance();
                timePreference.setSummary(countdownItem.config.formatTime(now));
            }

            // Anniversaries:
            anniversariesPreference.setSummary(countdownItem.config.describeRepeat(context));

            // Visible
            visiblePreference.setSummary(countdownItem.config.describeLastFlags(context));

            super.refreshUi();
        }

        /**
         * Adds the key only when the config has the flag. The keys here must match those used in
         * applyFlag, or a selection would not round-trip.
         */
        private void collectFlag(Set<String> selection, String key, int flag){
            if (countdownItem.config.hasFlag(flag)) {
                selection.add(key);
            }
        }

        /**
         * Sets the flag when the key is selected and clears it otherwise. Flags that are never
         * passed in stay as they are. For example, the anniversary listener does not touch the
         * visible flags.
         */
        private void applyFlag(HashSet selected, String key, int flag){
            if (selected.contains(key)){
                countdownItem.config.addFlag(flag);
            }else{
                countdownItem.config.clearFlag(flag);
            }
        }

        /**
         * Translates the 17 anniversary flags into the string keys the multi-select list shows as
         * checked.
         */
        private void loadAnniversarySelection(){
            HashSet<String> selected = new HashSet<>();
            collectFlag(selected, "yearly", CountdownConfig.REPEAT_YEARLY);
            collectFlag(selected, "monthly", CountdownConfig.REPEAT_MONTHLY);
            collectFlag(selected, "weekly", CountdownConfig.REPEAT_WEEKLY);
            collectFlag(selected, "every25month", CountdownConfig.EVERY_25_MONTHS);
            collectFlag(selected, "every10month", CountdownConfig.EVERY_10_MONTHS);
            collectFlag(selected, "every5month", CountdownConfig.EVERY_5_MONTHS);
            collectFlag(selected, "every25week", CountdownConfig.EVERY_25_WEEKS);
            collectFlag(selected, "every10week", CountdownConfig.EVERY_10_WEEKS);
            collectFlag(selected, "every5week", CountdownConfig.EVERY_5_WEEKS);
            collectFlag(selected, "every100day", CountdownConfig.EVERY_100_DAYS);
            collectFlag(selected, "every25day", CountdownConfig.REPEAT_EVERY_25_DAYS);
            collectFlag(selected, "every10day", CountdownConfig.REPEAT_EVERY_10_DAYS);
            collectFlag(selected, "every5day", CountdownConfig.REPEAT_EVERY_5_DAYS);
            collectFlag(selected, "funnyDayNumbers", CountdownConfig.FUNNY_DAY_NUMBERS);
            collectFlag(selected, "funnyWeekNumbers", CountdownConfig.FUNNY_WEEK_NUMBERS);
            collectFlag(selected, "funnyMonthNumbers", CountdownConfig.FUNNY_MONTH_NUMBERS);
            collectFlag(selected, "funnyFullNumbers", CountdownConfig.FUNNY_YEAR_MONTH_DAY_NUMBERS);
            anniversariesPreference.setValues(selected);
        }

        /**
         * Same translation as loadAnniversarySelection, for the 7 visibility flags.
         */
        private void loadVisibleSelection(){
            HashSet<String> selected = new HashSet<>();
            collectFlag(selected, "lastMonth", CountdownConfig.LAST_MONTH);
            collectFlag(selected, "last4Weeks", CountdownConfig.LAST_4_WEEKS);
            collectFlag(selected, "last3Weeks", CountdownConfig.LAST_3_WEEKS);
            collectFlag(selected, "last2Weeks", CountdownConfig.LAST_2_WEEKS);
            collectFlag(selected, "lastWeek", CountdownConfig.LAST_WEEK);
            collectFlag(selected, "last10Days", CountdownConfig.LAST_10_DAYS);
            collectFlag(selected, "showAnniversary", CountdownConfig.ANNIVERSARIES);
            visiblePreference.setValues(selected);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.pref_countdown_settings);
            // The style arrays are loaded here before any listener or refreshUi can read them.
            analytics = FirebaseAnalytics.getInstance(context);
            styleLabels = countdownItem.getStyleLabels(context);
            styleValues = countdownItem.getAllStyles(context);

            // countdown time
            timePreference = findPreference("countdownTime");
            timePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The dialog opens at the stored wake-up time and uses the 24-hour view. The
                    // chosen hour and minute go straight into the config and are saved by
                    // refreshUi.
                    TimePickerDialog timePickerDialog = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                            countdownItem.config.wakeUpHour = hour;
                            countdownItem.config.wakeUpMinute = minute;
                            refreshUi();
                        }
                    },
                            countdownItem.config.wakeUpHour,
                            countdownItem.config.wakeUpMinute,
                            true);
                    // The dialog cannot be cancelled, so it only closes by setting a time.
                    timePickerDialog.setCancelable(false);
                    timePickerDialog.show();
                    return true;
                }
            });

            // Style
            stylePreference = findPreference("countdownStyle");
            stylePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Builds one clone of the current config per style, with only the style
                    // changed. The chooser can then show every style with the user's other
                    // settings. The list order is the same as styleValues, so the index the
                    // chooser returns maps back to a style.
                    CountdownData countdownData = new CountdownData();

                    for (int i = 0; i < styleValues.length; i++) {
                        CountdownConfig adjustedConfig = countdownItem.config.clone();
                        adjustedConfig.style = styleValues[i].toString();
                        countdownData.countdowns.add(adjustedConfig);
                    }

                    // Let the user choose from all possible styles:
                    {
                        // Started from the activity with request code 1, so the answer arrives in
                        // CountdownSettingsActivity.onActivityResult as the "selectAnswer" extra.
                        // The current style and the list of styled configs are passed in.
                        AppHelper.startActivityForResultWith(activity, 1, purchaseHelper.appSettings, AppHelper.createLaunchIntent(
                                false
                                , false
                                , 0
                                , false
                                , purchaseHelper.appSettings.regionSettings.compactView
                                , false
                                , false
                                , 0
                                , false
                                , ""
                                , 0
                                , true
                                , 0
                                , purchaseHelper.appSettings.infoAlphaWakeupShow
                                , AppHelper.askingMode
                                , countdownItem.config.style
                                , countdownData
                                , false
                                , 0
                                , false
                                , null
                        ));
                    }
                    // Returning true tells the framework the click was handled.
                    return true;
                }
            });

            // Repeat mode
            repeatPreference = (ListPreference)findPreference("countdownRepeat");
            // The list is preset to the stored value so it opens with the current choice checked.
            repeatPreference.setValue(countdownItem.config.repeat);
            // The change listener stores the chosen repeat value. Request code 901 is one of the
            // codes CountdownFragment.onActivityResult excludes from restoring the item.
            AppHelper.showSoundPicker(repeatPreference, this , context, activity, purchaseHelper, 901, new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    countdownItem.config.repeat = (String)newValue;
                    // Update the summary text to the new value.
                    refreshUi();
                    return true;
                }
            }, null);

            findPreference("appearance").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Opens the appearance screen with request code 1. On return it goes through
                    // the restore path in CountdownFragment.onActivityResult.
                    openActivity(CountdownAppearanceActivity.class);
                    return true;
                }
            });

            findPreference("preview").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AppHelper.buildMirrorCountdown(activity, 1, purchaseHelper, countdownItem);
                    return true;
                }
            });

            anniversariesPreference = (MultiSelectListPreference) findPreference("countdownAnniversaries");
            // The checked state is loaded before the listener is attached, so the list opens with
            // the stored flags selected.
            loadAnniversarySelection();
            AppHelper.showSoundPicker(anniversariesPreference, this, context, activity, purchaseHelper, 901, new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The new value is the full set of checked keys. For example,
                    // {"yearly","every5day"} sets REPEAT_YEARLY and REPEAT_EVERY_5_DAYS and clears
                    // the other 15 anniversary flags.
                    HashSet selection = (HashSet)newValue;
                    applyFlag(selection, "yearly", CountdownConfig.REPEAT_YEARLY);
                    applyFlag(selection, "monthly", CountdownConfig.REPEAT_MONTHLY);
                    applyFlag(selection, "weekly", CountdownConfig.REPEAT_WEEKLY);
                    applyFlag(selection, "every25month", CountdownConfig.EVERY_25_MONTHS);
                    applyFlag(selection, "every10month", CountdownConfig.EVERY_10_MONTHS);
                    applyFlag(selection, "every5month", CountdownConfig.EVERY_5_MONTHS);
                    applyFlag(selection, "every25week", CountdownConfig.EVERY_25_WEEKS);
                    applyFlag(selection, "every10week", CountdownConfig.EVERY_10_WEEKS);
                    applyFlag(selection, "every5week", CountdownConfig.EVERY_5_WEEKS);
                    applyFlag(selection, "every100day", CountdownConfig.EVERY_100_DAYS);
                    applyFlag(selection, "every25day", CountdownConfig.REPEAT_EVERY_25_DAYS);
                    applyFlag(selection, "every10day", CountdownConfig.REPEAT_EVERY_10_DAYS);
                    applyFlag(selection, "every5day", CountdownConfig.REPEAT_EVERY_5_DAYS);
                    applyFlag(selection, "funnyDayNumbers", CountdownConfig.FUNNY_DAY_NUMBERS);
                    applyFlag(selection, "funnyWeekNumbers", CountdownConfig.FUNNY_WEEK_NUMBERS);
                    applyFlag(selection, "funnyMonthNumbers", CountdownConfig.FUNNY_MONTH_NUMBERS);
                    applyFlag(selection, "funnyFullNumbers", CountdownConfig.FUNNY_YEAR_MONTH_DAY_NUMBERS);
                    refreshUi();
                    return true;
                }
            }, null);

            // Visible
            visiblePreference = (MultiSelectListPreference) findPreference("countdownVisible");
            // A countdown bound to a widget (non-zero appWidgetId) gets no visibility option: the
            // preference is removed and its listener is never attached.
            if (countdownItem.appWidgetId != 0){
                AppHelper.removePreferenceFromTree(this, visiblePreference);
            }else{
                loadVisibleSelection();
                AppHelper.showSoundPicker(visiblePreference, this, context, activity, purchaseHelper, 901, new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        HashSet selection = (HashSet)newValue;
                        applyFlag(selection, "lastMonth", CountdownConfig.LAST_MONTH);
                        applyFlag(selection, "last4Weeks", CountdownConfig.LAST_4_WEEKS);
                        applyFlag(selection, "last3Weeks", CountdownConfig.LAST_3_WEEKS);
                        applyFlag(selection, "last2Weeks", CountdownConfig.LAST_2_WEEKS);
                        applyFlag(selection, "lastWeek", CountdownConfig.LAST_WEEK);
                        applyFlag(selection, "last10Days", CountdownConfig.LAST_10_DAYS);
                        applyFlag(selection, "showAnniversary", CountdownConfig.ANNIVERSARIES);
                        refreshUi();
                        return true;
                    }
                }, null);
            }
            // Fills all summaries once at startup. Through the superclass this also saves the
            // config and sends an update before the user has changed anything.
            refreshUi();
        }
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("", "CountdownSettingsActivity");
        // The fragment is kept in a field because onActivityResult needs it to apply the chosen
        // style. initWithFragment attaches it and restores its item from the saved bundle or the
        // launch intent.
        preferenceFragment = new CountdownPreferenceFragment();
        initWithFragment(preferenceFragment, savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results that carry "selectAnswer" are handled here. Other request-code-1 results go
        // straight to the superclass.
        if(requestCode==1 && resultCode==RESULT_OK && data!=null && data.hasExtra("selectAnswer")) {
            // The index points into styleValues. For example, 2 selects styleValues[2], the style
            // of the third config built in the style click listener. A missing extra defaults to
            // 0, the first style.
            int selected = data.getIntExtra("selectAnswer", 0);
            preferenceFragment.countdownItem.config.setStyle(styleValues[selected].toString());
            // The view is re-inflated because the layout depends on the style, then refreshUi
            // saves and broadcasts the new style.
            preferenceFragment.inflateCountdownView();
            preferenceFragment.refreshUi();

            // Analytics:
            Bundle bundle = new Bundle();
            // Logs the chosen style value with the analytics event.
            bundle.putString("countdownStyle", preferenceFragment.countdownItem.config.style);
            FirebaseAnalytics.getInstance(this).logEvent("my_select_countdown", bundle);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}
