/*
 * Shows an editable preference screen for the weather-symbol thresholds held in
 * purchaseHelper.appSettings.regionSettings. The activity attaches a WeatherSymbolsFragment and
 * then hands it the app preferences. The fragment's onCreate loads the XML screen, looks up
 * thirteen preferences by key and passes each to AppHelper.showSoundPicker together with a click
 * listener that opens number dialogs. Each entered number is written straight into regionSettings
 * and followed by finishPurchaseFlow. refreshUi formats every summary from the current values,
 * with unit labels from WeatherSettings.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;

import app.main.AppHelper;
import app.main.FloatCallback;
import app.settings.BaseBillingFragment;
import app.settings.SettingsActivity;
import app.weather.WeatherSettings;

import com.gallatra.countdowns.R;

/**
 * The weather symbols settings
 *
 */
public class WeatherSymbolsSettingsActivity extends SettingsActivity {
    /**
     * Assigned inside the attachFragment call in onCreate; the activity uses it to reach the
     * fragment's fields afterwards.
     */
    WeatherSymbolsFragment symbolsFragment;


    /**
     * The fragment is stored in symbolsFragment inside the attachFragment call so the next line
     * can reach it. Its preferences field is filled only after attachFragment returns, so nothing
     * in the attach call can see it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        attachFragment(symbolsFragment = new WeatherSymbolsFragment(), savedInstanceState);
        symbolsFragment.preferences = AppHelper.getAppPreferences(this);
    }


    /////////////////////////////////////////////////////////////////////////////
    // fragment
    /////////////////////////////////////////////////////////////////////////////
    public static class WeatherSymbolsFragment extends BaseBillingFragment {
        public SharedPreferences preferences;


        /**
         * Rebuilds every summary from purchaseHelper.appSettings.regionSettings, so it must run again
         * after any threshold changes. It dereferences every preference field, so it is only valid
         * once onCreate has looked them all up. Unit labels are fetched once here and shared by
         * all summaries that need them.
         */
        @Override
        public void refreshUi() {
            // The three unit labels come from the stored unit choices in regionSettings, so a
            // changed unit setting alters the labels on the next refresh without touching any
            // threshold number.
            String temperatureUnit = WeatherSettings.tempUnitSymbol(purchaseHelper.appSettings.regionSettings.temperatureUnit);
            String windSpeedUnit = WeatherSettings.windUnitLabel(purchaseHelper.appSettings.regionSettings.windSpeedUnit);
            // The snow intensities below are also labelled with this rain-volume unit; this method
            // has no separate snow unit.
            String rainVolumeUnit = WeatherSettings.rainUnitLabel(purchaseHelper.appSettings.regionSettings.rainVolumeUnit);

            // Each format call passes its arguments in a fixed order, here the difference and then
            // the unit, so the placeholders in the string resource must keep that order.
            feelsLikePreference.setSummary(String.format(context.getString(R.string.show_feels_like),
                    purchaseHelper.appSettings.regionSettings.feelsLikeMinDiff, temperatureUnit));
            // Both windy summaries share one format string with four arguments in the order speed,
            // unit, gust, unit. The second summary reads the fields ending in 2.
            windySymbolPreference.setSummary(String.format(context.getString(R.string.show_windy),
                    purchaseHelper.appSettings.regionSettings.windySymbolMinSpeed, windSpeedUnit,
                    purchaseHelper.appSettings.regionSettings.windySymbolMinGust, windSpeedUnit));
            windySymbolPreference2.setSummary(String.format(context.getString(R.string.show_windy),
                    purchaseHelper.appSettings.regionSettings.windySymbolMinSpeed2, windSpeedUnit,
                    purchaseHelper.appSettings.regionSettings.windySymbolMinGust2, windSpeedUnit));
            humiditySymbolTempPreference.setSummary(String.format(context.getString(R.string.show_humid_temp),
                    purchaseHelper.appSettings.regionSettings.humiditySymbolTempOrientation, temperatureUnit));
            humiditySymbolTempPreference2.setSummary(String.format(context.getString(R.string.show_humid_temp),
                    purchaseHelper.appSettings.regionSettings.humiditySymbolTempOrientation2, temperatureUnit));
            // The two start summaries use humid_start_temp rather than show_humid_temp, but they
            // take the same value-then-unit arguments.
            humiditySymbolStartPreference.setSummary(String.format(context.getString(R.string.humid_start_temp),
                    purchaseHelper.appSettings.regionSettings.humiditySymbolTempStart, temperatureUnit));
            humiditySymbol2StartPreference.setSummary(String.format(context.getString(R.string.humid_start_temp),
                    purchaseHelper.appSettings.regionSettings.humiditySymbol2TempStart, temperatureUnit));
            // The relative-humidity summaries pass one argument and no unit label, unlike every
            // other summary here.
            humiditySymbolMinRhPreference.setSummary(String.format(context.getString(R.string.show_humid_rh),
                    purchaseHelper.appSettings.regionSettings.humiditySymbolMinRH));
            humiditySymbolMinRh2Preference.setSummary(String.format(context.getString(R.string.show_humid_rh),
                    purchaseHelper.appSettings.regionSettings.humiditySymbolMinRH2));

            // Light thresholds use the "below intensity" string and heavy ones the "above
            // intensity" string, for rain and snow alike.
            lightRainPreference.setSummary(String.format(context.getString(R.string.show_symbol_below_intensity),
                    purchaseHelper.appSettings.regionSettings.lightRainMaxIntensity, rainVolumeUnit));
            heavyRainPreference.setSummary(String.format(context.getString(R.string.show_symbol_above_intensity),
                    purchaseHelper.appSettings.regionSettings.heavyRainMinIntensity, rainVolumeUnit));
            lightSnowPreference.setSummary(String.format(context.getString(R.string.show_symbol_below_intensity),
                    purchaseHelper.appSettings.regionSettings.lightSnowMaxIntensity, rainVolumeUnit));
            heavySnowPreference.setSummary(String.format(context.getString(R.string.show_symbol_above_intensity),
                    purchaseHelper.appSettings.regionSettings.heavySnowMinIntensity, rainVolumeUnit));
        }

        /**
         * Loads the preference screen, then binds each entry by key. A click opens a number dialog
         * seeded with the current value as text. A confirmed number is written straight into
         * regionSettings and followed by finishPurchaseFlow.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The screen must be inflated before the findPreference lookups below, which only find
            // keys declared in R.xml.pref_weather_symbols.
            addPreferencesFromResource(R.xml.pref_weather_symbols);

            // Each key equals the name of the regionSettings field it edits. findPreference
            // returns null for a key missing from the XML, and that null would then reach
            // showSoundPicker here and setSummary in refreshUi.
            feelsLikePreference = findPreference("feelsLikeMinDiff");
            // Every entry goes through AppHelper.showSoundPicker with the same 901 and null
            // arguments; only the preference and the listener differ from entry to entry.
            AppHelper.showSoundPicker(feelsLikePreference, this, context, activity, purchaseHelper,
                    901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The dialog text is String.valueOf of the stored value, so 3.0f shows as
                    // "3.0". The two boolean flags are false, true here, as for every entry except
                    // the two relative-humidity ones.
                    AppHelper.showNumberInputDialog(context, context.getString(R.string.enter_number),
                            String.valueOf(purchaseHelper.appSettings.regionSettings.feelsLikeMinDiff), false, true,
                            new FloatCallback() {
                                @Override
                                public void onNumberEntered(float f) {
                                    // The callback stores whatever float the dialog delivers,
                                    // unchanged. Every write in this fragment is followed by
                                    // finishPurchaseFlow.
                                    purchaseHelper.appSettings.regionSettings.feelsLikeMinDiff = f;
                                    finishPurchaseFlow();
                                }
                            });
                    // Under the OnPreferenceClickListener contract, false reports the click as not
                    // handled. Every listener here returns false after opening its dialog.
                    return false;
                }
            });

            // The two orientation entries follow the feelsLikeMinDiff pattern. The one ending in 2
            // edits the separate second-set field humiditySymbolTempOrientation2.
            humiditySymbolTempPreference = findPreference("humiditySymbolTempOrientation");
            AppHelper.showSoundPicker(humiditySymbolTempPreference, this, context, activity, purchaseHelper,
                    901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AppHelper.showNumberInputDialog(context, context.getString(R.string.enter_number),
                            String.valueOf(purchaseHelper.appSettings.regionSettings.humiditySymbolTempOrientation),
                            false, true, new FloatCallback() {
                        @Override
                        public void onNumberEntered(float f) {
                            purchaseHelper.appSettings.regionSettings.humiditySymbolTempOrientation = f;
                            finishPurchaseFlow();
                        }
                    });
                    return false;
                }
            });

            humiditySymbolTempPreference2 = findPreference("humiditySymbolTempOrientation2");
            AppHelper.showSoundPicker(humiditySymbolTempPreference2, this, context, activity, purchaseHelper,
                    901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AppHelper.showNumberInputDialog(context, context.getString(R.string.enter_number),
                            String.valueOf(purchaseHelper.appSettings.regionSettings.humiditySymbolTempOrientation2),
                            false, true, new FloatCallback() {
                        @Override
                        public void onNumberEntered(float f) {
                            purchaseHelper.appSettings.regionSettings.humiditySymbolTempOrientation2 = f;
                            finishPurchaseFlow();
                        }
                    });
                    return false;
                }
            });

            // The dialog handling matches the orientation entries. Only the summary string in
            // refreshUi differs.
            humiditySymbolStartPreference = findPreference("humiditySymbolTempStart");
            AppHelper.showSoundPicker(humiditySymbolStartPreference, this, context, activity, purchaseHelper,
                    901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AppHelper.showNumberInputDialog(context, context.getString(R.string.enter_number),
                            String.valueOf(purchaseHelper.appSettings.regionSettings.humiditySymbolTempStart),
                            false, true, new FloatCallback() {
                        @Override
                        public void onNumberEntered(float f) {
                            purchaseHelper.appSettings.regionSettings.humiditySymbolTempStart = f;
                            finishPurchaseFlow();
                        }
                    });
                    return false;
                }
            });

            // This key puts the 2 before "TempStart" instead of ending with it, unlike the other
            // second-set keys, so it must be copied exactly as written.
            humiditySymbol2StartPreference = findPreference("humiditySymbol2TempStart");
            AppHelper.showSoundPicker(humiditySymbol2StartPreference, this, context, activity, purchaseHelper,
                    901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AppHelper.showNumberInputDialog(context, context.getString(R.string.enter_number),
                            String.valueOf(purchaseHelper.appSettings.regionSettings.humiditySymbol2TempStart),
                            false, true, new FloatCallback() {
                        @Override
                        public void onNumberEntered(float f) {
                            purchaseHelper.appSettings.regionSettings.humiditySymbol2TempStart = f;
                            finishPurchaseFlow();
                        }
                    });
                    return false;
                }
            });

            humiditySymbolMinRhPreference = findPreference("humiditySymbolMinRH");
            AppHelper.showSoundPicker(humiditySymbolMinRhPreference, this, context, activity, purchaseHelper,
                    901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Both relative-humidity dialogs pass false as the last flag, where every
                    // other dialog here passes true.
                    AppHelper.showNumberInputDialog(context, context.getString(R.string.enter_number),
                            String.valueOf(purchaseHelper.appSettings.regionSettings.humiditySymbolMinRH),
                            false, false, new FloatCallback() {
                        @Override
                        public void onNumberEntered(float f) {
                            // Math.round gives the nearest whole number, with halves rounding up:
                            // 55.5 becomes 56 and 55.4 becomes 55. NaN becomes 0, and values
                            // beyond the int range clamp to Integer.MAX_VALUE or
                            // Integer.MIN_VALUE.
                            purchaseHelper.appSettings.regionSettings.humiditySymbolMinRH = Math.round(f);
                            finishPurchaseFlow();
                        }
                    });
                    return false;
                }
            });

            // Same as the entry above, but it reads and writes humiditySymbolMinRH2.
            humiditySymbolMinRh2Preference = findPreference("humiditySymbolMinRH2");
            AppHelper.showSoundPicker(humiditySymbolMinRh2Preference, this, context, activity, purchaseHelper,
                    901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AppHelper.showNumberInputDialog(context, context.getString(R.string.enter_number),
                            String.valueOf(purchaseHelper.appSettings.regionSettings.humiditySymbolMinRH2),
                            false, false, new FloatCallback() {
                        @Override
                        public void onNumberEntered(float f) {
                            purchaseHelper.appSettings.regionSettings.humiditySymbolMinRH2 = Math.round(f);
                            finishPurchaseFlow();
                        }
                    });
                    return false;
                }
            });

            // A click here chains two dialogs, speed first and then gust. Each value is stored in
            // its own regionSettings field.
            windySymbolPreference = findPreference("windySymbolMinSpeed");
            AppHelper.showSoundPicker(windySymbolPreference, this, context, activity, purchaseHelper,
                    901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AppHelper.showNumberInputDialog(context, context.getString(R.string.enter_wind_speed),
                            String.valueOf(purchaseHelper.appSettings.regionSettings.windySymbolMinSpeed),
                            false, true, new FloatCallback() {
                        @Override
                        public void onNumberEntered(float speed) {
                            // The speed is stored and finishPurchaseFlow runs before the gust
                            // dialog opens. The new speed therefore stands whether or not a gust
                            // is entered, and one click can call finishPurchaseFlow twice.
                            purchaseHelper.appSettings.regionSettings.windySymbolMinSpeed = speed;
                            finishPurchaseFlow();
                            // The gust dialog opens after the speed write, but it shows the old
                            // gust value, since only the speed has changed so far.
                            AppHelper.showNumberInputDialog(context, context.getString(R.string.enter_wind_gust),
                                    String.valueOf(purchaseHelper.appSettings.regionSettings.windySymbolMinGust),
                                    false, true, new FloatCallback() {
                                        @Override
                                        public void onNumberEntered(float gust) {
                                            // The gust is stored independently of the speed; no
                                            // check ties it to the speed just entered.
                                            purchaseHelper.appSettings.regionSettings.windySymbolMinGust = gust;
                                            finishPurchaseFlow();
                                        }
                                    });
                        }
                    });
                    return false;
                }
            });

            // The same speed-then-gust chain as the entry above, but it reads and writes
            // windySymbolMinSpeed2 and windySymbolMinGust2.
            windySymbolPreference2 = findPreference("windySymbolMinSpeed2");
            AppHelper.showSoundPicker(windySymbolPreference2, this, context, activity, purchaseHelper,
                    901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AppHelper.showNumberInputDialog(context, context.getString(R.string.enter_wind_speed),
                            String.valueOf(purchaseHelper.appSettings.regionSettings.windySymbolMinSpeed2),
                            false, true, new FloatCallback() {
                        @Override
                        public void onNumberEntered(float speed2) {
                            purchaseHelper.appSettings.regionSettings.windySymbolMinSpeed2 = speed2;
                            finishPurchaseFlow();
                            AppHelper.showNumberInputDialog(context, context.getString(R.string.enter_wind_gust),
                                    String.valueOf(purchaseHelper.appSettings.regionSettings.windySymbolMinGust2),
                                    false, true, new FloatCallback() {
                                        @Override
                                        public void onNumberEntered(float gust2) {
                                            purchaseHelper.appSettings.regionSettings.windySymbolMinGust2 = gust2;
                                            finishPurchaseFlow();
                                        }
                                    });
                        }
                    });
                    return false;
                }
            });

            // The rain and snow entries each edit one intensity field behind the plain
            // enter_number prompt. The light values are maxima and the heavy values minima,
            // matching the below and above summaries.
            lightRainPreference = findPreference("lightRainMaxIntensity");
            AppHelper.showSoundPicker(lightRainPreference, this, context, activity, purchaseHelper,
                    901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AppHelper.showNumberInputDialog(context, context.getString(R.string.enter_number),
                            String.valueOf(purchaseHelper.appSettings.regionSettings.lightRainMaxIntensity),
                            false, true, new FloatCallback() {
                        @Override
                        public void onNumberEntered(float intensity) {
                            purchaseHelper.appSettings.regionSettings.lightRainMaxIntensity = intensity;
                            finishPurchaseFlow();
                        }
                    });
                    return false;
                }
            });

            // Writes heavyRainMinIntensity, the threshold that the "above intensity" summary
            // reports.
            heavyRainPreference = findPreference("heavyRainMinIntensity");
            AppHelper.showSoundPicker(heavyRainPreference, this, context, activity, purchaseHelper,
                    901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AppHelper.showNumberInputDialog(context, context.getString(R.string.enter_number),
                            String.valueOf(purchaseHelper.appSettings.regionSettings.heavyRainMinIntensity),
                            false, true, new FloatCallback() {
                        @Override
                        public void onNumberEntered(float intensity) {
                            purchaseHelper.appSettings.regionSettings.heavyRainMinIntensity = intensity;
                            finishPurchaseFlow();
                        }
                    });
                    return false;
                }
            });

            // Snow uses the same pattern as rain; its summary still takes the rain-volume unit
            // label.
            lightSnowPreference = findPreference("lightSnowMaxIntensity");
            AppHelper.showSoundPicker(lightSnowPreference, this, context, activity, purchaseHelper,
                    901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AppHelper.showNumberInputDialog(context, context.getString(R.string.enter_number),
                            String.valueOf(purchaseHelper.appSettings.regionSettings.lightSnowMaxIntensity),
                            false, true, new FloatCallback() {
                        @Override
                        public void onNumberEntered(float intensity) {
                            purchaseHelper.appSettings.regionSettings.lightSnowMaxIntensity = intensity;
                            finishPurchaseFlow();
                        }
                    });
                    return false;
                }
            });

            // Last lookup: after this line all thirteen preference fields are assigned, which the
            // refreshUi call below depends on.
            heavySnowPreference = findPreference("heavySnowMinIntensity");
            AppHelper.showSoundPicker(heavySnowPreference, this, context, activity, purchaseHelper,
                    901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AppHelper.showNumberInputDialog(context, context.getString(R.string.enter_number),
                            String.valueOf(purchaseHelper.appSettings.regionSettings.heavySnowMinIntensity),
                            false, true, new FloatCallback() {
                        @Override
                        public void onNumberEntered(float intensity) {
                            purchaseHelper.appSettings.regionSettings.heavySnowMinIntensity = intensity;
                            finishPurchaseFlow();
                        }
                    });
                    return false;
                }
            });


            // Called last, so the first summaries shown reflect the stored regionSettings values.
            refreshUi();
        }

        /////////////////////////////////////////////////////////////////////////////
        // preferences
        /////////////////////////////////////////////////////////////////////////////
        Preference humiditySymbolTempPreference;
        /**
         * Each field is assigned once in onCreate from findPreference. After that it is only
         * passed to showSoundPicker and read by refreshUi to set summaries.
         */
        Preference humiditySymbolTempPreference2;
        Preference humiditySymbolMinRhPreference;
        Preference humiditySymbolMinRh2Preference;
        Preference humiditySymbolStartPreference;
        Preference humiditySymbol2StartPreference;
        Preference windySymbolPreference;
        Preference windySymbolPreference2;
        Preference feelsLikePreference;
        Preference lightRainPreference;
        Preference heavyRainPreference;
        Preference lightSnowPreference;
        Preference heavySnowPreference;
    }
}
