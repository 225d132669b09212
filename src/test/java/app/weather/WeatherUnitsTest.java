/*
 * Checks WeatherSettings unit handling. A US install starts in imperial units across every
 * clothing preset and survives a save and load through SharedPreferences. The static converters
 * and formatters give the expected numbers and strings.
 */
package app.weather;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeatherUnitsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void usInstallConvertsEveryPresetAndReadsBackWhatItWrote() {
        WeatherSettings us = new WeatherSettings(context, "US");
        assertEquals("fahrenheit", us.temperatureUnit);
        // A difference of 5.4 °F equals 3 °C, since differences scale by 1.8 with no offset, and
        // 15.66 mph is 7 m/s at 0.44704 m/s per mph.
        assertEquals(5.4f, us.feelsLikeMinDiff, 0.01f);
        assertEquals(15.66f, us.windySymbolMinSpeed, 0.01f);
        // every preset, not only the selected one, is in the new units
        WeatherSettings si = new WeatherSettings(context, "");
        for (int i = 0; i < us.clothSettings.length; i++) {
            // Millimetres become inches by dividing by 25.4, and m/s become mph by dividing by
            // 0.44704.
            assertEquals(si.clothSettings[i].raincoatRainMinIntensity / 25.4f, us.clothSettings[i].raincoatRainMinIntensity, 0.001f);
            assertEquals(si.clothSettings[i].raincoatWindMinGust / 0.44704f, us.clothSettings[i].raincoatWindMinGust, 0.01f);
        }
        ClothingSettings beach = us.clothSettings[WeatherSettings.CLOTH_BEACH];
        assertEquals(0.1f / 25.4f, beach.umbrellaRainMinIntensity, 0.0001f);
        assertEquals(15.66f, beach.raincoatWindMinSpeed, 0.01f);
        // 62.6 °F is 17 °C, as 17 * 1.8 + 32 = 62.6.
        assertEquals(62.6f, beach.jacketMaxTemp, 0.01f);

        // Non-default values are set so the round trip cannot pass with both sides merely holding
        // defaults.
        us.clothIndex = 4;
        us.clothSettings[4].activity = "Sailing";
        us.humiditySymbolMinRH2 = 70;
        us.showClothesSymbols = false;

        SharedPreferences prefs = context.getSharedPreferences("units", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        us.savePrefs(editor);
        editor.commit();
        // The settings are loaded into an instance built for another country, so equal toString
        // output shows that the saved values, not the constructor's, were read back.
        WeatherSettings loaded = new WeatherSettings(context, "DE");
        loaded.loadPrefs(prefs);
        assertEquals(us.toString(), loaded.toString());
        for (int i = 0; i < us.clothSettings.length; i++) {
            assertEquals(us.clothSettings[i].toString(), loaded.clothSettings[i].toString());
        }
    }

    @Test
    public void conversionsAndFormats() {
        assertEquals(20.0, WeatherSettings.fahrenheitToCelsius(68), 1e-9);
        assertEquals(1.0, WeatherSettings.mmToUnit(25.4, "inch"), 1e-4);
        // The upper-case unit name is accepted as well.
        assertEquals(25.4, WeatherSettings.unitToMm(1.0, "INCH"), 1e-3);
        // Beaufort 5 converted to m/s and back again returns 5.
        assertEquals(5.0, WeatherSettings.mpsToBeaufort(WeatherSettings.unitToMps(5, "beaufort")), 1e-4);
        assertEquals(10.0, WeatherSettings.unitToMps(WeatherSettings.mpsToUnit(10, "knot"), "knot"), 1e-9);
        // 7 m/s * 3.6 = 25.2 km/h, shown rounded as 25.
        assertEquals("25 km/h", WeatherSettings.formatWind(7, "kmh"));
        // -20 °C * 1.8 + 32 = -4 °F.
        assertEquals("-4°F", WeatherSettings.formatTemp(-20, "fahrenheit", true));
        // 21.5 rounds up to 22.
        assertEquals("22", WeatherSettings.formatTempRounded(21.5, "celsius"));
    }
}
