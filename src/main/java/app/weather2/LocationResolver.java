package app.weather2;

import android.content.Context;

import app.location.SavedLocation;

/**
 * The forecast provider for a location.
 */
public interface LocationResolver {
    /**
     * Loads the forecast for the location and hands it (or null) to the listener on the main
     * thread.
     */
    void resolve(SavedLocation location, ForecastListener listener, Context context, boolean useCache);

    /** Whether the forecast may still be shown for the location; false for null. */
    boolean isValid(WeatherForecast forecast, boolean checkPlace, SavedLocation location);

    /** Whether the forecast is fresh for the location (no reload needed). */
    boolean isCurrent(WeatherForecast forecast, SavedLocation location);
}
