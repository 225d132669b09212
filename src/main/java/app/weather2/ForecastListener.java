/*
 * A callback for a single forecast load, receiving either the result or null.
 */
package app.weather2;

/**
 * Receives a loaded forecast; null when none could be loaded.
 */
public interface ForecastListener {
    void onForecastLoaded(WeatherForecast forecast);
}
