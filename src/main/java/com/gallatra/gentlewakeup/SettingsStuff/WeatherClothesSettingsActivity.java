/*
 * Lets the user edit, for the clothing set chosen in the region settings, the weather limits at
 * which each clothing item or accessory applies, and shows each limit as a preference summary. The
 * activity creates a WeatherClothesPreferenceFragment, attaches it and hands it the app
 * preferences. The fragment's onCreate inflates the preference layout, binds the clothing set,
 * gives every row a click or change handler, and then fills all summaries through refreshUi. Each
 * handler opens one or more number dialogs, writes each entered value straight into the shared
 * ClothingSettings and calls finishPurchaseFlow. Summaries are rebuilt only when refreshUi runs
 * again.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;

import app.main.AppHelper;
import app.main.FloatCallback;
import app.settings.BaseBillingFragment;
import app.settings.SettingsActivity;
import app.weather.ClothingSettings;
import app.weather.WeatherSettings;

import com.gallatra.countdowns.R;

/**
 * Hosts the clothing fragment; its only work of its own is creating that fragment in onCreate and
 * passing it the app preferences.
 */
public class WeatherClothesSettingsActivity extends SettingsActivity {

    /**
     * Replaced by a new fragment instance on every onCreate, including when the activity is
     * re-created with a saved state.
     */
    WeatherClothesPreferenceFragment fragment;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The base activity setup runs first, before the fragment is created and attached.
        super.onCreate(savedInstanceState);
        // A fresh fragment is built on every call; savedInstanceState is handed on to
        // attachFragment with it.
        fragment = new WeatherClothesPreferenceFragment();
        attachFragment(fragment, savedInstanceState);
        // Assigned only after attachFragment returns, so any fragment code that runs during the
        // attach call itself still sees prefs as null.
        fragment.prefs = AppHelper.getAppPreferences(this);
    }

    /**
     * context, activity and purchaseHelper are inherited. The displayed and edited values all come
     * from purchaseHelper.appSettings.regionSettings.
     */
    public static class WeatherClothesPreferenceFragment extends BaseBillingFragment {
        /**
         * Filled in from outside by the hosting activity and null until that assignment; nothing
         * in this fragment sets it.
         */
        public SharedPreferences prefs;

        /**
         * Cast to EditTextPreference in onCreate, so the entry under the key weatherActivity in
         * the XML layout must be of that type, or the cast throws ClassCastException.
         */
        EditTextPreference activityPref;
        /**
         * One reference per clothing row, each looked up by key in onCreate and given its summary
         * text in refreshUi; all of them must be assigned before refreshUi is first called.
         */
        Preference umbrellaPref, raincoatPref, winterJacketPref, jacketPref, sweaterPref,
            winterPantsPref, pantsPref, rubberbootsPref, snowbootsPref, bootsPref, shoesPref,
            wintercapPref, capPref, sunCreamLowPref, sunCreamMediumPref, sunCreamHighPref,
            sunglassesPref, scarfPref, winterglovesPref, glovesPref, glovesThinPref;
        /**
         * The clothing set being edited, fixed in onCreate. It is shared with regionSettings, so any
         * write here changes the app settings object directly.
         */
        ClothingSettings weatherSettings;


        /**
         * Rebuilds every summary from the current ClothingSettings values and the unit settings in
         * regionSettings. The unit labels are read again on each call, so a unit change shows on
         * the next refresh, while the stored numbers are passed through as they are, with no
         * conversion in this method. String.format is called without a locale, so any numeric
         * conversion in the patterns follows the device's default locale.
         */
        @Override
        public void refreshUi() {
            // The three unit strings are derived once per refresh from the region unit settings
            // and passed into the patterns right after the values they qualify.
            String tempUnit = WeatherSettings.tempUnitSymbol(purchaseHelper.appSettings.regionSettings.temperatureUnit);
            String windUnit = WeatherSettings.windUnitLabel(purchaseHelper.appSettings.regionSettings.windSpeedUnit);
            String rainUnit = WeatherSettings.rainUnitLabel(purchaseHelper.appSettings.regionSettings.rainVolumeUnit);
            // The activity summary is the raw stored text, with no pattern around it.
            activityPref.setSummary(weatherSettings.activity);
            // One shared pattern serves every row whose value is a single temperature limit; each
            // use below passes the value first and the temperature unit second.
            String until = context.getString(R.string.until_felt_temp_of);
            // The umbrella summary shows the umbrella rain limit together with
            // raincoatWindMinSpeed and raincoatWindMinGust, the same three fields the umbrella
            // dialog chain edits, so those wind limits are shown and changed from this row. Each
            // value is followed by its unit, giving six arguments in total.
            umbrellaPref.setSummary(String.format(
                    context.getString(R.string.use_umbrella_condition),
                    weatherSettings.umbrellaRainMinIntensity, rainUnit,
                    weatherSettings.raincoatWindMinSpeed, windUnit,
                    weatherSettings.raincoatWindMinGust,  windUnit ));
            // Only the raincoat rain limit appears here; the wind limits that carry raincoat in
            // their names are shown on the umbrella row above.
            raincoatPref.setSummary(String.format(
                    context.getString(R.string.use_raincoat_condition),
                    weatherSettings.raincoatRainMinIntensity,  rainUnit ));
            // From here the single-temperature rows all use the until pattern, differing only in
            // which field they read.
            winterJacketPref.setSummary(String.format(until,
                    weatherSettings.winterJacketMaxTemp, tempUnit ));
            jacketPref.setSummary(
                    String.format(until, weatherSettings.jacketMaxTemp,  tempUnit ));
            sweaterPref.setSummary(
                    String.format(until, weatherSettings.sweaterMaxTemp, tempUnit ));
            winterPantsPref.setSummary(
                    String.format(until, weatherSettings.winterPantsMaxTemp, tempUnit ));
            pantsPref.setSummary(
                    String.format(until, weatherSettings.pantsMaxTemp, tempUnit ));
            // Takes two value and unit pairs: rubberBoots with the rain unit, then
            // rubberBootsMaxTemp with the temperature unit, matching the two chained dialogs of
            // the rubber boots handler.
            rubberbootsPref.setSummary(String.format(
                    context.getString(R.string.rubberboots_condition),
                    weatherSettings.rubberBoots, rainUnit,
                    weatherSettings.rubberBootsMaxTemp, tempUnit ));
            // The snow intensity limit is formatted with rainUnit, since no separate snow unit is
            // read in this method.
            snowbootsPref.setSummary(
                    String.format(context.getString(R.string.show_symbol_above_intensity),
                    weatherSettings.snowBootsSnowMinIntensity, rainUnit));
            bootsPref.setSummary(
                    String.format(until, weatherSettings.bootsMaxTemp, tempUnit ));
            shoesPref.setSummary(
                    String.format(until, weatherSettings.shoesMaxTemp, tempUnit ));
            wintercapPref.setSummary(
                    String.format(until, weatherSettings.winterCapMaxTemp, tempUnit ));
            capPref.setSummary(
                    String.format(until, weatherSettings.capMaxTemp, tempUnit ));
            // The four UV rows each pass a single value and no unit string, so their patterns
            // receive one argument only.
            sunCreamLowPref.setSummary(String.format(
                    context.getString(R.string.sun_cream_low_condition),
                    weatherSettings.sunCreamLowMinUVIndex ));
            sunCreamMediumPref.setSummary(String.format(
                    context.getString(R.string.sun_cream_medium_condition),
                    weatherSettings.sunCreamMediumMinUVIndex ));
            sunCreamHighPref.setSummary(String.format(
                    context.getString(R.string.sund_cream_high_condition),
                    weatherSettings.sunCreamHighMinUVIndex ));
            sunglassesPref.setSummary(String.format(
                    context.getString(R.string.sunglasses_condition),
                    weatherSettings.sunglassesMinUVIndex ));
            // Scarf and the three glove rows close the list with the same value and temperature
            // unit pair.
            scarfPref.setSummary(
                    String.format(until, weatherSettings.scarfMaxTemp, tempUnit ));
            winterglovesPref.setSummary(
                    String.format(until, weatherSettings.winterGlovesMaxTemp, tempUnit ));
            glovesPref.setSummary(
                    String.format(until, weatherSettings.glovesMaxTemp, tempUnit ));
            glovesThinPref.setSummary(
                    String.format(until, weatherSettings.glovesThinMaxTemp, tempUnit ));
        }




        /**
         * Builds the screen in a fixed order: inflate the XML, bind the clothing set, look up each
         * preference and attach its handler, then fill the summaries. refreshUi must stay last,
         * since it calls setSummary on every preference field and any field still unassigned would
         * throw NullPointerException. findPreference returns null for a key missing from
         * pref_weather_clothes, so every key string here must match the XML exactly.
         */
        @Override
        public void onCreate(final Bundle savedInstanceState) {
            // The superclass setup runs first; purchaseHelper, context and activity are all read
            // right after it, so they need to be usable once it returns.
            super.onCreate(savedInstanceState);

            // Inflating the layout must come before any findPreference call, which would otherwise
            // find nothing and return null.
            addPreferencesFromResource(R.xml.pref_weather_clothes);
            // regionSettings is read only here for binding; refreshUi goes back to purchaseHelper
            // for the unit fields on each call.
            WeatherSettings regionSettings = purchaseHelper.appSettings.regionSettings;
            // Holds a reference to the array element, not a copy, so every handler below writes
            // straight into the clothing set selected in regionSettings. The set is picked once here,
            // so a later change of clothIndex does not move this fragment to another set.
            weatherSettings = regionSettings.clothSettings[regionSettings.clothIndex];

            // setText loads the current activity string into the edit field, so its dialog opens
            // showing the stored text.
            activityPref = (EditTextPreference) findPreference("weatherActivity");
            activityPref.setText(weatherSettings.activity);
            // Unlike the other rows, this one uses a change listener instead of a click listener:
            // the typed text is written to weatherSettings.activity, finishPurchaseFlow is called,
            // and returning true lets the EditTextPreference accept the new value per the Android
            // Preference API. The String cast relies on EditTextPreference passing its text as the
            // new value.
            activityPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                    weatherSettings.activity = (String) newValue;
                    finishPurchaseFlow();
                    return true;
                }
            });

            // Each row from here follows one pattern: find the preference, then pass it to
            // AppHelper.showSoundPicker together with this fragment, context, activity,
            // purchaseHelper, the constant 901, null and a click listener. The listener opens a
            // number dialog preset with the current value and returns false.
            umbrellaPref = findPreference("umbrella");
            AppHelper.showSoundPicker(umbrellaPref, this, context, activity, purchaseHelper, 901, null,
                    new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    // The dialog is prefilled with String.valueOf of the current float, for
                    // example 1.5 becomes the text 1.5. The two flags here are false and true, as
                    // on the raincoat row, while the temperature rows pass true and true and the
                    // UV rows false and false.
                    AppHelper.showNumberInputDialog(context, context.getString(R.string.enter_number),
                            String.valueOf(weatherSettings.umbrellaRainMinIntensity), false, true,
                            new FloatCallback() {
                        @Override
                        public void onNumberEntered(final float v) {
                            // Each value is written and finishPurchaseFlow called before the next
                            // dialog opens, so if the chain stops early the values already entered
                            // remain in weatherSettings.
                            weatherSettings.umbrellaRainMinIntensity = v;
                            finishPurchaseFlow();
                            // The wind speed dialog opens only from inside the rain callback, so
                            // it appears after a rain value has been entered; the gust dialog is
                            // nested the same way one level deeper.
                            AppHelper.showNumberInputDialog(context, context.getString(R.string.enter_wind_speed),
                                    String.valueOf(weatherSettings.raincoatWindMinSpeed), false, true,
                                    new FloatCallback() {
                                        @Override
                                        public void onNumberEntered(final float v) {
                                            weatherSettings.raincoatWindMinSpeed = v;
                                            finishPurchaseFlow();
                                            AppHelper.showNumberInputDialog(context, context.getString(R.string.enter_wind_gust),
                                                    String.valueOf(weatherSettings.raincoatWindMinGust), false, true,
                                                    new FloatCallback() {
                                                        @Override
                                                        public void onNumberEntered(final float v) {
                                                            // Last step of the three-dialog chain; nothing opens
                                                            // after this write.
                                                            weatherSettings.raincoatWindMinGust = v;
                                                            finishPurchaseFlow();
                                                        }
                                                    });
                                        }
                                    });
                        }
                    });
                    // Returning false marks the click as not consumed, per the Android Preference
                    // API; the dialog chain above has already been started by then.
                    return false;
                }
            });

            // The raincoat row edits only raincoatRainMinIntensity, through a single dialog.
            raincoatPref = findPreference("raincoat");
            AppHelper.showSoundPicker(raincoatPref, this, context, activity, purchaseHelper, 901, null,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(final Preference preference) {
                            // Same flags as the umbrella row, false and true, and the float is
                            // stored exactly as entered.
                            AppHelper.showNumberInputDialog(context, context.getString(R.string.enter_number),
                                    String.valueOf(weatherSettings.raincoatRainMinIntensity), false, true,
                                    new FloatCallback() {
                                        @Override
                                        public void onNumberEntered(final float v) {
                                            weatherSettings.raincoatRainMinIntensity = v;
                                            finishPurchaseFlow();
                                        }
                                    });
                            return false;
                        }
                    });

            // Temperature rows from here pass true and true to the dialog and store the float as
            // entered, with no rounding.
            winterJacketPref = findPreference("winterJacketMaxTemp");
            AppHelper.showSoundPicker(winterJacketPref, this, context, activity, purchaseHelper, 901, null,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(final Preference preference) {
                            AppHelper.showNumberInputDialog(context, context.getString(R.string.enter_number),
                                    String.valueOf(weatherSettings.winterJacketMaxTemp), true, true,
                                    new FloatCallback() {
                                        @Override
                                        public void onNumberEntered(final float v) {
                                            weatherSettings.winterJacketMaxTemp = v;
                                            finishPurchaseFlow();
                                        }
                                    });
                            return false;
                        }
                    });

            // Same single-dialog pattern; the key jacketMaxTemp and the field jacketMaxTemp must
            // stay paired with the jacket summary in refreshUi.
            jacketPref = findPreference("jacketMaxTemp");
            AppHelper.showSoundPicker(jacketPref, this, context, activity, purchaseHelper, 901, null,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(final Preference preference) {
                            AppHelper.showNumberInputDialog(context, context.getString(R.string.enter_number),
                                    String.valueOf(weatherSettings.jacketMaxTemp), true, true,
                                    new FloatCallback() {
                                        @Override
                                        public void onNumberEntered(final float v) {
                                            weatherSettings.jacketMaxTemp = v;
                                            finishPurchaseFlow();
                                        }
                                    });
                            return false;
                        }
                    });

            // The sweater row reads and writes sweaterMaxTemp only, in the same way as the jacket
            // rows above.
            sweaterPref = findPreference("sweaterMaxTemp");
            AppHelper.showSoundPicker(sweaterPref, this, context, activity, purchaseHelper, 901, null,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(final Preference preference) {
                            AppHelper.showNumberInputDialog(context, context.getString(R.string.enter_number),
                                    String.valueOf(weatherSettings.sweaterMaxTemp), true, true,
                                    new FloatCallback() {
                                        @Override
                                        public void onNumberEntered(final float v) {
                                            weatherSettings.sweaterMaxTemp = v;
                                            finishPurchaseFlow();
                                        }
                                    });
                            return false;
                        }
                    });

            // Winter pants keep their own limit, separate from the pants row that follows.
            winterPantsPref = findPreference("winterPantsMaxTemp");
            AppHelper.showSoundPicker(winterPantsPref, this, context, activity, purchaseHelper, 901, null,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(final Preference preference) {
                            AppHelper.showNumberInputDialog(context, context.getString(R.string.enter_number),
                                    String.valueOf(weatherSettings.winterPantsMaxTemp), true, true,
                                    new FloatCallback() {
                                        @Override
                                        public void onNumberEntered(final float v) {
                                            weatherSettings.winterPantsMaxTemp = v;
                                            finishPurchaseFlow();
                                        }
                                    });
                            return false;
                        }
                    });

            // Ordinary pants limit, edited through the same single temperature dialog.
            pantsPref = findPreference("pantsMaxTemp");
            AppHelper.showSoundPicker(pantsPref, this, context, activity, purchaseHelper, 901, null,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(final Preference preference) {
                            AppHelper.showNumberInputDialog(context, context.getString(R.string.enter_number),
                                    String.valueOf(weatherSettings.pantsMaxTemp), true, true,
                                    new FloatCallback() {
                                        @Override
                                        public void onNumberEntered(final float v) {
                                            weatherSettings.pantsMaxTemp = v;
                                            finishPurchaseFlow();
                                        }
                                    });
                            return false;
                        }
                    });

            // Two chained dialogs: first rubberBoots, which refreshUi shows with the rain unit,
            // then rubberBootsMaxTemp; the second opens only after the first value has been
            // entered. Both dialogs pass true and true.
            rubberbootsPref = findPreference("rubberboots");
            AppHelper.showSoundPicker(rubberbootsPref, this, context, activity, purchaseHelper, 901, null,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(final Preference preference) {
                            AppHelper.showNumberInputDialog(context, context.getString(R.string.enter_number),
                                    String.valueOf(weatherSettings.rubberBoots), true, true,
                                    new FloatCallback() {
                                        @Override
                                        public void onNumberEntered(final float v) {
                                            weatherSettings.rubberBoots = v;
                                            finishPurchaseFlow();
                                            // This dialog reads rubberBootsMaxTemp at the moment
                                            // the first value has just been saved, so its preset
                                            // is the currently stored temperature limit.
                                            AppHelper.showNumberInputDialog(context, context.getString(R.string.enter_number),
                                                    String.valueOf(weatherSettings.rubberBootsMaxTemp), true, true,
                                                    new FloatCallback() {
                                                        @Override
                                                        public void onNumberEntered(final float v) {
                                                            weatherSettings.rubberBootsMaxTemp = v;
                                                            finishPurchaseFlow();
                                                        }
                                                    });
                                        }
                                    });
                            return false;
                        }
                    });

            // The key is snowbootsSnowMinIntensity; the dialog passes true and true and stores the
            // float unrounded.
            snowbootsPref = findPreference("snowbootsSnowMinIntensity");
            AppHelper.showSoundPicker(snowbootsPref, this, context, activity, purchaseHelper, 901, null,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(final Preference preference) {
                            AppHelper.showNumberInputDialog(context, context.getString(R.string.enter_number),
                                    String.valueOf(weatherSettings.snowBootsSnowMinIntensity), true, true,
                                    new FloatCallback() {
                                        @Override
                                        public void onNumberEntered(final float v) {
                                            weatherSettings.snowBootsSnowMinIntensity = v;
                                            finishPurchaseFlow();
                                        }
                                    });
                            return false;
                        }
                    });

            // Boots limit, edited the same way as the other temperature rows.
            bootsPref = findPreference("bootsMaxTemp");
            AppHelper.showSoundPicker(bootsPref, this, context, activity, purchaseHelper, 901, null,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(final Preference preference) {
                            AppHelper.showNumberInputDialog(context, context.getString(R.string.enter_number),
                                    String.valueOf(weatherSettings.bootsMaxTemp), true, true,
                                    new FloatCallback() {
                                        @Override
                                        public void onNumberEntered(final float v) {
                                            weatherSettings.bootsMaxTemp = v;
                                            finishPurchaseFlow();
                                        }
                                    });
                            return false;
                        }
                    });

            // Shoes limit, kept as its own field beside the boots limit.
            shoesPref = findPreference("shoesMaxTemp");
            AppHelper.showSoundPicker(shoesPref, this, context, activity, purchaseHelper, 901, null,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(final Preference preference) {
                            AppHelper.showNumberInputDialog(context, context.getString(R.string.enter_number),
                                    String.valueOf(weatherSettings.shoesMaxTemp), true, true,
                                    new FloatCallback() {
                                        @Override
                                        public void onNumberEntered(final float v) {
                                            weatherSettings.shoesMaxTemp = v;
                                            finishPurchaseFlow();
                                        }
                                    });
                            return false;
                        }
                    });

            // The key is spelled wintercapMaxTemp while the field is winterCapMaxTemp; the key has
            // to match the XML as written, whatever the field is called.
            wintercapPref = findPreference("wintercapMaxTemp");
            AppHelper.showSoundPicker(wintercapPref, this, context, activity, purchaseHelper, 901, null,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(final Preference preference) {
                            AppHelper.showNumberInputDialog(context, context.getString(R.string.enter_number),
                                    String.valueOf(weatherSettings.winterCapMaxTemp), true, true,
                                    new FloatCallback() {
                                        @Override
                                        public void onNumberEntered(final float v) {
                                            weatherSettings.winterCapMaxTemp = v;
                                            finishPurchaseFlow();
                                        }
                                    });
                            return false;
                        }
                    });

            // Plain cap limit, separate from the winter cap row above.
            capPref = findPreference("capMaxTemp");
            AppHelper.showSoundPicker(capPref, this, context, activity, purchaseHelper, 901, null,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(final Preference preference) {
                            AppHelper.showNumberInputDialog(context, context.getString(R.string.enter_number),
                                    String.valueOf(weatherSettings.capMaxTemp), true, true,
                                    new FloatCallback() {
                                        @Override
                                        public void onNumberEntered(final float v) {
                                            weatherSettings.capMaxTemp = v;
                                            finishPurchaseFlow();
                                        }
                                    });
                            return false;
                        }
                    });

            // The UV rows pass false and false and round the entered float with Math.round before
            // storing it, so 5.4 becomes 5 and both 5.5 and 5.6 become 6, since halves round up.
            sunCreamLowPref = findPreference("sunCreamLowMinUVIndex");
            AppHelper.showSoundPicker(sunCreamLowPref, this, context, activity, purchaseHelper, 901, null,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(final Preference preference) {
                            // The preset text is String.valueOf of the stored value, so it shows
                            // whatever the last rounding produced.
                            AppHelper.showNumberInputDialog(context, context.getString(R.string.enter_number),
                                    String.valueOf(weatherSettings.sunCreamLowMinUVIndex), false, false,
                                    new FloatCallback() {
                                        @Override
                                        public void onNumberEntered(final float v) {
                                            // Math.round picks the nearest whole number; an entry
                                            // of 7.49 stores 7 and an entry of -2.5 stores -2.
                                            weatherSettings.sunCreamLowMinUVIndex = Math.round(v);
                                            finishPurchaseFlow();
                                        }
                                    });
                            return false;
                        }
                    });

            // Same rounding and flags as the low sun cream row.
            sunCreamMediumPref = findPreference("sunCreamMediumMinUVIndex");
            AppHelper.showSoundPicker(sunCreamMediumPref, this, context, activity, purchaseHelper, 901, null,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(final Preference preference) {
                            AppHelper.showNumberInputDialog(context, context.getString(R.string.enter_number),
                                    String.valueOf(weatherSettings.sunCreamMediumMinUVIndex), false, false,
                                    new FloatCallback() {
                                        @Override
                                        public void onNumberEntered(final float v) {
                                            weatherSettings.sunCreamMediumMinUVIndex = Math.round(v);
                                            finishPurchaseFlow();
                                        }
                                    });
                            return false;
                        }
                    });

            // The key sunCreamHighMinUVIndex ties this row to the field of the same name;
            // refreshUi formats it with a pattern of its own.
            sunCreamHighPref = findPreference("sunCreamHighMinUVIndex");
            AppHelper.showSoundPicker(sunCreamHighPref, this, context, activity, purchaseHelper, 901, null,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(final Preference preference) {
                            AppHelper.showNumberInputDialog(context, context.getString(R.string.enter_number),
                                    String.valueOf(weatherSettings.sunCreamHighMinUVIndex), false, false,
                                    new FloatCallback() {
                                        @Override
                                        public void onNumberEntered(final float v) {
                                            weatherSettings.sunCreamHighMinUVIndex = Math.round(v);
                                            finishPurchaseFlow();
                                        }
                                    });
                            return false;
                        }
                    });

            // Sunglasses use the same rounded UV entry as the sun cream rows.
            sunglassesPref = findPreference("sunglassesMinUVIndex");
            AppHelper.showSoundPicker(sunglassesPref, this, context, activity, purchaseHelper, 901, null,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(final Preference preference) {
                            AppHelper.showNumberInputDialog(context, context.getString(R.string.enter_number),
                                    String.valueOf(weatherSettings.sunglassesMinUVIndex), false, false,
                                    new FloatCallback() {
                                        @Override
                                        public void onNumberEntered(final float v) {
                                            weatherSettings.sunglassesMinUVIndex = Math.round(v);
                                            finishPurchaseFlow();
                                        }
                                    });
                            return false;
                        }
                    });

            // Back to plain temperature limits for the scarf, with true and true and no rounding.
            scarfPref = findPreference("scarfMaxTemp");
            AppHelper.showSoundPicker(scarfPref, this, context, activity, purchaseHelper, 901, null,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(final Preference preference) {
                            AppHelper.showNumberInputDialog(context, context.getString(R.string.enter_number),
                                    String.valueOf(weatherSettings.scarfMaxTemp), true, true,
                                    new FloatCallback() {
                                        @Override
                                        public void onNumberEntered(final float v) {
                                            weatherSettings.scarfMaxTemp = v;
                                            finishPurchaseFlow();
                                        }
                                    });
                            return false;
                        }
                    });

            // The key is winterglovesMaxTemp and the field winterGlovesMaxTemp; only the key must
            // match the XML.
            winterglovesPref = findPreference("winterglovesMaxTemp");
            AppHelper.showSoundPicker(winterglovesPref, this, context, activity, purchaseHelper, 901, null,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(final Preference preference) {
                            AppHelper.showNumberInputDialog(context, context.getString(R.string.enter_number),
                                    String.valueOf(weatherSettings.winterGlovesMaxTemp), true, true,
                                    new FloatCallback() {
                                        @Override
                                        public void onNumberEntered(final float v) {
                                            weatherSettings.winterGlovesMaxTemp = v;
                                            finishPurchaseFlow();
                                        }
                                    });
                            return false;
                        }
                    });

            // Regular gloves limit, the middle of the three glove rows.
            glovesPref = findPreference("glovesMaxTemp");
            AppHelper.showSoundPicker(glovesPref, this, context, activity, purchaseHelper, 901, null,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(final Preference preference) {
                            AppHelper.showNumberInputDialog(context, context.getString(R.string.enter_number),
                                    String.valueOf(weatherSettings.glovesMaxTemp), true, true,
                                    new FloatCallback() {
                                        @Override
                                        public void onNumberEntered(final float v) {
                                            weatherSettings.glovesMaxTemp = v;
                                            finishPurchaseFlow();
                                        }
                                    });
                            return false;
                        }
                    });

            // The key is glovesthinMaxTemp and the field glovesThinMaxTemp; this is the last row
            // attached before the summaries are filled.
            glovesThinPref = findPreference("glovesthinMaxTemp");
            AppHelper.showSoundPicker(glovesThinPref, this, context, activity, purchaseHelper, 901, null,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(final Preference preference) {
                            AppHelper.showNumberInputDialog(context, context.getString(R.string.enter_number),
                                    String.valueOf(weatherSettings.glovesThinMaxTemp), true, true,
                                    new FloatCallback() {
                                        @Override
                                        public void onNumberEntered(final float v) {
                                            weatherSettings.glovesThinMaxTemp = v;
                                            finishPurchaseFlow();
                                        }
                                    });
                            return false;
                        }
                    });

            // Runs once every preference has been looked up and bound; the summaries come from the
            // values in weatherSettings at this moment. The handlers above do not call refreshUi
            // themselves; each calls finishPurchaseFlow after its write.
            refreshUi();
        }
    }
}
