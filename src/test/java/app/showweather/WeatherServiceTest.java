package app.showweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.location.SavedLocation;
import app.weather2.WeatherForecast;
import weatherserver.WeatherServer;

@RunWith(RobolectricTestRunner.class)
public class WeatherServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("service", Context.MODE_PRIVATE);
    private WeatherServer server;

    @Before
    public void startServer() throws Exception {
        server = WeatherServer.fromFile("src/test/resources/weather/forecast.txt");
        server.start(0);
        prefs.edit().putString(WeatherService.URL_KEY, server.url()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static SavedLocation place(double latitude, double longitude) {
        SavedLocation location = new SavedLocation("test");
        location.location.setLatitude(latitude);
        location.location.setLongitude(longitude);
        return location;
    }

    /** Resolves and waits on the main looper for the answer; the holder's first slot is the forecast. */
    WeatherForecast[] load(SavedLocation location, boolean useCache) throws InterruptedException {
        final WeatherForecast[] result = new WeatherForecast[1];
        final boolean[] done = new boolean[1];
        new WeatherService(prefs, "key").resolve(location, f -> { result[0] = f; done[0] = true; }, context, useCache);
        for (int i = 0; i < 200 && !done[0]; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("no answer", done[0]);
        return result;
    }

    @Test
    public void loadsForecastForThePlaceAndFallsBackToError() throws Exception {
        SavedLocation berlin = place(52.52, 13.40);
        WeatherForecast forecast = load(berlin, false)[0];
        assertNotNull(forecast);
        assertEquals(8.0, forecast.currently.maxTemp, 1e-9);
        assertEquals("rain", forecast.hourly[0].icon);
        assertEquals(48, forecast.hourly.length);
        assertEquals("Wind warning", forecast.alerts[0].title);
        WeatherService service = new WeatherService(prefs, "key");
        assertTrue(service.isCurrent(forecast, berlin));
        assertTrue(service.isValid(forecast, true, berlin));
        assertTrue(!service.isValid(forecast, true, place(48.14, 11.58)) && !service.isValid(null, false, berlin));

        // a place the server has no data for, then the server down: null
        assertNull(load(place(0, 0), false)[0]);
        server.stop();
        assertNull(load(berlin, false)[0]);
        // a stored forecast that is still current is served without the server
        assertEquals(8.0, load(berlin, true)[0].currently.maxTemp, 1e-9);
        assertNull(load(place(48.14, 11.58), true)[0]);
    }
}
