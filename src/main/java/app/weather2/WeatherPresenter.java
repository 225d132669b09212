/*
 * Chains a location lookup into a forecast load for a DayList. start stores the collaborators,
 * clears both failure flags and asks the LocationFinder, which calls back onLocationFound. That
 * method calls location.save with the DayList preferences and the key Location, then asks the
 * LocationResolver to load the forecast, which calls back onForecastLoaded. Both callbacks use
 * fields set in start, so start must come first, and each ends by notifying the listener and
 * refreshing the pages.
 */
package app.weather2;

import android.content.Context;
import android.util.Log;

import pager.DayList;
import app.location.LocationCallback;
import app.location.LocationFinder;
import app.location.SavedLocation;
import logging.Logger2;

public class WeatherPresenter implements ForecastListener, LocationCallback {

    public WeatherForecast forecast;
    public SavedLocation location;
    public LocationResolver locationResolver;
    public DayList dayList;
    public boolean noForecast;
    public boolean noLocation;

    Context context;
    boolean useCache;
    ForecastListener forecastListener;
    @Override
    public void onForecastLoaded(WeatherForecast weatherForecast) {
        Logger2.ErrorLog.log("ShowWeather", "weatherResponse weatherForecast:" + weatherForecast);
        this.forecast = weatherForecast;
        if(weatherForecast==null) {
            noForecast = true;
        }
        else {
            // A non-null forecast is expected to have at least one hourly entry; parse reports
            // failure when hourly is absent.
            Log.d("Weather","weatherResponse: " + this.forecast.hourly[0].icon);
        }
        // pass the forecast on and refresh the list
        this.forecastListener.onForecastLoaded(weatherForecast);
        this.dayList.updatePages(true);
    }


    // looks up the location first; the forecast follows via onLocationFound()
    public void start(DayList dayList, LocationFinder finder, LocationResolver locationResolver, ForecastListener listener, Context context, boolean useCache) {
        this.context = context;
        this.dayList = dayList;
        this.locationResolver = locationResolver;
        this.forecastListener = listener;
        this.useCache = useCache;
        this.noForecast = false;
        this.noLocation = false;
        finder.findLocation(this,
                dayList.activity,
                dayList.context,
                dayList.locationOptions,
                dayList.preferences,
                dayList.settings.regionSettings.locationLiveUpdate, true);
    }

    @Override
    public void onLocationFound(SavedLocation location) {
        Logger2.ErrorLog.log("ShowWeather", "locationResponse location:" + location);
        if(location == null) {
            this.noLocation = true;
            // The listener gets whatever forecast an earlier load left, which may be null.
            this.forecastListener.onForecastLoaded(this.forecast);
            this.dayList.updatePages(true);
            return;
        }
        location.save(this.dayList.preferences, "Location");
        this.location = location;
        this.locationResolver.resolve(location, this, this.context, this.useCache);
    }
}
