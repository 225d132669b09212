/*
 * Robolectric tests that open each weather screen with the stored settings and the weather product
 * in its intent. They act through preference listeners and input dialogs, then reload AppSettings
 * from the preferences to check what was kept. click and enter both idle the main looper, so work
 * a dialog posts has run before the next step. answer also polls while a city search runs in the
 * background, for up to 200 rounds of 10 ms, about two seconds, until a dialog that is neither the
 * input nor the wait message appears.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.location.SavedLocation;
import app.main.AppHelper;
import app.settings.AppSettings;
import app.settings.SettingsActivity;
import app.weather.WeatherSettings;

/** The weather settings screens as a user meets them, opened for the weather product. */
@RunWith(RobolectricTestRunner.class)
public class WeatherScreensTest {
    Context context = RuntimeEnvironment.getApplication();
    /**
     * Read when the test instance is built; JUnit builds a new instance for each test method.
     */
    SharedPreferences prefs = AppHelper.getAppPreferences(context);

    AppSettings stored() {
        AppSettings settings = new AppSettings(context);
        settings.load(prefs);
        return settings;
    }

    void buyWeather() {
        AppSettings settings = new AppSettings(context);
        SharedPreferences.Editor editor = prefs.edit();
        // commit is synchronous, so a screen opened afterwards copies the unlocked state.
        settings.setUnlocked(settings.weatherProduct.productId, editor, true);
        editor.commit();
    }

    <T extends SettingsActivity> T open(Class<T> screen) {
        AppSettings settings = stored();
        // The settings and the product go in directly under "appSettings" and "inAppInfo", so this
        // builds the intent without an AppState.
        Intent intent = new Intent(context, screen).putExtra("appSettings", settings).putExtra("inAppInfo", settings.weatherProduct);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static Preference pref(SettingsActivity screen, String key) {
        return screen.settingsFragment.findPreference(key);
    }

    static void click(SettingsActivity screen, String key) {
        Preference p = pref(screen, key);
        p.getOnPreferenceClickListener().onPreferenceClick(p);
        // Idling runs the dialog or other work the click posted, so getLatestAlertDialog sees it
        // right away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog enter(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /** The dialog that answers the search, which runs in the background: the next one after the input dialog and the wait. */
    static AlertDialog answer(AlertDialog input) throws InterruptedException {
        String wait = RuntimeEnvironment.getApplication().getString(com.gallatra.countdowns.R.string.seraching_wait);
        // Keeps waiting while the latest dialog is still the input or shows the wait message;
        // after 200 rounds it returns whatever is latest, so a slow search shows up as a failing
        // assertion rather than a hang.
        for (int i = 0; i < 200 && (ShadowAlertDialog.getLatestAlertDialog() == input
                || wait.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()))); i++) {
            // Sleeping gives the background search time to finish, and idling delivers the result
            // it posted to the main thread.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void citySearchSetsTheLocation() throws Exception {
        WeatherEasyActivity screen = open(WeatherEasyActivity.class);
        click(screen, "weatherLocation");
        AlertDialog list = answer(enter("ber"));
        // The matches are listed as items, and the one at index 1 is checked and clicked.
        assertEquals("Bern, CH", shadowOf(list).getItems()[1].toString());
        shadowOf(list).clickOnItem(1);
        // Clicking an item stores the location under "Location" and updates the preference
        // summary.
        SavedLocation location = SavedLocation.load(prefs, "Location");
        assertEquals("Bern, CH", location.displayName);
        assertEquals(46.948, location.location.getLatitude(), 1e-9);
        assertEquals("Bern, CH", pref(screen, "weatherLocation").getSummary());

        click(screen, "weatherLocation");
        // A search with no match ends in a message dialog rather than a list.
        assertEquals(context.getString(com.gallatra.countdowns.R.string.no_city_found), shadowOf(answer(enter("Atlantis"))).getMessage().toString());
    }

    @Test
    public void unitsSymbolsAndClothesAreStored() {
        WeatherChooseActivity choose = open(WeatherChooseActivity.class);
        // The weather-only preset finishes the chooser with RESULT_OK, turns off clothes symbols
        // in the result, and stores the preset key as the icon file.
        click(choose, "weather_only");
        assertEquals(Activity.RESULT_OK, shadowOf(choose).getResultCode());
        AppSettings chosen = (AppSettings) shadowOf(choose).getResultIntent().getSerializableExtra("appSettings");
        assertFalse(chosen.regionSettings.showClothesSymbols);
        assertEquals("weather_only", stored().regionSettings.iconFile);

        buyWeather();
        WeatherSettingsActivity units = open(WeatherSettingsActivity.class);
        Preference wind = pref(units, "windSpeedUnit");
        // The change listener is called directly, so the stored unit and the summary "km/h" come
        // from the listener alone.
        wind.getOnPreferenceChangeListener().onPreferenceChange(wind, "kmh");
        WeatherSettings weather = stored().regionSettings;
        assertEquals("kmh", weather.windSpeedUnit);
        assertEquals("km/h", wind.getSummary());
        assertEquals(25.2f, weather.clothSettings[WeatherSettings.CLOTH_BEACH].raincoatWindMinSpeed, 0.01f);

        choose = open(WeatherChooseActivity.class);
        click(choose, "views_1h");
        // The views_1h preset stores a forecast resolution of 3.
        assertEquals(3, stored().regionSettings.forecastResolution);

        WeatherSymbolsSettingsActivity symbols = open(WeatherSymbolsSettingsActivity.class);
        click(symbols, "heavyRainMinIntensity");
        assertEquals(context.getString(com.gallatra.countdowns.R.string.enter_number),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The typed text is parsed as a float, so "9.5" is stored as 9.5.
        enter("9.5");
        assertEquals(9.5f, stored().regionSettings.heavyRainMinIntensity, 0f);

        WeatherClothesSettingsActivity clothes = open(WeatherClothesSettingsActivity.class);
        // The umbrella entry asks for three numbers in a row; each confirm must show the next
        // dialog, since enter always uses the latest one.
        click(clothes, "umbrella");
        enter("0.3");
        enter("5");
        enter("8");
        weather = stored().regionSettings;
        // clothIndex selects the active clothing entry; the first value entered goes to its rain
        // threshold and the third to its gust threshold, while the second is not checked.
        assertEquals(0.3f, weather.clothSettings[weather.clothIndex].umbrellaRainMinIntensity, 0f);
        assertEquals(8f, weather.clothSettings[weather.clothIndex].raincoatWindMinGust, 0f);
    }
}
