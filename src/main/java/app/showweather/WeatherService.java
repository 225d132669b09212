/*
 * Resolves forecasts either from a forecast cached in SharedPreferences or by fetching JSON over
 * HTTP on a new thread and parsing it on the main thread. A successful parse overwrites the cache
 * with the JSON and the request coordinates, and later resolve calls compare against those
 * coordinates. isValid and isCurrent judge a forecast by its age against VALID_MS or CURRENT_MS
 * and by its distance to the place.
 */
package app.showweather;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import app.location.SavedLocation;
import app.weather2.ForecastListener;
import app.weather2.LocationResolver;
import app.weather2.WeatherForecast;
import logging.Logger2;

/**
 * Loads forecasts from the forecast server named by the "weatherForecastUrl" setting, as
 * {@code <url>/<key>/<lat>,<lon>,<time in s>?units=si}. The last forecast is kept in the prefs
 * and served again while it is current for the place. The listener always hears on the main
 * thread, with null when nothing could be loaded or parsed.
 */
public class WeatherService implements LocationResolver {
    /**
     * This key is read on every request, so a changed server URL takes effect with the next fetch.
     */
    public static final String URL_KEY = "weatherForecastUrl";
    public static final String DEFAULT_URL = "http://localhost:8642/forecast";
    /** A forecast is current this long and valid this long after its time. */
    static final long CURRENT_MS = 30 * 60 * 1000L;
    /**
     * CURRENT_MS is 1,800,000 ms (30 minutes) and this is 10,800,000 ms (three hours).
     */
    static final long VALID_MS = 3 * 60 * 60 * 1000L;
    /** Places closer than this count as the same place. */
    static final float SAME_PLACE_METERS = 5000f;

    final SharedPreferences preferences;
    final String apiKey;
    /**
     * Bound to the main looper, so every listener call, whether from the cache or from a fetch,
     * runs on the UI thread.
     */
    final Handler handler = new Handler(Looper.getMainLooper());

    public WeatherService(SharedPreferences preferences, String apiKey) {
        this.preferences = preferences;
        this.apiKey = apiKey;
    }

    /**
     * useCache: a stored forecast that is still current for the place is delivered without a
     * request.
     */
    @Override
    public void resolve(final SavedLocation location, final ForecastListener listener, final Context context, boolean useCache) {
        // The cached JSON is parsed again on each call. It is used only if it parses, passes
        // isCurrent, and the stored coordinates lie within SAME_PLACE_METERS; missing coordinates
        // read as 0,0.
        if (useCache) {
            String cached = preferences.getString("weatherForecastJson", null);
            if (cached != null) {
                WeatherForecast forecast = new WeatherForecast();
                if (forecast.parse(cached, location, context) && isCurrent(forecast, location)
                        && isSamePlace(location, preferences.getFloat("weatherForecastLatitude", 0), preferences.getFloat("weatherForecastLongitude", 0))) {
                    // A cache hit is also posted rather than called directly, so the listener
                    // never runs inside resolve.
                    deliver(listener, forecast);
                    return;
                }
            }
        }
        final String url = buildUrl(location, System.currentTimeMillis());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String json = null;
                try {
                    json = fetch(url);
                } catch (IOException e) {
                    // Network errors and non-200 responses are only logged; result stays null and
                    // the listener is still called, with null.
                    Logger2.ErrorLog.log("WeatherService", "fetch failed: " + url + " " + e);
                }
                final String result = json;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        WeatherForecast forecast = null;
                        if (result != null) {
                            forecast = new WeatherForecast();
                            // Only JSON that parses is stored, with the coordinates as floats, so
                            // a failed fetch or parse leaves the previous cache in place.
                            if (forecast.parse(result, location, context))
                                preferences.edit().putString("weatherForecastJson", result)
                                        .putFloat("weatherForecastLatitude", (float) location.location.getLatitude())
                                        .putFloat("weatherForecastLongitude", (float) location.location.getLongitude())
                                        .apply();
                            else
                                forecast = null;
                        }
                        listener.onForecastLoaded(forecast);
                    }
                });
            }
        }).start();
    }

    @Override
    public boolean isValid(WeatherForecast forecast, boolean checkPlace, SavedLocation location) {
        // Math.abs lets a forecast time up to three hours in the future pass as well. Hourly data
        // is required, and the place check is skipped when checkPlace is false.
        return forecast != null && forecast.hourly != null
                && Math.abs(System.currentTimeMillis() - forecast.currentTime) < VALID_MS
                && (!checkPlace || isSamePlace(forecast.location, location));
    }

    @Override
    public boolean isCurrent(WeatherForecast forecast, SavedLocation location) {
        // Unlike isValid, the place is always checked, hourly data is not required, and the window
        // is 30 minutes.
        return forecast != null && isSamePlace(forecast.location, location)
                && Math.abs(System.currentTimeMillis() - forecast.currentTime) < CURRENT_MS;
    }

    String buildUrl(SavedLocation location, long timeMillis) {
        // Locale.ROOT keeps a dot as the decimal separator. Coordinates 52.52, 13.405 at 12345678
        // ms become ".../52.5200,13.4050,12345?units=si".
        return String.format(Locale.ROOT, "%s/%s/%.4f,%.4f,%d?units=si", preferences.getString(URL_KEY, DEFAULT_URL),
                apiKey, location.location.getLatitude(), location.location.getLongitude(), timeMillis / 1000);
    }

    static boolean isSamePlace(SavedLocation a, SavedLocation b) {
        // A null on either side counts as a different place, so such a forecast is never current.
        return a != null && b != null && isSamePlace(a, b.location.getLatitude(), b.location.getLongitude());
    }

    static boolean isSamePlace(SavedLocation a, double latitude, double longitude) {
        float[] distance = new float[1];
        // distanceBetween writes the distance in meters into distance[0].
        Location.distanceBetween(a.location.getLatitude(), a.location.getLongitude(), latitude, longitude, distance);
        return distance[0] < SAME_PLACE_METERS;
    }

    void deliver(final ForecastListener listener, final WeatherForecast forecast) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onForecastLoaded(forecast);
            }
        });
    }

    static String fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The timeouts are 10 s to connect and 15 s for each read, so a stalled server cannot hold
        // the thread without limit.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(15000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode());
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
            return out.toString("UTF-8");
        } finally {
            // Runs on every path, including the throw for a non-200 response.
            connection.disconnect();
        }
    }
}
