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

import settings.BaseSettingsActivity;

import slider.SliderListener;

import net.jayschwa.android.preference.SliderPreference;

/**
 * Settings for what appears on screen after waking up.
 */
public class AlarmWakeupShowSettingsActivity  extends BaseSettingsActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showFragment(new AlarmWakeupShowSettingsFragment(), savedInstanceState);
    }

    /**
     * Chooses which screens appear after waking: good morning, weather, countdowns and workout. It
     * also sets how long each stays and how it looks. Every change goes into
     * settings.alarmSettings and is saved with applySettings.
     */
    public static class AlarmWakeupShowSettingsFragment extends BaseSettingsFragment {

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
         * Maps forecastResolution to the list key: 0 day, 1 week, 2 3h, 3 1h. Any other value
         * gives an empty key. periodIndexOf is the inverse, and both must change together.
         */
        private String weatherPeriodKey() {
            String key="";
            if (settings.alarmSettings.forecastResolution == 0) {
                key = "day";
            }
            if (settings.alarmSettings.forecastResolution == 1) {
                key = "week";
            }
            if (settings.alarmSettings.forecastResolution == 3) {
                key = "1h";
            }
            if (settings.alarmSettings.forecastResolution == 2) {
                key = "3h";
            }
            return key;
        }

        /**
         * Inverse of weatherPeriodKey. 1h maps to 3 and 3h maps to 2, so the numbers do not follow
         * the key order. An unknown key falls back to 0, the day resolution.
         */
        private int periodIndexOf(String weatherPeriodKey) {
            int newValue=0;
            if (weatherPeriodKey.equals("day")) {
                newValue = 0;
            }
            if (weatherPeriodKey.equals("week")) {
                newValue = 1;
            }
            if (weatherPeriodKey.equals("1h")) {
                newValue = 3;
            }
            if (weatherPeriodKey.equals("3h")) {
                newValue = 2;
            }
            return newValue;
        }

        @Override
        public void refreshUi() {


            // Fills the profile list first, so its entries exist before the summary below reads a
            // profile name.
            AppHelper.setupClothesProfiles(clothesProfilePreference, this.dataHolder.clothesData);

            // Each sub-option is disabled while its parent screen is off, but its stored value is
            // kept.
            goodMorningDurationPreference.setEnabled(settings.alarmSettings.showGoodMorning);
            // Durations are stored as whole seconds and rounded again to an int for the x_seconds
            // text.
            goodMorningDurationPreference.setSummary(String.format(this.context.getString(R.string.x_seconds),
                    AppHelper.roundToInt(settings.alarmSettings.goodMorningPresentDuration)));
            goodMorningTextPreference.setEnabled(settings.alarmSettings.showGoodMorning);
            goodMorningTextPreference.setSummary(settings.alarmSettings.goodMorningText);

            clothesProfilePreference.setEnabled(settings.alarmSettings.weatherAnimation);
            // clothIndex is used directly as an array index, so it must lie within the profile set
            // or this line throws.
            clothesProfilePreference.setSummary(this.context.getString(R.string.recommendations_activity) + " "+
                    this.dataHolder.clothesData.profileSet.profiles[settings.alarmSettings.clothIndex].profileName);
            showClothesSymbolsPreference.setEnabled(settings.alarmSettings.weatherAnimation);



            // Shows the fraction as a whole percentage, e.g. 0.35 gives "35 %". The doubled
            // percent sign prints one literal sign.
            infoAlphaPreference.setSummary(String.format("%.0f %%", settings.alarmSettings.infoAlphaWakeupShow*100));


            weatherDurationPreference.setSummary(String.format(this.context.getString(R.string.x_seconds),
                    AppHelper.roundToInt(settings.alarmSettings.weatherPresentDuration)));
            weatherCompactViewPreference.setEnabled(settings.alarmSettings.weatherAnimation);
            weatherDurationPreference.setEnabled(settings.alarmSettings.weatherAnimation);

            countdownCompactViewPreference.setEnabled(settings.alarmSettings.showCountdowns);
            countdownsDurationPreference.setEnabled(settings.alarmSettings.showCountdowns);
            countdownsDurationPreference.setSummary(String.format(this.context.getString(R.string.x_seconds),
                    AppHelper.roundToInt(settings.alarmSettings.countdownsPresentDuration)));


            // Looks up the readable entry at the same position as the current key in the two
            // parallel string arrays.
            weatherStartPeriodPreference.setSummary(
                    AppHelper.lookupEntryByValue(weatherPeriodKey(),
                            this.getResources().getStringArray(R.array.weatherTimePeriodEntries),
                            this.getResources().getStringArray(R.array.weatherTimePeriodValues)));

            workoutDurationPreference.setEnabled(settings.alarmSettings.showWorkout);
            workoutDurationPreference.setSummary(String.format(this.context.getString(R.string.x_seconds),
                    AppHelper.roundToInt(settings.alarmSettings.workoutPresentDuration)));

            autoStartWorkoutPreference.setEnabled(settings.alarmSettings.showWorkout);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.pref_alarm_wakeup_show_settings);


            infoAlphaPreference = (SliderPreference) findPreference("infoAlphaWakeupShow");
            infoAlphaPreference.b(0.1f);
            infoAlphaPreference.d(settings.alarmSettings.infoAlphaWakeupShow);
            infoAlphaPreference.n = new SliderListener() {
                @Override
                public void onSliderChanged(SeekBar seekBar, float value, boolean fromUser, View changedValue) {
                    infoAlphaPreference.q.setAlpha(value);
                }

                @Override
                public void onStopTracking() {

                }
            };

            // The stored alpha changes only here, when the slider commits a value. The slider
            // listener above never writes settings.
            infoAlphaPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    settings.alarmSettings.infoAlphaWakeupShow = (float) newValue;
                    applySettings();
                    return true;
                }
            });

            infoAlphaPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    infoAlphaPreference.q.setAlpha(settings.alarmSettings.infoAlphaWakeupShow);
                    return true;
                }
            });


            // The duration is entered through a number dialog from the click listener, not through
            // the preference's own editor.
            weatherDurationPreference = findPreference("weatherPresentDuration");

            AppHelper.bindPreference(weatherDurationPreference, this, context, activity, dataHolder,
                    901, null, new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            AppHelper.showNumberInputDialog(context, context.getString(R.string.enter_number)
                                    , String.valueOf(settings.alarmSettings.weatherPresentDuration)
                                    , false, false, new FloatCallback() {
                                        @Override
                                        public void onNumberEntered(float value) {
                                            // Math.round stores whole seconds, so entering 7.6
                                            // saves 8 and 7.4 saves 7.
                                            settings.alarmSettings.weatherPresentDuration = Math.round(value);
                                            applySettings();
                                        }
                                    });
                            // Returns false so the click is not reported as handled. The number
                            // dialog does the editing and saves on its own callback.
                            return false;
                        }
                    });


            countdownsDurationPreference = findPreference("countdownsPresentDuration");

            AppHelper.bindPreference(countdownsDurationPreference, this, context, activity, dataHolder,
                    901, null, new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            AppHelper.showNumberInputDialog(context, context.getString(R.string.enter_number)
                                    , String.valueOf(settings.alarmSettings.countdownsPresentDuration)
                                    , false, false, new FloatCallback() {
                                        @Override
                                        public void onNumberEntered(float value) {
                                            // Same whole-second rounding as the weather duration:
                                            // entering 12.5 saves 13.
                                            settings.alarmSettings.countdownsPresentDuration = Math.round(value);
                                            applySettings();
                                        }
                                    });
                            return false;
                        }
                    });


            showGoodMorningPreference = (SwitchPreference) findPreference("showGoodMorning");

            // The switch starts from the stored value so it matches the alarm before any change.
            showGoodMorningPreference.setChecked(settings.alarmSettings.showGoodMorning);

            showGoodMorningPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    settings.alarmSettings.showGoodMorning = (boolean) newValue;
                    applySettings();
                    return true;
                }
            });


            autoSlidePreference = (SwitchPreference) findPreference("autoSlide");

            autoSlidePreference.setChecked(settings.alarmSettings.autoSlide);

            autoSlidePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    settings.alarmSettings.autoSlide = (boolean) newValue;
                    applySettings();
                    return true;
                }
            });



            weatherCompactViewPreference = (SwitchPreference) findPreference("weatherCompactView");

            weatherCompactViewPreference.setChecked(settings.alarmSettings.weatherCompactView);

            weatherCompactViewPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    settings.alarmSettings.weatherCompactView = (boolean) newValue;
                    applySettings();
                    return true;
                }
            });


            countdownCompactViewPreference = (SwitchPreference) findPreference("countdownCompactView");

            countdownCompactViewPreference.setChecked(settings.alarmSettings.countdownCompactView);

            countdownCompactViewPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    settings.alarmSettings.countdownCompactView = (boolean) newValue;
                    applySettings();
                    return true;
                }
            });




            // Empty text is stored as given; the summary then shows nothing.
            goodMorningTextPreference = (EditTextPreference) findPreference("goodMorningText");

            goodMorningTextPreference.setText(settings.alarmSettings.goodMorningText);

            goodMorningTextPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    settings.alarmSettings.goodMorningText = (String) newValue;
                    applySettings();
                    return true;
                }
            });



            goodMorningDurationPreference = findPreference("goodMorningPresentDuration");

            AppHelper.bindPreference(goodMorningDurationPreference, this, context, activity,
                    dataHolder, 901, null, new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            AppHelper.showNumberInputDialog(context, context.getString(R.string.enter_number)
                                    ,String.valueOf(settings.alarmSettings.goodMorningPresentDuration)
                                    , false, false, new FloatCallback() {
                                        @Override
                                        public void onNumberEntered(float value) {
                                            // Same whole-second rounding as the other durations.
                                            settings.alarmSettings.goodMorningPresentDuration = Math.round(value);
                                            applySettings();
                                        }
                                    });
                            return false;
                        }
                    });


            weatherAnimationPreference = (SwitchPreference) findPreference("weatherAnimation");

            weatherAnimationPreference.setChecked(settings.alarmSettings.weatherAnimation);

            // Weather also enables or disables the compact view, duration, clothes profile and
            // clothes symbols entries in refreshUi.
            weatherAnimationPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    settings.alarmSettings.weatherAnimation = (boolean) newValue;
                    applySettings();
                    return true;
                }
            });


            showClothesSymbolsPreference = (SwitchPreference) findPreference("showClothesSymbols");

            showClothesSymbolsPreference.setChecked(settings.alarmSettings.showClothesSymbols);

            showClothesSymbolsPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    settings.alarmSettings.showClothesSymbols = (boolean) newValue;
                    applySettings();
                    return true;
                }
            });


            showGoodMorningPreference = (SwitchPreference) findPreference("showGoodMorning");

            showGoodMorningPreference.setChecked(settings.alarmSettings.showGoodMorning);

            showGoodMorningPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    settings.alarmSettings.showGoodMorning = (boolean) newValue;
                    applySettings();
                    return true;
                }
            });


            showCountdownsPreference = (SwitchPreference) findPreference("showCountdowns");

            showCountdownsPreference.setChecked(settings.alarmSettings.showCountdowns);

            // Controls the enabled state of the countdown duration and compact view entries.
            showCountdownsPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    settings.alarmSettings.showCountdowns = (boolean) newValue;
                    applySettings();
                    return true;
                }
            });



            clothesProfilePreference = (ListPreference) findPreference("clothesProfile");

            // The list holds profile indexes as strings. The change listener parses them back with
            // Integer.valueOf.
            clothesProfilePreference.setValue(String.valueOf(settings.alarmSettings.clothIndex));

            clothesProfilePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    settings.alarmSettings.clothIndex=Integer.valueOf((String) newValue);
                    applySettings();
                    return true;
                }
            });




            weatherStartPeriodPreference = (ListPreference) findPreference("weatherStartPeriod");

            // Preselects the entry by turning the stored resolution into its key.
            weatherStartPeriodPreference.setValue(weatherPeriodKey());

            AppHelper.bindPreference(weatherStartPeriodPreference, this, context, activity, dataHolder,
                    901, new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            // Unknown keys become resolution 0 through periodIndexOf.
                            settings.alarmSettings.forecastResolution=periodIndexOf((String) newValue);
                            applySettings();
                            return true;
                        }
                    }, null);


            showWorkoutPreference = (SwitchPreference) findPreference("showWorkout");

            showWorkoutPreference.setChecked(settings.alarmSettings.showWorkout);

            // Controls the enabled state of the workout duration and auto-start entries.
            showWorkoutPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    settings.alarmSettings.showWorkout = (boolean) newValue;
                    applySettings();
                    return true;
                }
            });

            workoutDurationPreference = findPreference("workoutPresentDuration");

            AppHelper.bindPreference(workoutDurationPreference, this, context, activity,
                    dataHolder, 901, null, new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {

                            AppHelper.showNumberInputDialog(context, context.getString(R.string.enter_number)
                                    , String.valueOf(settings.alarmSettings.workoutPresentDuration)
                                    , false, false, new FloatCallback() {
                                        @Override
                                        public void onNumberEntered(float value) {
                                            // Same whole-second rounding as the other durations.
                                            settings.alarmSettings.workoutPresentDuration = Math.round(value);
                                            applySettings();
                                        }
                                    });
                            return false;
                        }
                    });

            autoStartWorkoutPreference = (SwitchPreference) findPreference("autoStartWorkout");

            autoStartWorkoutPreference.setChecked(settings.alarmSettings.autoStartWorkout);


            AppHelper.bindPreference(autoStartWorkoutPreference, this, context, activity, dataHolder, 901,
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            settings.alarmSettings.autoStartWorkout = (boolean) newValue;
                            applySettings();
                            return true;
                        }
                    }, null);


            // Runs last, because refreshUi uses every preference field assigned above.
            refreshUi();
        }
    }
}
