/*
 * Supplies weather pages to a pager. init finds the main frame and calls loadForecast, which makes
 * a fresh WeatherPresenter as pendingData and starts it with the LocationFinder, a WeatherService
 * and this adapter. onForecastLoaded moves the pending result into weatherData, posts error or
 * progress text on the PageController, and in demo mode rewrites the forecast. getCount,
 * createFragment and formatTitle read weatherData, while countItems, buildParams and hasHeader
 * work out page counts and per-page ForecastParams from the forecast resolution and the region
 * settings.
 */
package app.showweather;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.view.View;
import android.view.Window;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.gallatra.countdowns.R;

import app.main.AppHelper;
import app.settings.AppSettings;
import app.wakeup.ShowSettings;
import app.weather2.ForecastListener;
import app.weather2.ForecastParams;
import app.weather2.LocationResolver;
import app.weather2.WeatherAlert;
import app.weather2.WeatherForecast;
import app.weather2.WeatherPresenter;
import logging.Logger2;
import pager.DayList;
import pager.PageController;
import permissions.PermissionRequester;

import java.util.Locale;

public class WeatherPagerAdapter extends DayList implements ForecastListener {
    /**
     * One finder per adapter, handed to each presenter that loadForecast starts.
     */
    LocationFinder locator = new LocationFinder();
    /**
     * Base64 text that loadForecast decodes on every load and passes to WeatherService.
     */
    private static String encodedValue = "ZjVhYTIzZDI5MGNiM2U0ZjFhZmExZWVjZGFlZjk1Mzg=";
    View mainFrame;
    /**
     * Passed unchanged to every fragment that createFragment builds.
     */
    boolean useLocation;

    public WeatherPagerAdapter(FragmentManager host, boolean useLocation)
    {
        super(host);
        this.useLocation = useLocation;
    }

    @Override
    public Fragment createFragment(int position)
    {
        WeatherFragment frag = new WeatherFragment();
        // Without a location or forecast, each page is an error page with a null forecast, an
        // empty title and no alerts. Needs weatherData to be set already.
        if (weatherData.noLocation || weatherData.noForecast) {
            frag.initWeather(preferences, activity, context, settings, pageController, showSettings, null, "", false, null,
                    weatherData.noForecast, weatherData.noLocation, weatherData.location, displayMetrics, position, this, useLocation);
            return frag;
        }
        ForecastParams params = buildParams(position);
        // The animated header appears only on page 0 and only when hasHeader holds; initWeather
        // receives the negated value.
        boolean showAnimatedHeader = hasHeader() && position == 0;
        frag.initWeather(preferences, activity, context, settings, pageController, showSettings,
                weatherData.forecast.forecastFor(params), formatTitle(position, params), !showAnimatedHeader, weatherData.forecast.alerts,
                weatherData.noForecast, weatherData.noLocation, weatherData.location, displayMetrics, position, this, useLocation);
        return frag;
    }

    /**
     * pendingData holds the load in progress; weatherData holds what the pages show.
     */
    WeatherPresenter pendingData;
    WeatherPresenter weatherData;
    @Override
    public void onForecastLoaded(WeatherForecast forecast)
    {
        // A new result replaces earlier data only when it has both a location and a forecast, but
        // the first result is always taken. A refresh that finds no location keeps the old pages,
        // yet still posts the could-not-detect message, because the messages below read
        // pendingData.
        if (weatherData != null && !pendingData.noLocation && !pendingData.noForecast)
            weatherData = pendingData;
        else if (weatherData == null)
            weatherData = pendingData;
        if (pendingData.noLocation)
            pageController.setMessage(context.getString(R.string.could_not_detect));
        else if (pendingData.noForecast)
            pageController.setMessage(context.getString(R.string.could_not_retrieve_forecast));
        // Clears the progress text that loadForecast set.
        pageController.setProgressText(null);

        // Matches the demo name set by LocationFinder, ignoring case. Once that location is used,
        // useDemoLocation is set to false.
        if (weatherData.location!= null && "Hawaii (Demo)".equalsIgnoreCase(weatherData.location.displayName)) {
            // The cleared flag is written into the app preferences editor through savePrefs and
            // applied asynchronously.
            settings.regionSettings.useDemoLocation = false;
            SharedPreferences.Editor editor = AppHelper.getAppPreferences(context).edit();
            settings.regionSettings.savePrefs(editor);
            editor.apply();
        }

        // Set up demo
        if (forecast != null && AppHelper.hideCountdownText) {
            // In demo mode the location name, the units and the current-weather option are
            // overridden. English locales outside the US then get Rome in place of the resource
            // name, and units change only for US and DE locales.
            weatherData.location.displayName = context.getString(R.string.capital_city_of_language_country);
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("en") && !Locale.getDefault().getCountry().equalsIgnoreCase("us"))
                weatherData.location.displayName = "Rome";
            if (Locale.getDefault().getCountry().equalsIgnoreCase("us")) {
                settings.regionSettings.setTemperatureUnit("fahrenheit");
                settings.regionSettings.setWindSpeedUnit("mph");
                settings.regionSettings.setRainVolumeUnit("inch");
            }
            else if (Locale.getDefault().getCountry().compareToIgnoreCase("DE")==0)
            {
                settings.regionSettings.setTemperatureUnit("celsius");
                settings.regionSettings.setWindSpeedUnit("kmh");
            }
            settings.regionSettings.showCurrentWeather = false;
            showSettings.weatherDuration = 100000;
            // Each case edits the forecast object passed in. Cases 0, 2 and 3 change
            // dailyGroups[0]; case 1 also switches to daily resolution and changes daily[0].
            switch (demoIndex) {
                case 0:
                    forecast.timeOfDay = WeatherForecast.TimeOfDay.AfterNoon;
                    forecast.dailyGroups[0].maxTemp = 30;
                    forecast.dailyGroups[0].minTemp = 28;
                    forecast.dailyGroups[0].icon = "rain";
                    forecast.dailyGroups[0].precipIntensity = 3;
                    forecast.dailyGroups[0].apparentMaxTemp = 27;
                    forecast.dailyGroups[0].apparentMinTemp = 24;
                    forecast.dailyGroups[0].humidity = 0;
                    forecast.dailyGroups[0].uvIndex = 0;
                    forecast.dailyGroups[0].windSpeed = 0;
                    forecast.dailyGroups[0].windGust = 0;
                    break;
                case 1:
                    showSettings.forecastResolution = 1;
                    forecast.timeOfDay = WeatherForecast.TimeOfDay.Morning;
                    forecast.daily[0].maxTemp = -1;
                    forecast.daily[0].minTemp = -5;
                    forecast.daily[0].icon = "snow";
                    forecast.daily[0].precipIntensity = 8;
                    forecast.daily[0].apparentMaxTemp = -4;
                    forecast.daily[0].apparentMinTemp = -9;
                    forecast.daily[0].humidity = 0;
                    forecast.daily[0].windSpeed = 0;
                    forecast.daily[0].windGust = 0;
                    forecast.daily[0].uvIndex = 0;
                    break;
                case 2:
                    forecast.timeOfDay = WeatherForecast.TimeOfDay.Evening;
                    forecast.alerts = new WeatherAlert[1];
                    forecast.alerts[0] = new WeatherAlert();
                    forecast.alerts[0].title = context.getString(R.string.hurricane_warning);
                    forecast.dailyGroups[0].maxTemp = 14;
                    forecast.dailyGroups[0].minTemp = 8;
                    forecast.dailyGroups[0].icon = "cloudy";
                    forecast.dailyGroups[0].precipIntensity = 8;
                    forecast.dailyGroups[0].apparentMaxTemp = 10;
                    forecast.dailyGroups[0].apparentMinTemp = 4;
                    forecast.dailyGroups[0].humidity = 0;
                    forecast.dailyGroups[0].windSpeed = 20;
                    forecast.dailyGroups[0].windGust = 20;
                    forecast.dailyGroups[0].uvIndex = 0;
                    break;
                case 3:
                    forecast.dailyGroups[0].maxTemp = 28;
                    forecast.dailyGroups[0].minTemp = 23;
                    forecast.dailyGroups[0].icon = "partly-cloudy-day";
                    forecast.dailyGroups[0].apparentMaxTemp = 35;
                    forecast.dailyGroups[0].apparentMinTemp = 26;
                    forecast.dailyGroups[0].humidity = 0;
                    forecast.dailyGroups[0].uvIndex = 6;
                    forecast.dailyGroups[0].windSpeed = 0;
                    forecast.dailyGroups[0].windGust = 0;
                    break;
            }
            // demoIndex is static, so the cycle carries on across adapter instances, and the load
            // after case 3 shows case 0 again.
            demoIndex = (demoIndex+1) % 4;
            Window window = activity.getWindow();
            window.getDecorView().setSystemUiVisibility(4870);
        }
    }

    @Override
    public int getCount()
    {
        // Error and compact views are a single page. weatherData is dereferenced unchecked, so
        // this needs onForecastLoaded to have set it.
        if (weatherData.noForecast || weatherData.noLocation || showSettings.weatherCompact)
            return 1;
        // A loaded state with no forecast object shows no pages.
        if (weatherData.forecast == null)
            return 0;
        return countItems();
    }

    // Index of the next demo forecast; cycles through four demos.
    static int demoIndex = 0;

    @Override
    public boolean hasValidForecast()
    {
        // Unlike getCount this is null-safe and may be called before the first forecast
        // arrives.
        return weatherData != null && !weatherData.noLocation
                && weatherData.locationResolver.isValid(weatherData.forecast, true, weatherData.location);
    }

    @Override
    public void onPrimaryChanged(boolean shown)
    {
        // Jumps to the first page when shown, unless the resolver reports the forecast as not
        // current for the location. Without a location the pager stays where it is. weatherData is
        // read without a null check.
        if (shown && pageController != null) {
            if (!weatherData.noLocation) {
                LocationResolver resolver = weatherData.locationResolver;
                if (resolver != null && weatherData.forecast != null
                        && !resolver.isCurrent(weatherData.forecast, weatherData.location))
                    return;
                pageController.showPage(0);
            }
        }
    }

    @Override
    public void loadForecast(boolean showAll) {
        // Decoded on every call and passed as the second argument of WeatherService.
        String decodedValue = new String(Base64.decode(encodedValue, Base64.DEFAULT));
        // A new pendingData for each load, which onForecastLoaded reads when the load completes.
        pendingData = new WeatherPresenter();
        // Clears any earlier error and shows progress text until onForecastLoaded clears it.
        pageController.setMessage(null);
        pageController.setProgressText(context.getString(R.string.retrieving_weather_forecast));
        // The presenter gets this adapter, the shared locator and a new WeatherService; showAll is
        // passed through unchanged.
        pendingData.start(this, locator, new WeatherService(preferences, decodedValue), this, context, showAll);
    }

    boolean hasHeader()
    {
        // countItems and buildParams both call this, so they agree on whether page 0 is the
        // header.
        return settings.regionSettings.showCurrentWeather && pageController.isFirstShow();
    }

    @Override
    public void init(SharedPreferences preferences, Activity activity, Context context,
                     PermissionRequester lo, AppSettings ss, PageController pc, ShowSettings cs)
    {
        super.init(preferences, activity, context, lo, ss, pc, cs);
        Logger2.ErrorLog.log("ShowWeather", "init begins");
        // mainFrame has to exist in the activity layout, since its width is read right away for
        // the log.
        mainFrame = activity.findViewById(R.id.mainFrame);
        Logger2.ErrorLog.log("ShowWeather", "init getLocation " + mainFrame.getWidth());

        // Pro builds load with showAll false, all others with true.
        loadForecast(!AppHelper.isProBuild());
    }

    /**
     * Page count per forecastResolution: 3 gives hourly up to 24, 2 gives three-hour groups up to
     * 8, and 1 gives daily up to 7, each 0 when the array is null. For 0 it depends on time of
     * day, e.g. Evening with nextDayOnEvening gives 4, or 5 with a header. Any other value gives only
     * the header page, or none.
     */
    public int countItems() {
        int answer = 0;
        switch (showSettings.forecastResolution) {
            case 3:
                answer = Math.min(weatherData.forecast.hourly==null?0:weatherData.forecast.hourly.length,
                        24);
                break;
            case 2:
                answer = Math.min(weatherData.forecast.threeHourGroups==null?0:weatherData.forecast.threeHourGroups.length, 8);
                break;
            case 1:
                answer = Math.min(weatherData.forecast.daily==null?0:weatherData.forecast.daily.length, 7);
                break;
            case 0: {
                WeatherForecast.TimeOfDay timeOfDay = weatherData.forecast.timeOfDay;
                // For example, Morning with nextDayOnEvening false gives 4 pages, or 5 with a
                // header.
                if (timeOfDay == WeatherForecast.TimeOfDay.Morning)
                    answer = settings.regionSettings.nextDayOnEvening ? 3 : 4;
                else if (timeOfDay == WeatherForecast.TimeOfDay.Night)
                    answer = settings.regionSettings.nextDayOnEvening ? 3 : 5;
                else if (timeOfDay == WeatherForecast.TimeOfDay.Evening)
                    answer = settings.regionSettings.nextDayOnEvening ? 4 : 6;
                else
                    answer = settings.regionSettings.nextDayOnEvening ? 5 : 7;
                if (hasHeader())
                    answer++;
                break;
            }
            default:
                answer = 0;
                if (hasHeader())
                    answer++;
                break;
        }
        return answer;
    }

    ForecastParams buildParams(int position) {
        boolean header = hasHeader();
        // The same params feed forecastFor in createFragment and describeRange in formatTitle, so
        // each page's content and title match.
        return new ForecastParams(position, showSettings.forecastResolution, header, settings.regionSettings.nextDayOnEvening);
    }

    String formatTitle(int position, ForecastParams params) {
        // The pattern handed to describeRange is "HH:mm" in 24-hour mode and "h:mm a" otherwise.
        String format = (settings.show24hours ? "HH" : "h") + ":mm";
        if (!settings.show24hours)
            format += " a";
        return weatherData.forecast.describeRange(context, params, format);
    }
}
