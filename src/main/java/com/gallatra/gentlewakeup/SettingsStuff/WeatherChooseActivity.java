/*
 * Offers a list of weather display layouts. A tap on any choice fills in a fresh WeatherSettings
 * and closes the screen with a result. Click handlers set only the fields that differ for their
 * choice. finishWithResult then stores the clicked key as iconFile, replaces
 * appSettings.regionSettings, sets the "chooseWeather" flag, and hands off to the base
 * finishWithResult. Four of the choices are wired through AppHelper.showSoundPicker with request
 * code 901 instead of a plain click listener. Pro builds drop the weather-only choice.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.os.Bundle;
import android.preference.Preference;

import app.main.AppHelper;
import app.settings.BaseBillingFragment;
import app.settings.SettingsActivity;

import com.gallatra.countdowns.R;

import app.weather.WeatherSettings;

import java.util.Locale;

public class WeatherChooseActivity extends SettingsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        attachFragment(new WeatherChooseFragment(), savedInstanceState);
    }

    public static class WeatherChooseFragment extends BaseBillingFragment {

        /**
         * Assigned in onCreate and changed only by the click handlers, right before
         * finishWithResult reads it.
         */
        WeatherSettings weatherSettings;

        /**
         * Left empty; nothing on this screen reflects the stored settings.
         */
        @Override
        public void refreshUi() {}

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_choose_weather);
            // Fresh settings are built on each create. Click handlers set their flags, and
            // finishWithResult replaces regionSettings with them wholesale. The country comes from
            // the default locale, for example "US".
            weatherSettings = new WeatherSettings(context, Locale.getDefault().getCountry());

            findPreference("weather_and_clothes").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Sets no flags, so the settings keep the values they were constructed with.
                    return finishWithResult(preference.getKey());
                }
            });

            Preference weatherOnly = findPreference("weather_only");
            if (AppHelper.isProBuild()) {
                // Pro builds remove the weather-only entry from the preference tree, so
                // showClothesSymbols stays at its constructed value.
                AppHelper.removePreferenceFromTree(this, weatherOnly);
            }
            else {
                weatherOnly.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        weatherSettings.showClothesSymbols = false;
                        return finishWithResult(preference.getKey());
                    }
                });
            }

            Preference updateLive = findPreference("live_update");
            // The last four choices go through showSoundPicker with request code 901, a null
            // change listener, and this click listener as the action.
            AppHelper.showSoundPicker(updateLive, this, context, activity, purchaseHelper, 901, null,
                    new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    weatherSettings.locationLiveUpdate = true;
                    return finishWithResult(preference.getKey());
                }
            });

            Preference daily = findPreference("daily_views");
            AppHelper.showSoundPicker(daily, this, context, activity, purchaseHelper, 901, null,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // forecastResolution tells the views apart: 1 for daily, 2 for 3-hour, 3 for
                            // 1-hour.
                            weatherSettings.forecastResolution = 1;
                            return finishWithResult(preference.getKey());
                        }
                    });

            Preference fiveDays = findPreference("views_3h");
            AppHelper.showSoundPicker(fiveDays, this, context, activity, purchaseHelper, 901, null,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            weatherSettings.forecastResolution = 2;
                            return finishWithResult(preference.getKey());
                        }
                    });

            Preference h1 = findPreference("views_1h");
            AppHelper.showSoundPicker(h1, this, context, activity, purchaseHelper, 901, null,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            weatherSettings.forecastResolution = 3;
                            return finishWithResult(preference.getKey());
                        }
                    });

            // Feature-dependent preferences are updated only after every listener is attached.
            AppHelper.updateFeaturePreferences(this, context, purchaseHelper);

            refreshUi();
        }

        @Override
        public boolean finishWithResult(String key) {
            // The clicked key becomes iconFile. For example, tapping "views_3h" stores iconFile
            // "views_3h" with forecastResolution 2.
            weatherSettings.iconFile = key;
            // The previous regionSettings are discarded, not merged.
            purchaseHelper.appSettings.regionSettings = weatherSettings;
            // The flag is set before the base class finishes the screen.
            setPreferenceFlag("chooseWeather");
            return super.finishWithResult(key);
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through goBack from the base activity rather than super.onBackPressed.
        super.goBack();
    }
}
