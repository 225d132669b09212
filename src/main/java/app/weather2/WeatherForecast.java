/*
 * Parses a JSON forecast with currently, daily, hourly and alerts sections into ForecastEntry and
 * WeatherAlert objects, computing feels-like temperatures for each point. After a successful
 * parse, the hourly entries are regrouped into seven time-of-day groups, into daily[0] for the
 * current day and into eight three-hour groups, which sets timeOfDay, currentHour and startHour.
 * forecastFor and describeRange then map a ForecastParams slot to one of these arrays or to
 * currently, so they depend on parse having run first.
 */
package app.weather2;

import android.content.Context;
import android.text.format.DateUtils;

import com.gallatra.countdowns.R;

import app.location.SavedLocation;
import logging.Logger2;
import app.main.AppHelper;
import app.weather.WeatherSettings;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherForecast {
    /**
     * Parsed from daily.data, or one sentinel entry if absent or empty; when hourly data exists,
     * buildDailyGroups replaces daily[0] with the merged hours of the current day.
     */
    public ForecastEntry[] daily;
    /**
     * Seven consecutive time-of-day periods, the first being timeOfDay.
     */
    public ForecastEntry[] dailyGroups;
    public WeatherAlert[] alerts;
    public ForecastEntry currently;
    public ForecastEntry[] hourly;
    /**
     * Icon names by precedence: when hours are merged, an earlier name outranks a later one.
     */
    String[] iconNames;
    public long currentTime;
    /**
     * Hour of currentTime in the app calendar; hourly windows in describeRange count from it.
     */
    public int currentHour;
    public SavedLocation location;
    public String rawJson;
    public ForecastEntry[] threeHourGroups;
    /**
     * Period of the current time, taken with boundaries one hour earlier; dailyGroups[0] covers
     * it.
     */
    public TimeOfDay timeOfDay;
    /**
     * First hour of the three-hour windows named by describeRange.
     */
    public int startHour;

    public WeatherForecast() {
        this.iconNames = new String[]{"thunderstorm", "hail", "sleet", "snow", "rain", "fog", "wind", "cloudy", "partly-cloudy-day", "partly-cloudy-night", "clear-day", "clear-night"};
    }

    public WeatherForecast(String jsonString, SavedLocation location, Context context) {
        this.iconNames = new String[]{"thunderstorm", "hail", "sleet", "snow", "rain", "fog", "wind", "cloudy", "partly-cloudy-day", "partly-cloudy-night", "clear-day", "clear-night"};
        parse(jsonString, location, context);
    }

    /**
     * Only daily points pass true: they read precipIntensityMax and separate temperatureMax and
     * temperatureMin, while others use one temperature for both. Times go from seconds to
     * milliseconds and humidity from a fraction to a truncated percent (0.857 gives 85); a missing
     * gust falls back to wind speed and a missing uvIndex to 0.
     */
    private void parseDataPoint(JSONObject object, ForecastEntry entry, boolean isDailyOrHourly) throws JSONException {
        entry.time = object.getLong("time") * 1000;
        entry.icon = object.getString("icon");
        entry.precipProbability = object.getDouble("precipProbability");
        if (object.has("precipAccumulation")) {
            entry.precipAccumulation = object.getInt("precipAccumulation");
        }
        entry.precipIntensity = object.getDouble(isDailyOrHourly ? "precipIntensityMax" : "precipIntensity");
        double temperature = object.getDouble(isDailyOrHourly ? "temperatureMax" : "temperature");
        entry.maxTemp = temperature;
        if (isDailyOrHourly) {
            temperature = object.getDouble("temperatureMin");
        }
        entry.minTemp = temperature;
        entry.humidity = (int) (object.getDouble("humidity") * 100.0d);
        entry.windSpeed = object.getDouble("windSpeed");
        entry.windGust = object.has("windGust") ? object.getDouble("windGust") : entry.windSpeed;
        if (object.has("windBearing")) {
            entry.windBearing = object.getInt("windBearing");
        }
        entry.uvIndexMin = entry.uvIndex = object.optInt("uvIndex");
        // The feels-like formula takes wind in km/h. UV counts half under any icon not starting
        // with clear, by integer division, so 5 becomes 2.
        double wind = WeatherSettings.mpsToKmh(entry.windSpeed);
        int uvIndex = entry.uvIndex;
        if (!entry.icon.startsWith("clear")) {
            uvIndex /= 2;
        }
        entry.apparentMaxTemp = apparentTemperature(entry.maxTemp, wind, entry.humidity, uvIndex);
        entry.apparentMinTemp = apparentTemperature(entry.minTemp, wind, entry.humidity, uvIndex);
    }

    /**
     * Folds hourly[startIdx..endIdx], both ends inclusive, into group: the highest-precedence
     * icon, extremes of temperature, UV, humidity, wind and precipitation, a summed accumulation
     * and a mean wind bearing. The group's starting sentinels and zeros let the first hour set
     * each value. Afterwards a day or night icon is flipped to whichever kind of hour is more
     * common, and ties keep it; preferDay keeps day icons and switches to them whenever any day
     * hour is present.
     */
    private void mergeRange(ForecastEntry group, int startIdx, int endIdx, Context context, boolean preferDay) {
        int count = 0;
        int lHoursDay = 0;
        int lHoursNight = 0;
        double sin = 0.0d;
        double cos = 0.0d;
        while (startIdx <= endIdx) {
            if (isOutrankedBy(group.icon, this.hourly[startIdx].icon)) {
                group.icon = this.hourly[startIdx].icon;
            }
            if (this.hourly[startIdx].icon.compareToIgnoreCase("partly-cloudy-day") == 0 || this.hourly[startIdx].icon.compareToIgnoreCase("clear-day") == 0) {
                lHoursDay++;
            }
            if (this.hourly[startIdx].icon.compareToIgnoreCase("partly-cloudy-night") == 0 || this.hourly[startIdx].icon.compareToIgnoreCase("clear-night") == 0) {
                lHoursNight++;
            }
            group.maxTemp = Math.max(group.maxTemp, this.hourly[startIdx].maxTemp);
            group.minTemp = Math.min(group.minTemp, this.hourly[startIdx].minTemp);
            group.apparentMaxTemp = Math.max(group.apparentMaxTemp, this.hourly[startIdx].apparentMaxTemp);
            group.apparentMinTemp = Math.min(group.apparentMinTemp, this.hourly[startIdx].apparentMinTemp);
            group.uvIndex = Math.max(group.uvIndex, this.hourly[startIdx].uvIndex);
            group.uvIndexMin = Math.min(group.uvIndexMin, this.hourly[startIdx].uvIndexMin);
            group.humidity = Math.max(group.humidity, this.hourly[startIdx].humidity);
            group.windSpeed = Math.max(group.windSpeed, this.hourly[startIdx].windSpeed);
            group.windGust = Math.max(group.windGust, this.hourly[startIdx].windGust);
            group.precipIntensity = Math.max(group.precipIntensity, this.hourly[startIdx].precipIntensity);
            group.precipProbability = Math.max(group.precipProbability, this.hourly[startIdx].precipProbability);
            group.precipAccumulation += this.hourly[startIdx].precipAccumulation;
            cos += Math.cos(Math.toRadians(this.hourly[startIdx].windBearing));
            sin += Math.sin(Math.toRadians(this.hourly[startIdx].windBearing));
            count++;
            startIdx++;
        }
        if (count != 0) {
            // mean wind direction from the averaged unit vectors
            cos /= (double) count;
            sin /= (double) count;
            // Bearings 350 and 10 average to 0 rather than 180; atan2 returns -180 to 180 degrees,
            // so 320 and 340 give -30.
            group.windBearing = Math.round(Math.toDegrees(Math.atan2(sin, cos)));
        }
        if (group.icon.compareToIgnoreCase("partly-cloudy-day") == 0 && lHoursNight > lHoursDay && !preferDay) {
            group.icon = "partly-cloudy-night";
        }
        if (group.icon.compareToIgnoreCase("clear-day") == 0 && lHoursNight > lHoursDay && !preferDay) {
            group.icon = "clear-night";
        }
        if (group.icon.compareToIgnoreCase("partly-cloudy-night") == 0 && (lHoursDay > lHoursNight || (preferDay && lHoursDay > 0))) {
            group.icon = "partly-cloudy-day";
        }
        if (group.icon.compareToIgnoreCase("clear-night") == 0 && (lHoursDay > lHoursNight || (preferDay && lHoursDay > 0))) {
            group.icon = "clear-day";
        }
    }

    /**
     * Kind 0 returns a time-of-day group and kinds 1-3 a daily, three-hour or hourly entry; a
     * position of -1 after the header step returns currently. Other kinds return null, and
     * positions past an array's end throw.
     */
    public ForecastEntry forecastFor(ForecastParams slot) {
        int lForecastIndex = forecastIndex(slot);
        if (slot.kind == 0) {
            if (lForecastIndex != -1) {
                return dailyGroups[lForecastIndex];
            }
            return this.currently;
        }
        int lIndex = slot.index;
        if (slot.hasHeader) {
            lIndex--;
        }
        if (lIndex == -1) {
            return this.currently;
        }
        if (slot.kind == 1) {
            return this.daily[lIndex];
        }
        if (slot.kind == 2) {
            return this.threeHourGroups[lIndex];
        }
        if (slot.kind == 3) {
            return this.hourly[lIndex];
        }
        return null;
    }

    public int forecastIndex(ForecastParams slot) {
        // hasHeader moves the slot one step back, so index 0 with hasHeader becomes -1, the current
        // conditions.
        int result = slot.index;
        if (slot.hasHeader) {
            result--;
        }
        // From a threshold position on, one group is skipped: from 0 at Night, from 1 in the
        // Evening, from 2 in the AfterNoon, and never in the Morning. For example, Evening with
        // result 1 gives 2.
        if (slot.adjustByTimeOfDay) {
            if ((timeOfDay == TimeOfDay.Night && result >= 0) || ((timeOfDay == TimeOfDay.Evening && result >= 1) || (timeOfDay == TimeOfDay.AfterNoon && result >= 2))) {
                result++;
            }
            return result;
        }
        return result;
    }

    /**
     * Labels follow forecastFor's mapping: a period name or now for kind 0, the date index days
     * ahead for kind 1, and start and end times in the given format for kinds 2 and 3.
     */
    public String describeRange(Context context, ForecastParams slot, String format) {
        int index;
        int lForecastIndex = forecastIndex(slot);
        if (slot.kind == 0) {
            return lForecastIndex != -1 ? timeOfDayToString(context, timeOfDayAfter(lForecastIndex)) : context.getString(R.string.now);
        }
        index = slot.index;
        if (slot.hasHeader) {
            index--;
        }
        if (index == -1) {
            return context.getString(R.string.now);
        }
        Calendar lCalendar = AppHelper.getCalendarInstance(context);
        String start;
        String end;
        if (slot.kind == 1) {
            lCalendar.add(Calendar.DAY_OF_YEAR, index);
            return DateUtils.formatDateTime(context, lCalendar.getTimeInMillis(), 131090);
        }
        if (slot.kind == 2) {
            // Three-hour windows count from startHour: startHour 14 and index 2 give 20:00 - 23:00
            // with the pattern HH:mm.
            SimpleDateFormat sdFormatter = new SimpleDateFormat(format);
            lCalendar.set(Calendar.HOUR_OF_DAY, this.startHour);
            lCalendar.set(Calendar.MINUTE, 0);
            lCalendar.add(Calendar.HOUR_OF_DAY, 3 * index);
            start = sdFormatter.format(lCalendar.getTime());
            lCalendar.add(Calendar.HOUR_OF_DAY, 3);
            end = sdFormatter.format(lCalendar.getTime());
            return start + " - " + end;
        }
        if (slot.kind != 3) {
            return "";
        }
        SimpleDateFormat sdFormatter = new SimpleDateFormat(format);
        // Hourly windows count from currentHour, one hour each.
        lCalendar.set(Calendar.HOUR_OF_DAY, this.currentHour);
        lCalendar.set(Calendar.MINUTE, 0);
        lCalendar.add(Calendar.HOUR_OF_DAY, 1 * index);
        start = sdFormatter.format(lCalendar.getTime());
        lCalendar.add(Calendar.HOUR_OF_DAY, 1);
        end = sdFormatter.format(lCalendar.getTime());
        return start + " - " + end;
    }

    /**
     * Temperature is in Celsius, wind in km/h and humidity in percent. The two corrections never
     * both apply, since 20 °C is 68 °F, below the 80 °F heat-index bound; each one replaces t with
     * the adjusted value by adding its difference from temp.
     */
    double apparentTemperature(double temp, double windSpeed, double relativeHumidity, int uvIndex) {
        double t = temp;
        // wind chill
        if (temp <= 20.0d && windSpeed > 4.8d) {
            double windPow16 = Math.pow(windSpeed, 0.16d);
            t += (((13.12d + (0.6215d * temp)) - (11.37d * windPow16)) + ((0.3965d * temp) * windPow16)) - temp;
        }
        // heat index
        double tFarenheit = WeatherSettings.celsiusToFahrenheit(temp);
        if (tFarenheit >= 80.0d && relativeHumidity >= 40.0d) {
            t += WeatherSettings.fahrenheitToCelsius((((((((-42.379d + (2.04901523d * tFarenheit)) + (10.14333127d * relativeHumidity)) - ((0.22475541d * tFarenheit) * relativeHumidity)) - (0.00683783d * (tFarenheit * tFarenheit))) - (0.05481717d * (relativeHumidity * relativeHumidity))) + ((0.00122874d * (tFarenheit * tFarenheit)) * relativeHumidity)) + ((tFarenheit * 0.00085282d) * (relativeHumidity * relativeHumidity))) - (((tFarenheit * tFarenheit) * 1.99e-06d) * (relativeHumidity * relativeHumidity))) - temp;
        }
        // UV adds uvIndex * 8 / 11 degrees in integer arithmetic: 6 adds 4, while 1 adds nothing.
        return t + (uvIndex * 8 / 11);
    }

    // true when the right icon comes earlier in iconNames than the left one
    private boolean isOutrankedBy(String lLeftIcon, String lRightIcon) {
        int lLeftIndex = -1;
        int lRightIndex = -1;
        int i = 0;
        while (lLeftIndex == -1 || lRightIndex == -1) {
            if (i >= this.iconNames.length) {
                break;
            }
            if (this.iconNames[i].compareToIgnoreCase(lLeftIcon) == 0) {
                lLeftIndex = i;
            }
            if (this.iconNames[i].compareToIgnoreCase(lRightIcon) == 0) {
                lRightIndex = i;
            }
            i++;
        }
        // For names missing from iconNames, an unknown right icon never outranks; any known right
        // icon outranks an unknown left one, such as a group's empty starting icon; and two
        // unknowns give false.
        return (lLeftIndex != -1 || lRightIndex != -1) && (lLeftIndex < 0 || lRightIndex != -1) && ((lLeftIndex == -1 && lRightIndex >= 0) || lRightIndex < lLeftIndex);
    }

    /**
     * hoursEarlier moves every boundary that many hours earlier. With 0, Morning is 6-11, AfterNoon
     * 12-17, Evening 18-23 and Night 0-5. With 1, each period starts an hour earlier, so 17:00
     * counts as Evening.
     */
    public TimeOfDay timeOfDayAt(long unixTimeMillis, int hoursEarlier, Context context) {
        int h = hourOfDay(unixTimeMillis, context);
        if (h >= 6 - hoursEarlier && h < 12 - hoursEarlier) {
            return TimeOfDay.Morning;
        }
        if (h >= 12 - hoursEarlier && h < 18 - hoursEarlier) {
            return TimeOfDay.AfterNoon;
        }
        // Reached only outside Morning and AfterNoon, so h below 18 - hoursEarlier means the small
        // hours; with 1, hours 0-4 and 23 are Night.
        if (h < 18 - hoursEarlier || h >= 24 - hoursEarlier) {
            return TimeOfDay.Night;
        }
        return TimeOfDay.Evening;
    }

    int hourOfDay(long unixTimeMillis, Context context) {
        // Uses the app's calendar instance, so the hour follows its time zone.
        Calendar lCalendar = AppHelper.getCalendarInstance(context);
        lCalendar.setTimeInMillis(unixTimeMillis);
        return lCalendar.get(Calendar.HOUR_OF_DAY);
    }

    public TimeOfDay timeOfDayAfter(int offset) {
        TimeOfDay[] days = TimeOfDay.values();
        // Wraps around in enum order, so Evening plus 3 is AfterNoon. timeOfDay must already be
        // set by buildDailyGroups.
        return days[(this.timeOfDay.ordinal() + offset) % 4];
    }

    /**
     * Builds eight groups from hourly[3i..3i+3] inclusive, reading up to hourly[24]. With fewer
     * hours a group ends at the last hour, and groups past it keep their sentinel values.
     */
    public void buildThreeHourGroups(Context context, int startHour) {
        if (hourly.length > 0) {
            threeHourGroups = new ForecastEntry[8];
            this.startHour = startHour;
            for (int i = 0; i < 8; i++) {
                threeHourGroups[i] = new ForecastEntry();
                // Ranges are inclusive at both ends, so neighbouring groups share a boundary hour;
                // hour 3, for example, is in groups 0 and 1.
                mergeRange(threeHourGroups[i], 3 * i, Math.min(3 * (i + 1), hourly.length - 1), context, false);
            }
        }
    }

    public void buildDailyGroups(Context context, long currentLocalTimeInUTCMs) {
        if (hourly.length > 0) {
            dailyGroups = new ForecastEntry[7];
            for (int i = 0; i < 7; i++) {
                dailyGroups[i] = new ForecastEntry();
            }
            // The current period is taken with hoursEarlier 1, so it starts an hour earlier than
            // the periods of the hours matched against it.
            TimeOfDay todNow = timeOfDayAt(currentLocalTimeInUTCMs, 1, context);
            timeOfDay = todNow;
            Calendar dt = AppHelper.getCalendarInstance(context);
            dt.setTimeInMillis(hourly[0].time);
            Calendar now = AppHelper.getCalendarInstance(context);
            now.setTimeInMillis(currentLocalTimeInUTCMs);
            SimpleDateFormat format = new SimpleDateFormat("yyyy MMM dd HH:mm:ss");
            Logger2.ErrorLog.log("", "groupWeatherResponseInTimeOfDay: dt " + format.format(dt.getTime()));
            Logger2.ErrorLog.log("", "groupWeatherResponseInTimeOfDay: now " + format.format(now.getTime()));
            int skipped = 0;
            // Skips hours until one lies in todNow, judged with normal boundaries, and within 12
            // hours of now; it stops at the last hour. At 17:30 todNow is Evening, so the 17:00
            // hour counts as AfterNoon and is skipped, and 18:00 matches.
            while (skipped + 1 < hourly.length && (timeOfDayAt(hourly[skipped].time, 0, context) != todNow || Math.abs(hourly[skipped].time - currentLocalTimeInUTCMs) > 43200000)) {
                skipped++;
            }
            Logger2.ErrorLog.log("", "groupWeatherResponseInTimeOfDay: skipped: " + skipped);
            if (daily != null) {
                // daily[0] is rebuilt from hours, dropping the value parsed from JSON.
                daily[0] = new ForecastEntry();
            }
            boolean isCurrentDay = true;
            for (int i = 0; i < 7; i++) {
                if (skipped < this.hourly.length) {
                    // The current day ends at the first Night reached after the starting period; a
                    // Night that is the starting period still belongs to it.
                    if (!(i <= 0 || todNow != TimeOfDay.Night)) {
                        isCurrentDay = false;
                    }
                    if (isCurrentDay && this.daily != null) {
                        mergeDayGroup(this.daily[0], skipped, todNow, context, true);
                    }
                    // Each group continues where the previous one stopped, and the period then
                    // advances in enum order.
                    skipped = mergeDayGroup(this.dailyGroups[i], skipped, todNow, context, false);
                    todNow = TimeOfDay.values()[(todNow.ordinal() + 1) % TimeOfDay.values().length];
                } else {
                    return;
                }
            }
        }
    }

    public static String timeOfDayToString(Context context, TimeOfDay tod) {
        switch (tod) {
            case Morning:
                return context.getString(R.string.morning);
            case AfterNoon:
                return context.getString(R.string.noon_afternoon);
            case Evening:
                return context.getString(R.string.evening);
            case Night:
                return context.getString(R.string.night);
            default:
                return "";
        }
    }

    private int mergeDayGroup(ForecastEntry group, int skipped, TimeOfDay todNow, Context context, boolean isCurrentDay) {
        int to = skipped;
        // Extends to over the run of hours in todNow. mergeRange then also includes hour to, which
        // is the first hour of the next period unless the data ran out. If the first hour is
        // outside todNow, nothing is merged and the index is returned unchanged.
        while (to + 1 < this.hourly.length && timeOfDayAt(this.hourly[to].time, 0, context) == todNow) {
            to++;
        }
        if (to != skipped) {
            mergeRange(group, skipped, to, context, isCurrentDay);
        }
        return to;
    }

    public boolean parse(String jsonString, SavedLocation location, Context context) {
        // rawJson is kept even when parsing fails, and fields set before a JSONException stay set.
        this.rawJson = jsonString;
        try {
            JSONObject root = new JSONObject(jsonString);
            this.location = location;
            // currently is required; a missing section or any missing required key throws and
            // makes parse return false.
            JSONObject currentJson = root.getJSONObject("currently");
            this.currentTime = currentJson.getLong("time") * 1000;
            this.currently = new ForecastEntry();
            parseDataPoint(currentJson, this.currently, false);
            // daily always gets at least one entry, so daily[0] exists for buildDailyGroups.
            this.daily = new ForecastEntry[1];
            this.daily[0] = new ForecastEntry();
            if (root.has("daily")) {
                JSONArray days = root.getJSONObject("daily").getJSONArray("data");
                if (days.length() > 0) {
                    this.daily = new ForecastEntry[days.length()];
                    for (int i = 0; i < days.length(); i++) {
                        this.daily[i] = new ForecastEntry();
                        parseDataPoint(days.getJSONObject(i), this.daily[i], true);
                    }
                }
            }
            if (root.has("hourly")) {
                JSONArray hours = root.getJSONObject("hourly").getJSONArray("data");
                if (hours.length() > 0) {
                    this.hourly = new ForecastEntry[hours.length()];
                    for (int i = 0; i < hours.length(); i++) {
                        this.hourly[i] = new ForecastEntry();
                        parseDataPoint(hours.getJSONObject(i), this.hourly[i], false);
                    }
                }
            }
            // Each alert needs title, time, expires, description and uri; regions is optional.
            if (root.has("alerts")) {
                JSONArray alertArray = root.getJSONArray("alerts");
                if (alertArray.length() > 0) {
                    this.alerts = new WeatherAlert[alertArray.length()];
                    for (int i = 0; i < alertArray.length(); i++) {
                        this.alerts[i] = new WeatherAlert();
                        JSONObject jsonAlert = alertArray.getJSONObject(i);
                        this.alerts[i].title = jsonAlert.getString("title");
                        this.alerts[i].startTime = jsonAlert.getLong("time") * 1000;
                        this.alerts[i].expireTime = jsonAlert.getLong("expires") * 1000;
                        this.alerts[i].description = jsonAlert.getString("description");
                        this.alerts[i].uri = jsonAlert.getString("uri");
                        if (jsonAlert.has("regions")) {
                            JSONArray regions = jsonAlert.getJSONArray("regions");
                            if (regions.length() > 0) {
                                this.alerts[i].regions = new String[regions.length()];
                                for (int j = 0; j < regions.length(); j++) {
                                    this.alerts[i].regions[j] = regions.getString(j);
                                }
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            Logger2.ErrorLog.log("Exception WeatherForecast init", e.getMessage() + jsonString);
            return false;
        }
        // Grouping needs hourly data, so without it parse reports failure even though currently
        // and daily are filled.
        if (this.hourly == null) {
            return false;
        }
        // currentHour comes first, then the daily groups set timeOfDay, then the three-hour groups
        // start at currentHour.
        this.currentHour = hourOfDay(this.currentTime, context);
        buildDailyGroups(context, this.currentTime);
        buildThreeHourGroups(context, this.currentHour);
        return true;
    }

    /**
     * Order matters: timeOfDayAfter and buildDailyGroups step through periods by ordinal modulo
     * the count.
     */
    public enum TimeOfDay {
        Morning,
        AfterNoon,
        Evening,
        Night
    }
}
