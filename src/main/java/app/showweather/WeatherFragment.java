/*
 * Renders one weather page of a slideshow: the current forecast entry as an icon, temperatures,
 * wind and humidity symbols, and clothing symbols for a chosen outdoor activity, plus an alert
 * banner and a compact list of days. initWeather stores the entry, title, alerts, failure flags,
 * location and day list. onCreateView then either shows a failure message or binds the views:
 * setButtonListeners leads to setWeatherAnimation, then bindWeather, then bindDetails. Dialogs
 * opened from the page hooks change the shared ShowSettings fields clothIndex, weatherCompact and
 * forecastResolution, save them to config only when requestCode is 4, and ask the PageController
 * to refresh page 0.
 */
package app.showweather;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.main.AppHelper;
import app.settings.AppSettings;
import app.settings.AppState;
import app.settings.BaseBillingFragment;
import app.wakeup.PageFragment;
import app.wakeup.ShowSettings;
import app.weather.WeatherSettings;
import app.weather2.ConditionFlagPair;
import app.weather2.ForecastEntry;
import app.weather2.WeatherAlert;
import app.weather2.WeatherConditionEvaluator;
import app.location.SavedLocation;

import com.gallatra.countdowns.R;
import com.gallatra.gentlewakeup.SettingsStuff.PremiumPreferenceActivity;
import com.google.firebase.analytics.FirebaseAnalytics;

import logging.Logger2;
import pager.DayList;
import pager.PageController;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class WeatherFragment extends PageFragment implements WeatherFragmentCallbacks {
    /**
     * Gets its views from bindViews in onCreateView; the bind methods take it as a parameter, and
     * the temperature popups read the text that bindWeather set on it.
     */
    WeatherViews viewHolder = new WeatherViews();

    /**
     * Set only by initWeather, so every popup shows the entry passed at setup until the page is
     * built again.
     */
    ForecastEntry currentWeather;
    String weatherTitle;
    /**
     * When true, the minimum temperature view is shown, and both the feels-like text and the
     * temperature popup add a second value after " / ".
     */
    boolean showFeelsLike;
    SavedLocation location;
    DayList dayList;
    TextView titleText;
    LinearLayout titleTextLayout;
    TextView warningText;
    View warningFrame;
    View timeOfDayFrame;
    View timeOfDayMainFrame;
    SwipeRefreshLayout swipeRefresh;
    RecyclerView recyclerView;
    DayAdapter dayAdapter;

    /**
     * When both failure flags are set, couldNotDetect is checked first in onCreateView, so its
     * message is the one shown.
     */
    boolean couldNotRetrieve;
    boolean couldNotDetect;
    /**
     * May be null or empty; onCreateView checks both before reading index 0, but showForecastAlert
     * expects a non-null array and an index inside it.
     */
    WeatherAlert[] forecastAlerts;

    final int maxLines = 4;
    /**
     * Passed as the mode to showPopup by the icon and temperature popups; the clothing popups pass
     * a literal 0 instead.
     */
    final int defaultMode = 0;

    public WeatherFragment() {}

    @Override
    public int getPresentDuration() {
        return state.weatherDuration;
    }

    @Override
    public boolean isAdjustable() {
        // Returns true exactly when clothing symbols are enabled, which is the only place the
        // activity chosen in onPageShow is shown.
        return state.showClothesSymbols;
    }

    @Override
    public boolean isTappable() {
        return true;
    }

    @Override
    public boolean isCompactable() {
        // Returns the inverse of the static AppHelper.hideCountdownText flag.
        return !AppHelper.hideCountdownText;
    }

    @Override
    public void onPageShow() {
        Logger2.ErrorLog.log("ShowWeather", "activityButton clicked");
        listener.pauseSlides();
        // Builds one entry per clothSettings element, in order, so the tapped index is also the
        // clothSettings index. With three settings, tapping the second stores clothIndex 1.
        CharSequence[] activities = new CharSequence[config.regionSettings.clothSettings.length];
        for(int i = 0; i < config.regionSettings.clothSettings.length; i++) {
            activities[i] = config.regionSettings.clothSettings[i].activity;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.select_outdoor_activity);
        builder.setCancelable(true);
        builder.setItems(activities, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                state.clothIndex = item;
                // Only requestCode 4 writes the choice into config and saves it; in every other
                // case the change lives only in the shared state.
                if(state.requestCode == 4) {
                    config.regionSettings.clothIndex = item;
                    AppHelper.saveAppSettings(context, config);
                }
                // The refresh runs bindDetails again, which reads the new clothIndex to build the
                // flags and the activity name.
                listener.refreshPage(0);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onCompactToggle() {
        super.onCompactToggle();
        Logger2.ErrorLog.log("ShowWeather", "compactButton clicked");
        listener.onSubShowPrepareEnd();
        // onSubShowPrepareEnd is used here rather than pauseSlides. The toggle is saved only when
        // requestCode is 4.
        state.weatherCompact = !state.weatherCompact;
        if(state.requestCode == 4) {
            config.regionSettings.compactView = state.weatherCompact;
            AppHelper.saveAppSettings(context, config);
        }
        listener.refreshPage(0);
    }

    @Override
    public void onBindButton(Button activityButton) {
        Logger2.ErrorLog.log("ShowWeather", "periodButton clicked");
        listener.pauseSlides();
        // The period labels come from a string array resource; their positions are the values
        // later stored as forecastResolution.
        ArrayList<String> list = AppHelper.toStringList(getResources().getStringArray(R.array.weatherTimePeriodEntries));
        for(int i = 0; i < list.size(); i++) {
            // Each index for which AppHelper.isNonZero returns true gets the premium note
            // appended, but only when hasPremium is set; the click handler checks the same
            // condition.
            if(hasPremium && AppHelper.isNonZero(i))
                list.set(i, list.get(i) + context.getString(R.string.premiumNote));
        }
        CharSequence[] periods = list.toArray(new CharSequence[list.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.choose_time_steps);
        builder.setItems(periods, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // Under the premium condition the choice is not stored. The user is sent to the
                // purchase screen or shown the full-app dialog, and an analytics event is logged.
                if (hasPremium && AppHelper.isNonZero(item)) {
                    // This local AppState hides the state field inside this branch, so state here
                    // means the new object carrying config and weatherProduct, not the
                    // ShowSettings.
                    AppState state = new AppState();
                    state.appSettings = config;
                    state.inAppInfo = config.weatherProduct;
                    // Builds that are not pro start PremiumPreferenceActivity through
                    // BaseBillingFragment; pro builds show a dialog with the premiumFreeMessage
                    // text.
                    if (!AppHelper.isProBuild()) {
                        BaseBillingFragment.startActivityWithHelper(activity, state, 0, PremiumPreferenceActivity.class);
                    } else {
                        AppHelper.showFullAppDialog(activity, AppHelper.premiumFreeMessage(activity));
                    }

                    // The bundle from buildAnalyticsBundle is tagged with the preference key and
                    // logged to Firebase Analytics as a "my_lock" event.
                    Bundle bundle = AppHelper.buildAnalyticsBundle(context);
                    bundle.putString("preference_key", "wakeupShowWeather");
                    FirebaseAnalytics.getInstance(context).logEvent("my_lock", bundle);


                } else {
                    listener.onSubShowPrepareEnd();
                    // Outside the branch above, state is the ShowSettings field again; the chosen
                    // index is kept as the resolution, and it is saved only when requestCode is 4.
                    state.forecastResolution = item;
                    if (state.requestCode == 4) {
                        config.regionSettings.forecastResolution = item;
                        AppHelper.saveAppSettings(context, config);
                    }
                    listener.refreshPage(0);
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Shared by all clothing buttons through setDetailClickListeners; it maps the tapped view id
     * to its localized name, and an id not listed leaves the popup text empty.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String desc = "";
                switch (v.getId()) {
                    case R.id.rubberboots: desc = context.getString(R.string.rubber_boots); break;
                    case R.id.boots: desc = context.getString(R.string.boots); break;
                    case R.id.shoes: desc = context.getString(R.string.shoes); break;
                    case R.id.sandals: desc = context.getString(R.string.sandals); break;
                    case R.id.umbrella: desc = context.getString(R.string.umbrella); break;
                    case R.id.raincoat: desc = context.getString(R.string.raincoat); break;
                    case R.id.sweater: desc = context.getString(R.string.sweater); break;
                    case R.id.cap: desc = context.getString(R.string.cap); break;
                    case R.id.pants: desc = context.getString(R.string.pants); break;
                    case R.id.shirt: desc = context.getString(R.string.shirt); break;
                    case R.id.shorts: desc = context.getString(R.string.shorts); break;
                    case R.id.sunglasses: desc = context.getString(R.string.sunglasses); break;
                    case R.id.wintercap: desc = context.getString(R.string.winter_cap); break;
                    case R.id.winterjacket: desc = context.getString(R.string.winter_jacket); break;
                    case R.id.winterpants: desc = context.getString(R.string.winter_pants); break;
                    case R.id.wintergloves: desc = context.getString(R.string.mittens); break;
                    case R.id.wintersweater: desc = context.getString(R.string.winter_sweater); break;
                    case R.id.snowboots: desc = context.getString(R.string.snow_boots); break;
                    case R.id.suncreaml: desc = context.getString(R.string.sun_cream_low); break;
                    case R.id.suncreamh: desc = context.getString(R.string.sun_cream_high); break;
                    case R.id.suncream: desc = context.getString(R.string.sun_cream_medium); break;
                    case R.id.scarf: desc = context.getString(R.string.scarf); break;
                    case R.id.gloves: desc = context.getString(R.string.gloves); break;
                    case R.id.glovesthin: desc = context.getString(R.string.thin_gloves); break;
                    case R.id.jacket: desc = context.getString(R.string.jacket); break;
                }
                // Passes the negated view width as the last argument, where the icon popups pass
                // 0, and then pauses the slideshow.
                AppHelper.showPopup(context, v, desc, 0, -v.getWidth());
                listener.pauseSlides();
            }
        };

    /**
     * Attaches the popups for the icons and temperatures, clears and hides the clothing symbols,
     * wires them, then binds the data. The temperature popups read text set by that final bind
     * step.
     */
    public void setButtonListeners(WeatherViews viewHolder) {
        viewHolder.windIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads currentWeather when tapped, so it depends on initWeather having stored a
                // non-null entry.
                AppHelper.showPopup(context, v, getWindText(), defaultMode, 0);
                listener.pauseSlides();
            }
        });
        viewHolder.humidityIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppHelper.showPopup(context, v, getHumidityText(), defaultMode, 0);
                listener.pauseSlides();
            }
        });
        viewHolder.weatherIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String message = "";
                // Precipitation is formatted in the configured rain unit; the probability is added
                // only when intensity is non-zero, and 0.347 is rounded to "35%".
                double proba = currentWeather.precipProbability;
                message += context.getString(R.string.precipitation) + ": " + WeatherSettings.formatRain(currentWeather.precipIntensity, config.regionSettings.rainVolumeUnit);
                if(currentWeather.precipIntensity != 0.0) {
                    message += " (" + String.format("%d%%", Math.round(proba * 100.0)) + ") ";
                }
                message += "\n";
                message += context.getString(R.string.uvindex) + ": " + currentWeather.uvIndex;
                // A second UV value is appended only when uvIndexMin differs from uvIndex; values
                // 6 and 2 give "6 / 2".
                if(currentWeather.uvIndexMin != currentWeather.uvIndex) {
                    message += " / " + currentWeather.uvIndexMin;
                }
                message += "\n";

                AppHelper.showPopup(context, v, message, defaultMode, 0);
                listener.pauseSlides();
            }
        });
        viewHolder.maxTemp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the text bindWeather already put on the views, so the popup shows the same
                // formatted units as the page.
                AppHelper.showPopup(context, v, buildTemperatureText(viewHolder), defaultMode, 0);
                listener.pauseSlides();
            }
        });
        viewHolder.minTemp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppHelper.showPopup(context, v, buildTemperatureText(viewHolder), defaultMode, 0);
                listener.pauseSlides();
            }
        });
        refreshDetails(viewHolder);
        setDetailClickListeners(viewHolder);
        setWeatherAnimation(viewHolder);
    }

    /**
     * Every clothing button, clothButtonNoIndex included, gets the same listener; which buttons
     * are visible is decided in updateIconVisibility.
     */
    private void setDetailClickListeners(WeatherViews viewHolder) {
        viewHolder.clothButton1.setOnClickListener(clickListener);
        viewHolder.clothButton2.setOnClickListener(clickListener);
        viewHolder.clothButton3.setOnClickListener(clickListener);
        viewHolder.clothButton4.setOnClickListener(clickListener);
        viewHolder.clothButton5.setOnClickListener(clickListener);
        viewHolder.clothButton0.setOnClickListener(clickListener);
        viewHolder.clothButton6.setOnClickListener(clickListener);
        viewHolder.clothButton9.setOnClickListener(clickListener);
        viewHolder.clothButton10.setOnClickListener(clickListener);
        viewHolder.clothButton11.setOnClickListener(clickListener);
        viewHolder.clothButtonNoIndex.setOnClickListener(clickListener);
        viewHolder.clothButton7.setOnClickListener(clickListener);
        viewHolder.clothButton8.setOnClickListener(clickListener);
        viewHolder.clothButton12.setOnClickListener(clickListener);
        viewHolder.clothButton13.setOnClickListener(clickListener);
        viewHolder.clothButton14.setOnClickListener(clickListener);
        viewHolder.clothButton15.setOnClickListener(clickListener);
        viewHolder.clothButton17.setOnClickListener(clickListener);
        viewHolder.clothButton16.setOnClickListener(clickListener);
        viewHolder.clothButton18.setOnClickListener(clickListener);
        viewHolder.clothButton19.setOnClickListener(clickListener);
        viewHolder.clothButton21.setOnClickListener(clickListener);
        viewHolder.clothButton20.setOnClickListener(clickListener);
        viewHolder.clothButton22.setOnClickListener(clickListener);
        viewHolder.clothButton23.setOnClickListener(clickListener);
    }

    /**
     * Replaced by buildFlags on each bindDetails and reset by refreshDetails; updateIconVisibility
     * reads its first.flags entries 0 to 23.
     */
    ConditionFlagPair weatherModel = new ConditionFlagPair();
    WeatherConditionEvaluator conditionEvaluator = new WeatherConditionEvaluator();
    /**
     * Always resets the symbols first. With symbols off it returns at once, and in compact mode it
     * also hides the whole details frame; otherwise it builds flags for the current entry and
     * activity.
     */
    private void bindDetails(WeatherViews viewHolder, ForecastEntry weather) {
        refreshDetails(viewHolder);
        if(!state.showClothesSymbols) {
            if(state.weatherCompact) {
                AppHelper.setVisible(viewHolder.detailsFrame, false);
            }
            return;
        }
        weatherModel = conditionEvaluator.buildFlags(weather, config.regionSettings, state.clothIndex);
        updateIconVisibility(viewHolder);

        // clothIndex must be a valid index into clothSettings, because it selects both the flags
        // and this label.
        viewHolder.activityName.setText(config.regionSettings.clothSettings[state.clothIndex].activity);
    }

    void refreshDetails(WeatherViews viewHolder) {
        // Applies the flags as they stand after reset, so nothing from an earlier bind stays on
        // screen.
        weatherModel.reset();
        updateIconVisibility(viewHolder);
    }

    private void updateIconVisibility(WeatherViews viewHolder) {
        // Each clothButtonN follows flags[N]; clothButtonNoIndex is not set here.
        AppHelper.setVisible(viewHolder.clothButton1, weatherModel.first.flags[1]);
        AppHelper.setVisible(viewHolder.clothButton2, weatherModel.first.flags[2]);
        AppHelper.setVisible(viewHolder.clothButton3, weatherModel.first.flags[3]);
        AppHelper.setVisible(viewHolder.clothButton4, weatherModel.first.flags[4]);
        AppHelper.setVisible(viewHolder.clothButton5, weatherModel.first.flags[5]);
        AppHelper.setVisible(viewHolder.clothButton0, weatherModel.first.flags[0]);
        AppHelper.setVisible(viewHolder.clothButton6, weatherModel.first.flags[6]);
        AppHelper.setVisible(viewHolder.clothButton9, weatherModel.first.flags[9]);
        AppHelper.setVisible(viewHolder.clothButton10, weatherModel.first.flags[10]);
        AppHelper.setVisible(viewHolder.clothButton11, weatherModel.first.flags[11]);
        AppHelper.setVisible(viewHolder.clothButton7, weatherModel.first.flags[7]);
        AppHelper.setVisible(viewHolder.clothButton8, weatherModel.first.flags[8]);
        AppHelper.setVisible(viewHolder.clothButton12, weatherModel.first.flags[12]);
        AppHelper.setVisible(viewHolder.clothButton13, weatherModel.first.flags[13]);
        AppHelper.setVisible(viewHolder.clothButton14, weatherModel.first.flags[14]);
        AppHelper.setVisible(viewHolder.clothButton15, weatherModel.first.flags[15]);
        AppHelper.setVisible(viewHolder.clothButton17, weatherModel.first.flags[17]);
        AppHelper.setVisible(viewHolder.clothButton16, weatherModel.first.flags[16]);
        AppHelper.setVisible(viewHolder.clothButton18, weatherModel.first.flags[18]);
        AppHelper.setVisible(viewHolder.clothButton19, weatherModel.first.flags[19]);
        AppHelper.setVisible(viewHolder.clothButton21, weatherModel.first.flags[21]);
        AppHelper.setVisible(viewHolder.clothButton20, weatherModel.first.flags[20]);
        AppHelper.setVisible(viewHolder.clothButton22, weatherModel.first.flags[22]);
        AppHelper.setVisible(viewHolder.clothButton23, weatherModel.first.flags[23]);
        // The activity label follows the symbols setting, not any flag.
        AppHelper.setVisible(viewHolder.activityName, state.showClothesSymbols);
    }

    void bindWeather(WeatherViews viewHolder, ForecastEntry weather, String title, boolean showFeelsLike) {
        // The evaluator returns a drawable name that is looked up at runtime; getIdentifier
        // returns 0 when no such resource exists, and the icon is then made invisible.
        String iconSummary = conditionEvaluator.buildIconName(weather, config.regionSettings);
        int id = activity.getResources().getIdentifier(iconSummary, "drawable", activity.getPackageName());
        if (id > 0) {
            viewHolder.weatherIcon.setImageResource(id);
            AppHelper.setInvisibleIfFalse(viewHolder.weatherIcon, true);
        } else {
            AppHelper.setInvisibleIfFalse(viewHolder.weatherIcon, false);
        }
        viewHolder.title.setText(title);
        viewHolder.maxTemp.setText(WeatherSettings.formatTemp(weather.maxTemp, config.regionSettings.temperatureUnit, true));
        viewHolder.minTemp.setText(WeatherSettings.formatTemp(weather.minTemp, config.regionSettings.temperatureUnit, true));
        // The minimum temperature is shown only with showFeelsLike. Without it, compact mode also
        // hides the temp-swing icon, though the check below sets that icon again.
        if (showFeelsLike) {
            AppHelper.setInvisibleIfFalse(viewHolder.minTemp, true);
        } else {
            AppHelper.setInvisibleIfFalse(viewHolder.minTemp, false);
            if(state.weatherCompact) {
                AppHelper.setVisible(viewHolder.tempSwingIcon, false);
            }
        }
        // The feels-like text always starts with the apparent maximum; the apparent minimum is
        // added after " / " only when showFeelsLike is true.
        String feelsLikeTemp = WeatherSettings.formatTemp(weather.apparentMaxTemp, config.regionSettings.temperatureUnit, true);
        if (showFeelsLike) {
            feelsLikeTemp += " / " + WeatherSettings.formatTemp(weather.apparentMinTemp, config.regionSettings.temperatureUnit, true);
        }

        viewHolder.feelsLikeText.setText(feelsLikeTemp);

        boolean showTempSwing = conditionEvaluator.hasTempSwing(weather, config.regionSettings);
        AppHelper.setInvisibleIfFalse(viewHolder.tempSwingIcon, showTempSwing);
        // In compact mode setVisible is applied as well, with the same result, which overrides the
        // earlier hide.
        if(state.weatherCompact) {
            AppHelper.setVisible(viewHolder.tempSwingIcon, showTempSwing);
        }
        // The gust check comes first, so when both gust and wind are strong, the stronger-gust
        // drawable is used.
        if (conditionEvaluator.hasStrongGust(weather, config.regionSettings)) {
            viewHolder.windIcon.setImageResource(R.drawable.w_windy2);
            AppHelper.setInvisibleIfFalse(viewHolder.windIcon, true);
        } else if (conditionEvaluator.hasStrongWind(weather, config.regionSettings)) {
            viewHolder.windIcon.setImageResource(R.drawable.w_windy);
            AppHelper.setInvisibleIfFalse(viewHolder.windIcon, true);
        } else {
            AppHelper.setInvisibleIfFalse(viewHolder.windIcon, false);
        }

        boolean humIcon = conditionEvaluator.hasHumiditySymbol(weather, config.regionSettings);
        // The second humidity symbol takes precedence over the first. Both are evaluated, but the
        // first result is used only when the second is false.
        if (conditionEvaluator.hasHumiditySymbol2(weather, config.regionSettings)) {
            viewHolder.humidityIcon.setImageResource(R.drawable.w_humidity2);
            AppHelper.setInvisibleIfFalse(viewHolder.humidityIcon, true);
        } else if (humIcon) {
            viewHolder.humidityIcon.setImageResource(R.drawable.w_humidity);
            AppHelper.setInvisibleIfFalse(viewHolder.humidityIcon, true);
        } else {
            AppHelper.setInvisibleIfFalse(viewHolder.humidityIcon, false);
        }

        // Runs last, so the clothing flags are built from the same entry as the views above.
        bindDetails(viewHolder, weather);
    }

    String getWindText() {
        // Gives "speed (gust)", both in the configured wind unit.
        return String.format("%s (%s)", WeatherSettings.formatWind(currentWeather.windSpeed, config.regionSettings.windSpeedUnit), WeatherSettings.formatWind(currentWeather.windGust, config.regionSettings.windSpeedUnit));
    }

    String getHumidityText() {
        // The %d format needs humidity to be an integer type; 65 gives "65 %".
        return String.format("%d %%", currentWeather.humidity);
    }

    /**
     * Uses the text already on the views, not the raw entry, so bindWeather must have run first.
     */
    String buildTemperatureText(WeatherViews viewHolder) {
        String message = context.getString(R.string.temperature) + ": " + viewHolder.maxTemp.getText();
        if (showFeelsLike) {
            message += " / " + viewHolder.minTemp.getText();
        }
        message += "\n";
        message += context.getString(R.string.feels_like) + " " + viewHolder.feelsLikeText.getText() + "\n";
        return message;
    }

    /**
     * Must run before onCreateView. The view code reads currentWeather, location, forecastAlerts and
     * the two failure flags without setting them itself.
     */
    public void initWeather(SharedPreferences sharedPreferences, Activity activity, Context context, AppSettings config, PageController listener, ShowSettings state, ForecastEntry currentWeather, String weatherTitle, boolean showFeelsLike, WeatherAlert[] forecastAlerts, boolean couldNotRetrieve, boolean couldNotDetect, SavedLocation location, DisplayMetrics metrics, int pageIndex, DayList dayList, boolean hasPremium) {
        // Passes the shared collaborators to PageFragment.setup, which the rest of this class
        // reads as activity, context, config, listener, state and metrics.
        super.setup(sharedPreferences, activity, context, config, listener, state, metrics, pageIndex);
        this.currentWeather = currentWeather;
        this.weatherTitle = weatherTitle;
        this.showFeelsLike = showFeelsLike;
        this.forecastAlerts = forecastAlerts;
        this.couldNotDetect = couldNotDetect;
        this.couldNotRetrieve = couldNotRetrieve;
        this.location = location;
        this.dayList = dayList;
        this.hasPremium = hasPremium;
    }

    /**
     * Stays false until initWeather sets it; both premium checks in onBindButton read it.
     */
    boolean hasPremium = false;

    void setWeatherAnimation(WeatherViews viewHolder) {
        Logger2.ErrorLog.log("ShowWeather", "setWeatherAnimation");
        // Logs, then binds the fields stored by initWeather through bindWeather.
        bindWeather(viewHolder, currentWeather, weatherTitle, showFeelsLike);
    }

    public void setTitleText(String buttonText) {
        // Each call removes the line limit and triples the title layout's weight, so a second call
        // would give nine times the first weight.
        titleText.setMaxLines(Integer.MAX_VALUE);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) titleTextLayout.getLayoutParams();
        params.weight *= 3;
        titleTextLayout.setLayoutParams(params);
        titleText.setText(buttonText);
    }

    /**
     * Builds one alert's text and chains to the next one. With three alerts, Next goes from 0 to 1
     * to 2, and the last dialog has no Next button.
     */
    public void showForecastAlert(final int index) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        Calendar cal = Calendar.getInstance();
        String message = forecastAlerts[index].title + "\n";
        cal.setTimeInMillis(forecastAlerts[index].startTime);
        // Uses the default SimpleDateFormat pattern for the locale; the long millisecond times are
        // passed straight to format.
        DateFormat dateFormat = new SimpleDateFormat();
        message += context.getString(R.string.timedd) + " " + dateFormat.format(forecastAlerts[index].startTime) + "\n";
        message += context.getString(R.string.expiresdd) + " " + dateFormat.format(forecastAlerts[index].expireTime) + "\n";
        // The regions line is added only when the array is non-null and non-empty, with entries
        // joined by ", ".
        if(forecastAlerts[index].regions != null && forecastAlerts[index].regions.length > 0) {
            message += context.getString(R.string.regionsdd) + " ";
            for (int i = 0; i < forecastAlerts[index].regions.length; i++) {
                if (i > 0) message += ", ";
                message += forecastAlerts[index].regions[i];
            }
        }

        message += "\n\n" + forecastAlerts[index].description;
        builder.setMessage(message);

        if(index + 1 < forecastAlerts.length) {
            builder.setNeutralButton(R.string.next, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    showForecastAlert(index + 1);
                }
            });
        }

        // Close has an empty handler; the dialog closes through the default button behaviour.
        builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        // The website button is added only for a non-null, non-empty uri, which openUrl receives
        // when the button is tapped.
        if(forecastAlerts[index].uri != null && forecastAlerts[index].uri.length() > 0) {
            builder.setPositiveButton(R.string.website, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    AppHelper.openUrl(context, forecastAlerts[index].uri);
                }
            });
        }

        AlertDialog alert = builder.create();
        alert.show();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.wakeupshow_weather_viewpager, container, false);
        // With no activity, which setup provides, the bare layout is returned before any view is
        // bound.
        if(activity == null) return layout;

        titleText = (TextView) layout.findViewById(R.id.titleText);
        titleTextLayout = (LinearLayout) layout.findViewById(R.id.titleTextLayout);
        timeOfDayMainFrame = layout.findViewById(R.id.timeOfDayMainFrame);
        warningText = (TextView) layout.findViewById(R.id.warning);
        warningFrame = layout.findViewById(R.id.warningFrame);
        swipeRefresh = (SwipeRefreshLayout) layout.findViewById(R.id.pullToRefresh);
        timeOfDayFrame = layout.findViewById(R.id.timeOfDayFrame);
        warningText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(forecastAlerts != null && forecastAlerts.length > 0)
                {
                    showForecastAlert(0);
                    listener.pauseSlides();
                }
            }
        });

        // On either failure, the time-of-day frame and the page buttons are hidden before the
        // message is shown.
        if(couldNotDetect || couldNotRetrieve) {
            AppHelper.setInvisibleIfFalse(timeOfDayFrame, false);
            listener.hideButtons();
        }

        // The failure paths return before viewHolder is bound, so none of the weather or clothing
        // listeners are set and the final scaling is skipped.
        if(couldNotDetect) {
            String buttonText = String.format(context.getString(R.string.could_not_detect));
            setTitleText(buttonText);
            return layout;
        } else if(couldNotRetrieve) {
            String buttonText = String.format(context.getString(R.string.could_not_retrieve_forecast));
            setTitleText(buttonText);
            return layout;
        } else {
            if (forecastAlerts != null && forecastAlerts.length > 0) {
                AppHelper.setVisible(warningFrame, true);
                String title = forecastAlerts[0].title;
                // The banner shows the first alert's title cut to 28 characters plus an ellipsis,
                // and "+N" for the rest; three alerts give "+2".
                if(title.length() > 28) title = title.substring(0, 28) + "\u2026";
                String warningMsg = "\u261B " + title;
                if (forecastAlerts.length > 1)
                    warningMsg += " +" + String.valueOf(forecastAlerts.length - 1);
                warningMsg += " ";
                warningText.setText(warningMsg);

            }
            // location must be non-null on this path, because its display name becomes the page
            // title.
            titleText.setText(location.displayName);

            viewHolder.bindViews(layout);
            setButtonListeners(viewHolder);

            // Compact mode hides the time-of-day frame and shows the day list; normal mode does
            // the reverse.
            AppHelper.setVisible(timeOfDayFrame, !state.weatherCompact);

            recyclerView = (RecyclerView) layout.findViewById(R.id.recycler_view);
            recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
            AppHelper.setVisible(recyclerView, state.weatherCompact);

            dayAdapter = new DayAdapter(this, metrics);
            // dayList must be a WeatherPagerAdapter whose items are WeatherFragments, because both
            // casts assume it; the list keeps the pager's order.
            dayAdapter.items = new ArrayList(((WeatherPagerAdapter) dayList).countItems());
            for (int i = 0; i < ((WeatherPagerAdapter) dayList).countItems(); i++) {
                dayAdapter.items.add((WeatherFragment) dayList.get(i));
            }
            recyclerView.setAdapter(dayAdapter);

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    // Any change in scroll state pauses the slideshow, just as the popups do.
                    listener.pauseSlides();
                    super.onScrollStateChanged(recyclerView, newState);

                }
            });

            if(swipeRefresh != null) {
                swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                                                      @Override
                                                      public void onRefresh() {
                                                          // The refresh is posted to a Handler on the current
                                                          // thread's looper, so refreshPage runs after the
                                                          // swipe callback returns and not inside it.
                                                          new Handler().post(new Runnable() {
                                                              @Override
                                                              public void run() {
                                                                  listener.refreshPage(0);
                                                              }
                                                          });
                                                      }
                                                  }
                );
            }
        }

        // Scales the time-of-day frame by the screen factor; only the successful path reaches this
        // call.
        AppHelper.scaleViewTree(timeOfDayMainFrame, AppHelper.screenScale(metrics));
        return layout;
    }
}
