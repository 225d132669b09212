/*
 * Builds the top settings screen for one alarm and keeps its summaries in step with
 * settings.alarm. The activity attaches the fragment and gives it a DeviceCapabilities instance.
 * The fragment's onCreate then loads the preference XML, looks up each entry, wires click
 * listeners that open sub-screens, and wires change listeners that write the new value into
 * settings.alarm and call applySettings. refreshUi rebuilds every summary from settings.alarm. It
 * runs last in onCreate and again after any activity result, so it needs every preference field
 * assigned first.
 */
package com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings;

import app.audio.DeviceCapabilities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.SwitchPreference;

import com.gallatra.countdowns.R;

import app.main.AlarmUtils;
import app.main.AppHelper;
import app.main.ActionCallback;

import base.BaseSettingsActivity;

import logging.Logger2;

// Settings for one alarm.
public class AlarmSettingsActivity extends BaseSettingsActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AlarmSettingsFragment fragment = new AlarmSettingsFragment();
        attachFragment(fragment, savedInstanceState);
        // The fragment's onCreate and refreshUi call hasVibrator on this field, so it must
        // hold a value before either of them runs.
        fragment.deviceCapabilities = DeviceCapabilities.getInstance(this);
    }



    /**
     * Top screen of one alarm. It shows a summary for each sub-screen, the alarm name, the wake-up
     * limit and the app to start. Every edit goes into settings.alarm and is saved with
     * applySettings.
     */
    public static class AlarmSettingsFragment extends BaseSettingsFragment {

        /**
         * Kept as a field because both refreshUi and the change listener's dialog buttons read or
         * reset it; its values are minute counts stored as strings.
         */
        ListPreference maxWakeUpMinutesPreference;

        /**
         * These entries only open sub-screens; they are fields so refreshUi can rewrite their
         * summaries after the sub-screens return.
         */
        Preference lightSettingsPreference;
        Preference soundSettingsPreference;
        Preference vibrationSettingsPreference;
        Preference snoozeSettingsPreference;
        Preference wakeupShowSettingsPreference;
        Preference startAppPreference;
        SwitchPreference startAppEnabledPreference;


        public DeviceCapabilities deviceCapabilities;

        /**
         * Picks one of three summaries. Inactive gives "no". Active with zero minutes gives "yes".
         * Active with a nonzero value gives the gentle-increase text filled with the minutes as
         * formatted by AppHelper.formatStartMinutes, e.g. active and 15 gives
         * increment_gently_time applied to formatStartMinutes(15).
         */
        public void setYesNoOrDurationSummary(Preference preference, boolean active, int minutesFullPower) {
            String summary;
            if (!active) {
                summary = this.context.getString(R.string.no);
            } else {
                if (minutesFullPower != 0) {
                    summary = String.format(this.context.getString(R.string.increment_gently_time),
                            AppHelper.formatStartMinutes(this.context,minutesFullPower));
                } else {
                    summary = this.context.getString(R.string.yes);
                }
            }
            preference.setSummary(summary);
        }

        /**
         * Snooze summary is "no" when snoozing is off; otherwise it joins, with single spaces, the
         * silent-minutes text (length and allowed minutes), the snooze-count limit and, only if
         * auto-snooze is on, the auto-snooze time.
         */
        void updateSnoozeSummary() {
            String summary;
            if (!settings.alarm.snoozePossible) {
                summary = this.context.getString(R.string.no);
            } else {
                summary = String.format(this.context.getString(R.string.silentMinutes),
                        settings.alarm.snoozeLengthMinutes,
                        settings.alarm.snoozePossibleMinutes);
                summary += " "+String.format(
                        this.context.getString(R.string.limit_to_snoozes),settings.alarm.snoozePossibleTimes);

                if (settings.alarm.snoozeAutoEnabled) {
                    summary +=" "+String.format(
                            this.context.getString(R.string.snooze_auto_summary),
                            settings.alarm.snoozeAutoTime);
                }
            }
            snoozeSettingsPreference.setSummary(summary);
        }

        /**
         * Reads settings.alarm only and writes summaries and enabled states, so it can be called
         * any number of times; it dereferences every preference field, so it must run after
         * onCreate has assigned them.
         */
        @Override
        public void refreshUi() {
            setYesNoOrDurationSummary(lightSettingsPreference,
                    settings.alarm.lightActive,
                    settings.alarm.lightStartMinutes);

            setYesNoOrDurationSummary(soundSettingsPreference,
                    settings.alarm.soundActive,
                    settings.alarm.soundStartMinutes);

            // Without a vibrator, onCreate took the vibration entry off the screen, so its summary
            // is not computed.
            if (deviceCapabilities.hasVibrator()) {
                setYesNoOrDurationSummary(vibrationSettingsPreference,
                        settings.alarm.vibrationActive,
                        settings.alarm.vibrationStartMinutes);
            }

            updateSnoozeSummary();

            // In quick mode onCreate removed the name entry, so findPreference would not find it
            // here and setSummary would be called on null.
            if (!settings.quickMode) {
                findPreference("alarmName").setSummary(settings.alarm.name);
            }

            // Shows the list entry title matching the stored minutes inside the maxWakeUpExplain
            // text, not the raw number.
            maxWakeUpMinutesPreference.setSummary(String.format(this.context.getString(R.string.maxWakeUpExplain),
                    AppHelper.findIntEntryTitle(settings.alarm.maxWakeUpMinutes,maxWakeUpMinutesPreference)));


            // Starts empty and gains one item per enabled wake-up screen, in the order good
            // morning, weather, workout, countdowns; e.g. only showGoodMorning and showCountdowns
            // give those two items joined by AlarmUtils.appendItem.
            String appearsWhenWakeup="";
            if (settings.alarm.showGoodMorning) {
                appearsWhenWakeup = AlarmUtils.appendItem(appearsWhenWakeup
                        , this.context.getString(R.string.good_morning_screen));
            }
            if (settings.alarm.weatherAnimation) {
                appearsWhenWakeup = AlarmUtils.appendItem(appearsWhenWakeup
                        , this.context.getString(R.string.weather_forecast));
            };
            if (settings.alarm.showWorkout) {
                appearsWhenWakeup = AlarmUtils.appendItem(appearsWhenWakeup
                        , this.context.getString(R.string.workout));
            };
            if (settings.alarm.showCountdowns) {
                appearsWhenWakeup = AlarmUtils.appendItem(appearsWhenWakeup
                        , this.context.getString(R.string.countdowns));
            };
            // With nothing enabled the list stays empty and the summary falls back to "no".
            if (appearsWhenWakeup.isEmpty()) {
                appearsWhenWakeup = this.context.getString(R.string.no);
            };
            wakeupShowSettingsPreference.setSummary(appearsWhenWakeup);


            // The app chooser is clickable only while starting an app is switched on.
            startAppPreference.setEnabled(settings.alarm.startAppEnabled);

            // A null or empty package leaves the summary as it was; otherwise the installed app's
            // label is looked up.
            if (settings.alarm.startApp != null && !settings.alarm.startApp.isEmpty()) {

                try {
                    final PackageManager pm = this.context.getPackageManager();
                    ApplicationInfo ai;
                    ai = pm.getApplicationInfo(settings.alarm.startApp, 0);

                    this.startAppPreference.setSummary(ai.loadLabel(pm).toString());
                } catch (Exception e) {
                    Logger2.ErrorLog.logException(e);
                    this.startAppPreference.setSummary(R.string.error);
                }
            }

        }


        /**
         * Any returning activity triggers a full summary rebuild from settings.alarm.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            refreshUi();
        }



        /**
         * Order matters: the XML must be loaded before any findPreference, deviceCapabilities must
         * already be set, and refreshUi comes last once every field is assigned.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.pref_alarm);

            lightSettingsPreference = findPreference("lightSettings");


            lightSettingsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    startSubActivity(LightSettingsActivity.class);
                    return true;
                }
            });

            soundSettingsPreference = findPreference("soundSettings");


            soundSettingsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    startSubActivity(SoundSettingsActivity.class);
                    return true;
                }
            });

            vibrationSettingsPreference = findPreference("vibrationSettings");

            // Devices without a vibrator lose the vibration entry from the wake-up methods
            // category, so it gets no click listener.
            if (!deviceCapabilities.hasVibrator()) {
                PreferenceCategory methodCategory = (PreferenceCategory) findPreference("wakeUpMethods");
                methodCategory.removePreference(vibrationSettingsPreference);
            } else {

                vibrationSettingsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        startSubActivity(VibrationSettingsActivity.class);
                        return true;
                    }
                });
            }


            snoozeSettingsPreference = findPreference("snoozeSettings");

            snoozeSettingsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    startSubActivity(SnoozeSettingsActivity.class);
                    return true;
                }
            });

            Preference displaySettingsPreference = findPreference("displaySettings");

            displaySettingsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    startSubActivity(AlarmDisplaySettingsActivity.class);
                    return true;
                }
            });


            wakeupShowSettingsPreference = findPreference("wakeupShowSettings");

            wakeupShowSettingsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    startSubActivity(AlarmWakeupShowSettingsActivity.class);
                    return true;
                }
            });


            EditTextPreference alarmNamePreference =
                    (EditTextPreference) findPreference("alarmName");

            // Quick mode drops the alarm name entry from the expert category; otherwise the entry
            // is filled with the current name and each edit is saved.
            if (settings.quickMode) {
                PreferenceCategory category = (PreferenceCategory) findPreference("expertSettingsCategory");
                category.removePreference(alarmNamePreference);
            } else {
                alarmNamePreference.setText(settings.alarm.name);

                alarmNamePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        settings.alarm.name = (String) newValue;
                        applySettings();
                        return true;
                    }
                });
            }


            maxWakeUpMinutesPreference = (ListPreference) findPreference("maxWakeUpMinutes");

            // Preselects the list entry whose string value equals the stored minutes.
            maxWakeUpMinutesPreference.setValue(String.valueOf(settings.alarm.maxWakeUpMinutes));

            maxWakeUpMinutesPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    boolean apply=true;
                    // The list values must parse as integers, or Integer.valueOf throws
                    // NumberFormatException.
                    final int newMinutes=Integer.valueOf((String) newValue);

                    // A limit shorter than the alarm's largest start offset triggers the warning,
                    // e.g. with getMaxStartOffset() 30 and a new value of 20; 30 or more is stored
                    // at once.
                    if (newMinutes < settings.alarm.getMaxStartOffset()) {
                        final SharedPreferences prefs = AppHelper.getAppPreferences(context);

                        boolean warn=prefs.getBoolean("WarnMaxWakeUpMinutes", true);

                        // While the warning is on, storing is deferred to the dialog; the listener
                        // still returns true, so the list already shows the new value.
                        if (warn) {
                            apply = false;
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle(R.string.warning);
                            builder.setMessage(R.string.alarm_off_before_max);
                            // Not cancelable, so one of the two buttons always settles the value.
                            builder.setCancelable(false);

                            // This button turns the warning off for later changes and then stores
                            // the deferred value.
                            builder.setPositiveButton(R.string.disable_warning, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putBoolean("WarnMaxWakeUpMinutes",
                                            false);
                                    editor.apply();

                                    settings.alarm.maxWakeUpMinutes = newMinutes;
                                    applySettings();
                                }
                            });
                            // Cancel puts the list back to the still-stored minutes, undoing the
                            // selection the listener accepted.
                            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    maxWakeUpMinutesPreference.setValue(String.valueOf(settings.alarm.maxWakeUpMinutes));
                                }
                            });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    }

                    // Reached directly when no warning was needed or the user had turned warnings
                    // off.
                    if (apply) {
                        settings.alarm.maxWakeUpMinutes=newMinutes;
                        applySettings();
                    }
                    return true;
                }
            });




            startAppEnabledPreference = (SwitchPreference) findPreference("startAppEnabled");

            startAppEnabledPreference.setChecked(settings.alarm.startAppEnabled);

            // The same AppHelper helper, with request code 901, is given a change listener and no
            // click listener here; the listener copies the switch state into startAppEnabled and
            // saves.
            AppHelper.showSoundPicker(startAppEnabledPreference, this, context, activity, purchaseHelper
                    ,901, new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            settings.alarm.startAppEnabled = (boolean) newValue;
                            applySettings();
                            return true;
                        }
                    }, null);

            startAppPreference = findPreference("startApp");

            startAppPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The chooser receives settings.alarm itself, and the callback saves it once a
                    // choice is made.
                    AppHelper.chooseAppToStart(context, settings.alarm, new ActionCallback() {
                        @Override
                        public void run() {
                            applySettings();
                        }
                    });
                    return true;
                }
            });


            // Fills all summaries once every listener and field is in place.
            refreshUi();
        }
    }

}
