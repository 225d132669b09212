/*
 * These Robolectric tests parse a recorded forecast JSON resource into a WeatherForecast and check
 * its hourly, daily and alert data and its three-hour groups. They also check how ForecastParams
 * pick a period and label a range, and which clothing flags, icon names and symbols
 * WeatherConditionEvaluator derives from single entries. Every test runs with the default zone
 * forced to Berlin and restored afterwards, because the parsed hours and day boundaries follow the
 * local zone. Both parsing tests read the resource through recorded(); the second trims the JSON
 * before parsing it.
 */
package app.weather2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.TimeZone;

import app.location.SavedLocation;
import app.weather.WeatherSettings;

@RunWith(RobolectricTestRunner.class)
public class WeatherForecastTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final TimeZone savedZone = TimeZone.getDefault();

    @Before
    public void berlin() {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
    }

    @After
    public void restore() {
        TimeZone.setDefault(savedZone);
    }

    static String recorded() {
        InputStream in = WeatherForecastTest.class.getResourceAsStream("/weather/recorded-forecast.json");
        // The "\A" delimiter matches only at the start of input, so next() returns the whole
        // resource as a single token.
        return new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
    }

    @Test
    public void parsesRecordedForecastIntoPeriods() {
        // recorded for Berlin at 2026-03-10 14:20 CET
        WeatherForecast f = new WeatherForecast();
        assertTrue(f.parse(recorded(), new SavedLocation("test"), context));
        // Hour 14 holds only because @Before made Berlin the default zone; under another zone the
        // same timestamps give a different current hour.
        assertEquals(14, f.currentHour);
        assertEquals(WeatherForecast.TimeOfDay.AfterNoon, f.timeOfDay);
        assertEquals(48, f.hourly.length);
        assertEquals(8, f.daily.length);
        assertEquals("Wind warning", f.alerts[0].title);
        // 12 hours in milliseconds is 43,200,000, which is the gap between the alert's start and
        // its expiry.
        assertEquals(12 * 3600_000L, f.alerts[0].expireTime - f.alerts[0].startTime);
        assertEquals("Brandenburg", f.alerts[0].regions[1]);

        // 14:00-17:00 merges hourly[0..3]: rain wins, extremes are kept, gusts too
        ForecastEntry first = f.threeHourGroups[0];
        assertEquals("rain", first.icon);
        assertEquals(8.5, first.precipIntensity, 1e-9);
        assertEquals(7.0, first.minTemp, 1e-9);
        assertEquals(11.0, first.windGust, 1e-9);
        // next morning 08:00-11:00: UV 3..4
        assertEquals(4, f.threeHourGroups[6].uvIndex);
        assertEquals(3, f.threeHourGroups[6].uvIndexMin);
        assertEquals("partly-cloudy-day", f.threeHourGroups[6].icon);
        // today = rest of the afternoon and the evening
        assertEquals(1.0, f.daily[0].minTemp, 1e-9);
        assertEquals(12.5, f.daily[1].maxTemp, 1e-9);

        // The same first two values with the third flag set return the current conditions instead
        // of group 0; (2, 0, false, true) returns daily group 3.
        assertSame(first, f.forecastFor(new ForecastParams(0, 2, false, false)));
        assertSame(f.currently, f.forecastFor(new ForecastParams(0, 2, true, false)));
        assertSame(f.dailyGroups[3], f.forecastFor(new ForecastParams(2, 0, false, true)));
        // Group 1 starts one 3-hour step after group 0's 14:00, which gives the label "17:00 -
        // 20:00".
        assertEquals("17:00 - 20:00", f.describeRange(context, new ForecastParams(1, 2, false, false), "HH:mm"));
        assertEquals("16:00 - 17:00", f.describeRange(context, new ForecastParams(2, 3, false, false), "HH:mm"));
        assertEquals("Evening", f.describeRange(context, new ForecastParams(1, 0, false, false), "HH:mm"));

        // A root whose currently object is empty is rejected, even though no location is passed at
        // all.
        assertFalse(new WeatherForecast().parse("{\"currently\":{}}", null, context));
    }

    @Test
    public void shortHourlyFeedLeavesTheLaterThreeHourGroupsEmpty() throws Exception {
        JSONObject root = new JSONObject(recorded());
        JSONArray hours = root.getJSONObject("hourly").getJSONArray("data");
        while (hours.length() > 10) hours.remove(10);
        WeatherForecast f = new WeatherForecast();
        assertTrue(f.parse(root.toString(), new SavedLocation("test"), context));
        assertEquals("rain", f.threeHourGroups[0].icon);
        assertEquals("", f.threeHourGroups[4].icon);
    }

    /**
     * Min, max and both apparent temperatures all take the feelsLike value, so a threshold on any
     * of them sees the same number.
     */
    static ForecastEntry entry(String icon, double rain, double wind, double gust, double feelsLike, int uv) {
        ForecastEntry e = new ForecastEntry();
        e.icon = icon;
        e.precipIntensity = rain;
        e.windSpeed = wind;
        e.windGust = gust;
        e.maxTemp = e.minTemp = e.apparentMinTemp = e.apparentMaxTemp = feelsLike;
        e.uvIndex = uv;
        return e;
    }

    @Test
    public void clothingAndSymbolThresholds() {
        WeatherSettings settings = new WeatherSettings(context, "");
        WeatherConditionEvaluator evaluator = new WeatherConditionEvaluator();

        boolean[] cold = evaluator.buildFlags(entry("rain", 3, 2, 3, -6, 0), settings, 0).first.flags;
        // umbrella, no raincoat; winter jacket, winter pants, boots, winter cap, scarf, gloves
        for (int i : new int[]{1, 5, 12, 17, 2, 4, 10}) assertTrue("flag " + i, cold[i]);
        for (int i : new int[]{0, 6, 13, 16, 3, 9, 11}) assertFalse("flag " + i, cold[i]);

        // Only the gust changes, from 3 to 12, and that sets flag 0 and clears flag 1 on an
        // otherwise identical cold rainy entry.
        boolean[] gusty = evaluator.buildFlags(entry("rain", 3, 2, 12, -6, 0), settings, 0).first.flags;
        assertTrue(gusty[0]);
        assertFalse(gusty[1]);

        boolean[] summer = evaluator.buildFlags(entry("clear-day", 0, 0, 0, 24, 7), settings, 0).first.flags;
        for (int i : new int[]{8, 14, 18, 20, 23}) assertTrue("flag " + i, summer[i]);
        for (int i : new int[]{2, 3, 4, 10, 21, 22}) assertFalse("flag " + i, summer[i]);

        // Intensities 1, 5 and 8 fall into three icon bands, so the band limits lie between 1 and
        // 5 and between 5 and 8.
        assertEquals("w_rainl", evaluator.buildIconName(entry("rain", 1, 0, 0, 0, 0), settings));
        assertEquals("w_rain", evaluator.buildIconName(entry("rain", 5, 0, 0, 0, 0), settings));
        assertEquals("w_rainh", evaluator.buildIconName(entry("rain", 8, 0, 0, 0, 0), settings));
        assertEquals("w_partly_cloudy_night", evaluator.buildIconName(entry("partly-cloudy-night", 0, 0, 0, 0, 0), settings));

        // With wind 6 and gust 9, the default settings count the entry as strong wind but not as a
        // strong gust.
        assertTrue(evaluator.hasStrongWind(entry("wind", 0, 6, 9, 0, 0), settings));
        assertFalse(evaluator.hasStrongGust(entry("wind", 0, 6, 9, 0, 0), settings));
        ForecastEntry humid = entry("cloudy", 0, 0, 0, 30, 0);
        humid.humidity = 85;
        assertTrue(evaluator.hasHumiditySymbol2(humid, settings));
        // At 85 % humidity the symbol shows at 30 degrees with the default start, and it goes away
        // once the start is raised to 31, just above the entry's value.
        settings.humiditySymbol2TempStart = 31;
        assertFalse(evaluator.hasHumiditySymbol2(humid, settings));
    }
}
