/*
 * Builds the screen that chooses what appears after waking — good morning, weather, countdowns and
 * workout — and how long and how each is shown. onCreate loads the preference XML, sets each entry
 * from settings.alarm and attaches a listener that writes the new value back and calls
 * applySettings. Durations are edited through a number dialog, rounded to whole numbers, then
 * stored. refreshUi rebuilds summaries and enables each detail entry only while its screen is
 * switched on. weatherPeriodKey and periodIndexOf translate between the stored forecastResolution
 * integer and the string keys used by the weather period list.
 */
package com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.view.View;
import android.widget.SeekBar;

import com.gallatra.countdowns.R;

import app.main.AppHelper;
import app.main.FloatCallback;

import base.BaseSettingsActivity;

import slider.SliderListener;

import net.jayschwa.android.preference.SliderPreference;

public class AlarmWakeupShowSettingsActivity  extends BaseSettingsActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        attachFragment(new AlarmWakeupShowSettingsFragment(), savedInstanceState);
    }

    /**
     * Chooses which screens appear after waking: good morning, weather, countdowns and workout. It
     * also sets how long each stays and how it looks. Every change goes into
     * settings.alarm and is saved with applySettings.
     */
    public static class AlarmWakeupShowSettingsFragment extends BaseSettingsFragment {

        /**
         * Duration and detail entries are fields because refreshUi updates their summaries and
         * enabled states.
         */
        Preference weatherDurationPreference;
        Preference countdownsDurationPreference;
        Preference goodMorningDurationPreference;
        EditTextPreference goodMorningTextPreference;

        ListPreference clothesProfilePreference;
        SwitchPreference showGoodMorningPreference;
        SwitchPreference weatherAnimationPreference;
        SwitchPreference showClothesSymbolsPreference;
        SwitchPreference showCountdownsPreference;
        SwitchPreference autoSlidePreference;
        SwitchPreference countdownCompactViewPreference;
        SwitchPreference weatherCompactViewPreference;
        ListPreference weatherStartPeriodPreference;
        SliderPreference infoAlphaPreference;

        SwitchPreference showWorkoutPreference;
        Preference workoutDurationPreference;
        SwitchPreference autoStartWorkoutPreference;

        /**
         * Maps forecastResolution to the list key: 0 is "day", 1 "week", 2 "3h", 3 "1h". Any other
         * value gives an empty key, which then matches no list entry.
         */
        private String weatherPeriodKey() {
            String key="";
            if (settings.alarm.forecastResolution == 0) {
                key = "day";
            }
            if (settings.alarm.forecastResolution == 1) {
                key = "week";
            }
            if (settings.alarm.forecastResolution == 3) {
                key = "1h";
            }
            if (settings.alarm.forecastResolution == 2) {
                key = "3h";
            }
            return key;
        }

        /**
         * Inverse of weatherPeriodKey, e.g. "1h" gives 3 and "3h" gives 2; an unknown key falls
         * back to 0, the "day" value.
         */
        private int periodIndexOf(String weatherPeriodKey) {
            int resolution=0;
            if (weatherPeriodKey.equals("day")) {
                resolution = 0;
            }
            if (weatherPeriodKey.equals("week")) {
                resolution = 1;
            }
            if (weatherPeriodKey.equals("1h")) {
                resolution = 3;
            }
            if (weatherPeriodKey.equals("3h")) {
                resolution = 2;
            }
            return resolution;
        }

        /**
         * Rebuilds every summary and enabled state from settings.alarm; it touches every field, so
         * it must run after onCreate has assigned them.
         */
        @Override
        public void refreshUi() {


            // Runs on each refresh, before the clothes summary reads the profile table below.
            AppHelper.setupClothesProfiles(clothesProfilePreference, this.purchaseHelper.appSettings);

            // Good morning duration and text are editable only while the good morning screen is
            // on; the duration summary is rounded to whole seconds.
            goodMorningDurationPreference.setEnabled(settings.alarm.showGoodMorning);
            goodMorningDurationPreference.setSummary(String.format(this.context.getString(R.string.x_seconds),
                    AppHelper.roundToInt(settings.alarm.goodMorningPresentDuration)));
            goodMorningTextPreference.setEnabled(settings.alarm.showGoodMorning);
            goodMorningTextPreference.setSummary(settings.alarm.goodMorningText);

            clothesProfilePreference.setEnabled(settings.alarm.weatherAnimation);
            // clothIndex indexes the region's clothSettings array directly, so it must lie within
            // that array or an ArrayIndexOutOfBoundsException is thrown.
            clothesProfilePreference.setSummary(this.context.getString(R.string.recommendations_activity) + " "+
                    this.purchaseHelper.appSettings.regionSettings.clothSettings[settings.alarm.clothIndex].activity);
            showClothesSymbolsPreference.setEnabled(settings.alarm.weatherAnimation);



            // Stored as a 0–1 fraction and shown as a whole percentage, e.g. 0.35 gives "35 %".
            infoAlphaPreference.setSummary(String.format("%.0f %%", settings.alarm.infoAlphaWakeupShow*100));


            weatherDurationPreference.setSummary(String.format(this.context.getString(R.string.x_seconds),
                    AppHelper.roundToInt(settings.alarm.weatherPresentDuration)));
            // Compact weather view, duration and, above, clothes entries follow the
            // weatherAnimation switch.
            weatherCompactViewPreference.setEnabled(settings.alarm.weatherAnimation);
            weatherDurationPreference.setEnabled(settings.alarm.weatherAnimation);

            // Countdown compact view and duration follow the showCountdowns switch.
            countdownCompactViewPreference.setEnabled(settings.alarm.showCountdowns);
            countdownsDurationPreference.setEnabled(settings.alarm.showCountdowns);
            countdownsDurationPreference.setSummary(String.format(this.context.getString(R.string.x_seconds),
                    AppHelper.roundToInt(settings.alarm.countdownsPresentDuration)));


            // Turns the stored resolution into its key, then shows the entry title paired with
            // that key across the two parallel resource arrays.
            weatherStartPeriodPreference.setSummary(
                    AppHelper.lookupEntryByValue(weatherPeriodKey(),
                            this.getResources().getStringArray(R.array.weatherTimePeriodEntries),
                            this.getResources().getStringArray(R.array.weatherTimePeriodValues)));

            // Workout duration and auto-start are editable only while the workout screen is on.
            workoutDurationPreference.setEnabled(settings.alarm.showWorkout);
            workoutDurationPreference.setSummary(String.format(this.context.getString(R.string.x_seconds),
                    AppHelper.roundToInt(settings.alarm.workoutPresentDuration)));

            autoStartWorkoutPreference.setEnabled(settings.alarm.showWorkout);
        }

        /**
         * Order matters: the XML is loaded before any lookup, and refreshUi runs last, once all
         * fields are set.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.pref_alarm_wakeup_show_settings);


            infoAlphaPreference = (SliderPreference) findPreference("infoAlphaWakeupShow");
            infoAlphaPreference.b(0.1f);
            infoAlphaPreference.d(settings.alarm.infoAlphaWakeupShow);
            // While the slider moves, its value goes straight to setAlpha on q; settings.alarm is
            // only changed by the change listener below.
            infoAlphaPreference.n = new SliderListener() {
                @Override
                public void onSliderChanged(SeekBar seekBar, float value, boolean fromUser, View view) {
                    infoAlphaPreference.q.setAlpha(value);
                }

                @Override
                public void onStopTracking() {

                }
            };

            infoAlphaPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The new value is cast to float, so the preference must report a Float.
                    settings.alarm.infoAlphaWakeupShow = (float) newValue;
                    applySettings();
                    return true;
                }
            });

            infoAlphaPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // On click, setAlpha on q receives the stored value, so it starts from what is
                    // saved.
                    infoAlphaPreference.q.setAlpha(settings.alarm.infoAlphaWakeupShow);
                    return true;
                }
            });


            weatherDurationPreference = findPreference("weatherPresentDuration");

            // The helper gets request code 901, no change listener and a click listener that opens
            // a number dialog prefilled with the current duration.
            AppHelper.showSoundPicker(weatherDurationPreference, this, context, activity, purchaseHelper,
                    901, null, new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            AppHelper.showNumberInputDialog(context, context.getString(R.string.enter_number)
                                    , String.valueOf(settings.alarm.weatherPresentDuration)
                                    , false, false, new FloatCallback() {
                                        @Override
                                        public void onNumberEntered(float value) {
                                            // The entered number is rounded to the nearest whole
                                            // value, e.g. 7.4 stores 7 and 7.5 stores 8.
                                            settings.alarm.weatherPresentDuration = Math.round(value);
                                            applySettings();
                                        }
                                    });
                            // Returning false reports the click as not consumed by this listener.
                            return false;
                        }
                    });


            countdownsDurationPreference = findPreference("countdownsPresentDuration");

            AppHelper.showSoundPicker(countdownsDurationPreference, this, context, activity, purchaseHelper,
                    901, null, new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            AppHelper.showNumberInputDialog(context, context.getString(R.string.enter_number)
                                    , String.valueOf(settings.alarm.countdownsPresentDuration)
                                    , false, false, new FloatCallback() {
                                        @Override
                                        public void onNumberEntered(float value) {
                                            // Same rounding as for weather: the entered seconds
                                            // become a whole number before saving.
                                            settings.alarm.countdownsPresentDuration = Math.round(value);
                                            applySettings();
                                        }
                                    });
                            return false;
                        }
                    });


            // Each switch below follows one pattern: check it from settings.alarm, then copy every
            // change back and save.
            showGoodMorningPreference = (SwitchPreference) findPreference("showGoodMorning");

            showGoodMorningPreference.setChecked(settings.alarm.showGoodMorning);

            showGoodMorningPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    settings.alarm.showGoodMorning = (boolean) newValue;
                    applySettings();
                    return true;
                }
            });


            autoSlidePreference = (SwitchPreference) findPreference("autoSlide");

            autoSlidePreference.setChecked(settings.alarm.autoSlide);

            autoSlidePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    settings.alarm.autoSlide = (boolean) newValue;
                    applySettings();
                    return true;
                }
            });



            weatherCompactViewPreference = (SwitchPreference) findPreference("weatherCompactView");

            weatherCompactViewPreference.setChecked(settings.alarm.weatherCompactView);

            weatherCompactViewPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    settings.alarm.weatherCompactView = (boolean) newValue;
                    applySettings();
                    return true;
                }
            });


            countdownCompactViewPreference = (SwitchPreference) findPreference("countdownCompactView");

            countdownCompactViewPreference.setChecked(settings.alarm.countdownCompactView);

            countdownCompactViewPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    settings.alarm.countdownCompactView = (boolean) newValue;
                    applySettings();
                    return true;
                }
            });




            // The text entry starts with the stored message, and each edit replaces it.
            goodMorningTextPreference = (EditTextPreference) findPreference("goodMorningText");

            goodMorningTextPreference.setText(settings.alarm.goodMorningText);

            goodMorningTextPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    settings.alarm.goodMorningText = (String) newValue;
                    applySettings();
                    return true;
                }
            });



            goodMorningDurationPreference = findPreference("goodMorningPresentDuration");

            AppHelper.showSoundPicker(goodMorningDurationPreference, this, context, activity,
                    purchaseHelper, 901, null, new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            AppHelper.showNumberInputDialog(context, context.getString(R.string.enter_number)
                                    ,String.valueOf(settings.alarm.goodMorningPresentDuration)
                                    , false, false, new FloatCallback() {
                                        @Override
                                        public void onNumberEntered(float value) {
                                            // Rounded like the other durations before it is
                                            // stored.
                                            settings.alarm.goodMorningPresentDuration = Math.round(value);
                                            applySettings();
                                        }
                                    });
                            return false;
                        }
                    });


            weatherAnimationPreference = (SwitchPreference) findPreference("weatherAnimation");

            weatherAnimationPreference.setChecked(settings.alarm.weatherAnimation);

            weatherAnimationPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    settings.alarm.weatherAnimation = (boolean) newValue;
                    applySettings();
                    return true;
                }
            });


            showClothesSymbolsPreference = (SwitchPreference) findPreference("showClothesSymbols");

            showClothesSymbolsPreference.setChecked(settings.alarm.showClothesSymbols);

            showClothesSymbolsPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    settings.alarm.showClothesSymbols = (boolean) newValue;
                    applySettings();
                    return true;
                }
            });


            showGoodMorningPreference = (SwitchPreference) findPreference("showGoodMorning");

            showGoodMorningPreference.setChecked(settings.alarm.showGoodMorning);

            showGoodMorningPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    settings.alarm.showGoodMorning = (boolean) newValue;
                    applySettings();
                    return true;
                }
            });


            showCountdownsPreference = (SwitchPreference) findPreference("showCountdowns");

            showCountdownsPreference.setChecked(settings.alarm.showCountdowns);

            showCountdownsPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    settings.alarm.showCountdowns = (boolean) newValue;
                    applySettings();
                    return true;
                }
            });



            clothesProfilePreference = (ListPreference) findPreference("clothesProfile");

            // The list value is the clothSettings index as a string; on change it is parsed back,
            // so every value must be a valid integer.
            clothesProfilePreference.setValue(String.valueOf(settings.alarm.clothIndex));

            clothesProfilePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    settings.alarm.clothIndex=Integer.valueOf((String) newValue);
                    applySettings();
                    return true;
                }
            });




            weatherStartPeriodPreference = (ListPreference) findPreference("weatherStartPeriod");

            // Selects the list entry matching the stored resolution; an unmapped resolution gives
            // an empty key and selects nothing.
            weatherStartPeriodPreference.setValue(weatherPeriodKey());

            AppHelper.showSoundPicker(weatherStartPeriodPreference, this, context, activity, purchaseHelper,
                    901, new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            // Stores the integer for the chosen key, e.g. choosing "week" stores
                            // 1.
                            settings.alarm.forecastResolution=periodIndexOf((String) newValue);
                            applySettings();
                            return true;
                        }
                    }, null);


            showWorkoutPreference = (SwitchPreference) findPreference("showWorkout");

            showWorkoutPreference.setChecked(settings.alarm.showWorkout);

            showWorkoutPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    settings.alarm.showWorkout = (boolean) newValue;
                    applySettings();
                    return true;
                }
            });

            workoutDurationPreference = findPreference("workoutPresentDuration");

            AppHelper.showSoundPicker(workoutDurationPreference, this, context, activity,
                    purchaseHelper, 901, null, new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {

                            AppHelper.showNumberInputDialog(context, context.getString(R.string.enter_number)
                                    , String.valueOf(settings.alarm.workoutPresentDuration)
                                    , false, false, new FloatCallback() {
                                        @Override
                                        public void onNumberEntered(float value) {
                                            // Workout duration is rounded like the others before
                                            // saving.
                                            settings.alarm.workoutPresentDuration = Math.round(value);
                                            applySettings();
                                        }
                                    });
                            return false;
                        }
                    });

            autoStartWorkoutPreference = (SwitchPreference) findPreference("autoStartWorkout");

            autoStartWorkoutPreference.setChecked(settings.alarm.autoStartWorkout);


            // The helper gets request code 901 and a change listener that copies the switch into
            // autoStartWorkout and saves.
            AppHelper.showSoundPicker(autoStartWorkoutPreference, this, context, activity, purchaseHelper, 901,
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            settings.alarm.autoStartWorkout = (boolean) newValue;
                            applySettings();
                            return true;
                        }
                    }, null);


            // Fills all summaries once every field and listener is in place.
            refreshUi();
        }
    }
}
