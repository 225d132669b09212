/*
 * Holds the weather display settings: measurement units, thresholds for the humidity, wind and
 * rain symbols, display flags, and ten ClothingSettings presets indexed by the CLOTH_ constants.
 * Static helpers convert wind between m/s and other units, rain between millimetres and inches and
 * temperature between Celsius and Fahrenheit, and they format values with unit labels; a unit name
 * they do not recognise is treated as the base unit. Each unit setter rewrites every stored
 * threshold, including those in the presets, from the old unit through the base unit into the new
 * one, and records the new unit only afterwards. The constructor and loadPrefs rely on that order
 * to keep values and units consistent.
 */
package app.weather;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.Serializable;

import logging.Logger2;

public class WeatherSettings implements Serializable {

    /**
     * The helpers compare unit names case-insensitively, and for temperature only "fahrenheit" is
     * distinguished; anything else counts as Celsius. Change units through the setters, not by
     * assigning these fields, or the thresholds stay in the old unit.
     */
    public String temperatureUnit = "celsius";
    /**
     * This is a temperature difference rather than a reading, so setTemperatureUnit scales it
     * without the 32-degree offset.
     */
    public float feelsLikeMinDiff = 3f;
    public float humiditySymbolTempStart = 19f;
    public float humiditySymbol2TempStart = 28f;
    public float humiditySymbolTempOrientation = 30f;
    public float humiditySymbolTempOrientation2 = 30f;
    /**
     * These relative-humidity minimums are percentages, and no unit setter converts them.
     */
    public int humiditySymbolMinRH = 45;
    public int humiditySymbolMinRH2 = 80;
    /**
     * All four are in windSpeedUnit and are rewritten by setWindSpeedUnit.
     */
    public float windySymbolMinSpeed = 7f;
    public float windySymbolMinSpeed2 = 12f;
    public float windySymbolMinGust = 9f;
    public float windySymbolMinGust2 = 14f;
    /**
     * "mps" matches none of the names the helpers test, so it takes their fall-through path as the
     * m/s base unit.
     */
    public String windSpeedUnit = "mps";
    public String rainVolumeUnit = "mm";

    /**
     * These are in rainVolumeUnit. Switching to inch turns 7.6 into about 0.299 and 2.5 into about
     * 0.098.
     */
    public float lightRainMaxIntensity = 2.5f;
    public float heavyRainMinIntensity = 7.6f;
    public float lightSnowMaxIntensity = 2.5f;
    public float heavySnowMinIntensity = 7.6f;

    /**
     * Several of these values are stored under keys that differ from the field names; for example,
     * showCurrentWeather uses "weatherShowCurrent", and toString prints the key names.
     */
    public int weatherSlideDuration = 3;
    public boolean showCurrentWeather = true;
    public boolean nextDayOnEvening = true;
    public boolean compactView = true;
    public int forecastResolution = 0;

    /**
     * These are indices into clothSettings, and the constructor pairs each one with one apply
     * method. The array length is CLOTH_CHILDREN_TO_SCHOOL + 1, so that constant has to remain the
     * highest.
     */
    public static int CLOTH_WALKING = 0;
    public static int CLOTH_WALKING_FREEZING_QUICKLY = 1;
    public static int CLOTH_WALKING_FREEZING_SLOWLY = 2;
    public static int CLOTH_BEACH = 3;
    public static int CLOTH_BEACH_LIGHT_SKIN = 4;
    public static int CLOTH_BEACH_DARK_SKIN = 5;
    public static int CLOTH_STANDING_SITTING = 6;
    public static int CLOTH_JOGGING = 7;
    public static int CLOTH_BICYCLING = 8;
    public static int CLOTH_CHILDREN_TO_SCHOOL = 9;

    public boolean locationLiveUpdate;
    /** Written when the demo location is in use; nothing reads it. */
    public boolean useDemoLocation;
    /**
     * The initializer creates ten null slots and the constructor fills them. The loops in the unit
     * setters, loadPrefs and savePrefs dereference every element.
     */
    public ClothingSettings[] clothSettings = new ClothingSettings[CLOTH_CHILDREN_TO_SCHOOL + 1];
    /**
     * toString indexes clothSettings with this value, so it has to lie between 0 and 9. loadPrefs
     * reads it with no range check.
     */
    public int clothIndex = CLOTH_WALKING;
    public boolean showClothesSymbols = true;

    public String iconFile = "weather_and_clothes";


    //a: value to be converted
    //unit: the other unit of the conversion
    static public double mpsToUnit(double a, String unit) {
        // Matching is case-insensitive and stops at the first matching name; any other unit
        // returns a unchanged. For 10 m/s this gives about 22.37 mph, 36 km/h, 5.2 beaufort or
        // 19.44 knots.
        if (unit.compareToIgnoreCase("mph") == 0) return mpsToMph(a);
        if (unit.compareToIgnoreCase("kmh") == 0) return mpsToKmh(a);
        if (unit.compareToIgnoreCase("beaufort") == 0) return mpsToBeaufort(a);
        if (unit.compareToIgnoreCase("knot") == 0) return mpsToKnot(a);

        return a;
    }
    /**
     * This inverts mpsToUnit for the same names, and both must recognise the same strings;
     * otherwise the round trip through m/s in setWindSpeedUnit would scale values in one direction
     * only.
     */
    static public double unitToMps(double a, String unit) {
        if (unit.compareToIgnoreCase("mph") == 0) return mphToMps(a);
        if (unit.compareToIgnoreCase("kmh") == 0) return kmhToMps(a);
        if (unit.compareToIgnoreCase("beaufort") == 0) return beaufortToMps(a);
        if (unit.compareToIgnoreCase("knot") == 0) return knotToMps(a);

        return a;
    }
    static public String formatWind(double a, String unit) {
        // The int cast truncates toward zero instead of rounding, so 7 m/s in mph, 15.66, prints
        // as "15 mph".
        return String.format("%d %s", (int) mpsToUnit(a, unit), windUnitLabel(unit));
    }

    /**
     * Only "fahrenheit" converts; any other unit returns a unchanged as Celsius.
     */
    static public double celsiusToUnit(double a, String unit) {
        if (unit.compareToIgnoreCase("fahrenheit") == 0) return celsiusToFahrenheit(a);

        return a;
    }
    static public double unitToCelsius(double a, String unit) {
        if (unit.compareToIgnoreCase("fahrenheit") == 0) return fahrenheitToCelsius(a);

        return a;
    }
    static public String formatTempRounded(double a, String unit) {
        // Math.round rounds halves upward, so 17 °C in Fahrenheit, 62.6, prints as "63", and -0.5
        // gives "0".
        return String.format("%d", (int) Math.round(celsiusToUnit(a, unit)));
    }
    static public String formatTemp(double a, String unit, boolean withSymbol) {
        String ret = formatTempRounded(a, unit);
        // The symbol is appended with no space, giving for example "63°F".
        if (withSymbol) ret += tempUnitSymbol(unit);

        return ret;
    }
    static public String tempUnitSymbol(String unit) {
        if (unit.compareToIgnoreCase("fahrenheit") == 0) return "°F";

        return "°C";
    }

    static public double mmToUnit(double a, String unit) {
        // 3937 / 100000 is 0.03937 inch per millimetre, so 7.6 gives 0.299212 and 25.4 gives about
        // 1.0.
        if (unit.compareToIgnoreCase("inch") == 0) return a * 3937. / 100_000.;

        return a;
    }
    static public double unitToMm(double a, String unit) {
        // The inverse of mmToUnit: for "inch", 1.0 becomes 25.4.
        if (unit.compareToIgnoreCase("inch") == 0) return a * 100_000. / 3937.;

        return a;
    }
    static public String formatRain(double a, String unit) {
        // Always prints two decimals, so 7.6 mm shown in inches prints as "0.30 in/h".
        // String.format uses the default locale, which may change the decimal separator.
        return String.format("%.2f %s", mmToUnit(a, unit), rainUnitLabel(unit));
    }
    static public String rainUnitLabel(String unit) {
        if (unit.compareToIgnoreCase("inch") == 0) return "in/h";

        return "mm/h";
    }

    static public String windUnitLabel(String unit) {
        // This has to list the same names as mpsToUnit so that a value and its label agree;
        // unmatched names get "m/s".
        if (unit.compareToIgnoreCase("mph") == 0) return "mph";
        if (unit.compareToIgnoreCase("kmh") == 0) return "km/h";
        if (unit.compareToIgnoreCase("beaufort") == 0) return "bft";
        if (unit.compareToIgnoreCase("knot") == 0) return "kts";

        return "m/s";
    }

    /**
     * Divides by the factor, so 1 m/s is about 2.237 mph.
     */
    static public double mpsToMph(double a) {
        // m/s = miles/h · 0.44704

        return a / 0.44704;
    }

    static private double mphToMps(double a) {
        return a * 0.44704;
    }

    static public double fahrenheitToCelsius(double fahrenheit) {
        // The arithmetic runs left to right in double, so 5 / 9 does not truncate; 86 °F gives 30
        // °C.
        return (fahrenheit - 32) * 5 / 9;
    }

    static public double celsiusToFahrenheit(double celsius) {
        // 0 gives 32 and 100 gives 212.
        return (celsius) * 9 / 5 + 32;
    }

    /**
     * 25.2 km/h gives 7 m/s, and mpsToKmh reverses it with the same factor 3.6.
     */
    static public double kmhToMps(double a) {
        return a / 3.6;
    }

    static public double mpsToKmh(double a) {
        return a * 3.6;
    }

    /**
     * The factor 900 / 463 is about 1.944, so 10 m/s gives about 19.44 knots.
     */
    static public double mpsToKnot(double a) {
        // m/s = kt * 463 / 900

        return a * 900.0 / 463.0;
    }

    static private double knotToMps(double a) {
        return a * 463.0 / 900.0;
    }

    /**
     * 2f / 3f is a float quotient widened to double. 7 m/s gives about 4.12, which formatWind
     * prints as "4 bft".
     */
    static public double mpsToBeaufort(double a) {
        // b = a / 0.836 ^ (2/3); c = b ^ 1.5
        return Math.pow(a / 0.836, 2f / 3f);
    }

    /**
     * beaufortToMps(4) is 8 × 0.836 = 6.688 m/s, which mpsToBeaufort maps back to 4.
     */
    static private double beaufortToMps(double a) {
        // b = a ^1.5; c = b * 0.836
        return Math.pow(a, 1.5) * 0.836;
    }

    /**
     * Each preset is created from the field defaults and gets its apply call while thresholds are
     * still in Celsius, mm and m/s, so the 25 cap in shiftTempLimited and the fixed preset numbers
     * act on those values. The country code then switches units through the setters, which
     * converts every preset. currentCountry must not be null, because compareToIgnoreCase is
     * called on it.
     */
    public WeatherSettings(Context context, String currentCountry) {
        for (int i = 0; i < clothSettings.length; ++i) {
            clothSettings[i] = new ClothingSettings();
        }
        clothSettings[CLOTH_WALKING].applyWalking(context);
        clothSettings[CLOTH_WALKING_FREEZING_QUICKLY].applyWalkingFreezingQuickly(context);
        clothSettings[CLOTH_WALKING_FREEZING_SLOWLY].applyWalkingFreezingSlowly(context);
        clothSettings[CLOTH_BEACH].applyBeach(context);
        clothSettings[CLOTH_BEACH_LIGHT_SKIN].applyBeachLightSkin(context);
        clothSettings[CLOTH_BEACH_DARK_SKIN].applyBeachDarkSkin(context);
        clothSettings[CLOTH_STANDING_SITTING].applyStandingSitting(context);
        clothSettings[CLOTH_JOGGING].applyJogging(context);
        clothSettings[CLOTH_BICYCLING].applyBicycling(context);
        clothSettings[CLOTH_CHILDREN_TO_SCHOOL].applyChildrenToSchool(context);

        // "US" switches all three units: jacketMaxTemp 17 becomes 62.6 and windySymbolMinSpeed 7
        // becomes about 15.66. "DE" only switches wind, so 7 becomes 25.2 km/h. Any other code
        // keeps the defaults.
        if (currentCountry.compareToIgnoreCase("US") == 0) {
            Logger2.ErrorLog.log("", "Changing units to US country");
            setTemperatureUnit("fahrenheit");
            setWindSpeedUnit("mph");
            setRainVolumeUnit("inch");
        } else if (currentCountry.compareToIgnoreCase("DE") == 0) {
            Logger2.ErrorLog.log("", "Changing units to DE country");
            setWindSpeedUnit("kmh");
        }
    }

    /**
     * Each value goes from the old unit to m/s and then to u, which needs windSpeedUnit to still
     * hold the old unit; it is therefore overwritten only on the last line. Assigning it first
     * would make every conversion an identity. Results are cast back to float.
     */
    public void setWindSpeedUnit(String u) {
        windySymbolMinSpeed = (float) mpsToUnit(unitToMps(windySymbolMinSpeed, windSpeedUnit), u);
        windySymbolMinSpeed2 = (float) mpsToUnit(unitToMps(windySymbolMinSpeed2, windSpeedUnit), u);
        windySymbolMinGust = (float) mpsToUnit(unitToMps(windySymbolMinGust, windSpeedUnit), u);
        windySymbolMinGust2 = (float) mpsToUnit(unitToMps(windySymbolMinGust2, windSpeedUnit), u);
        for (ClothingSettings clothSet : clothSettings) {
        clothSet.raincoatWindMinSpeed = (float) mpsToUnit(unitToMps(clothSet.raincoatWindMinSpeed, windSpeedUnit), u);
        clothSet.raincoatWindMinGust = (float) mpsToUnit(unitToMps(clothSet.raincoatWindMinGust, windSpeedUnit), u);
        }

        windSpeedUnit = u;
    }

    //this works for max/min and for intensity
    public void setRainVolumeUnit(String u) {
        // Uses the same pattern as setWindSpeedUnit, passing through millimetres, and covers four
        // intensities in each preset, including rubberBoots and umbrellaRainMinIntensity. Going
        // from mm to inch, heavyRainMinIntensity 7.6 becomes 0.299212.
        lightRainMaxIntensity = (float) mmToUnit(unitToMm(lightRainMaxIntensity, rainVolumeUnit), u);
        heavyRainMinIntensity = (float) mmToUnit(unitToMm(heavyRainMinIntensity, rainVolumeUnit), u);
        lightSnowMaxIntensity = (float) mmToUnit(unitToMm(lightSnowMaxIntensity, rainVolumeUnit), u);
        heavySnowMinIntensity = (float) mmToUnit(unitToMm(heavySnowMinIntensity, rainVolumeUnit), u);
        for (ClothingSettings clothSet : clothSettings) {
        clothSet.raincoatRainMinIntensity = (float) mmToUnit(unitToMm(clothSet.raincoatRainMinIntensity, rainVolumeUnit), u);
        clothSet.rubberBoots = (float) mmToUnit(unitToMm(clothSet.rubberBoots, rainVolumeUnit), u);
        clothSet.snowBootsSnowMinIntensity = (float) mmToUnit(unitToMm(clothSet.snowBootsSnowMinIntensity, rainVolumeUnit), u);
        clothSet.umbrellaRainMinIntensity = (float) mmToUnit(unitToMm(clothSet.umbrellaRainMinIntensity, rainVolumeUnit), u);
        }

        rainVolumeUnit = u;
    }

    public void setTemperatureUnit(String u) {
        // A difference must not gain the offset, so both the value and 0 are converted and then
        // subtracted: 3 °C gives 37.4 − 32 = 5.4 °F. The absolute values below convert directly,
        // for example 30 → 86.
        feelsLikeMinDiff = (float) celsiusToUnit(unitToCelsius(feelsLikeMinDiff, temperatureUnit), u)
                - (float) celsiusToUnit(unitToCelsius(0, temperatureUnit), u);
        humiditySymbolTempOrientation = (float) celsiusToUnit(unitToCelsius(humiditySymbolTempOrientation, temperatureUnit), u);
        humiditySymbolTempOrientation2 = (float) celsiusToUnit(unitToCelsius(humiditySymbolTempOrientation2, temperatureUnit), u);
        humiditySymbolTempStart = (float) celsiusToUnit(unitToCelsius(humiditySymbolTempStart, temperatureUnit), u);
        humiditySymbol2TempStart = (float) celsiusToUnit(unitToCelsius(humiditySymbol2TempStart, temperatureUnit), u);

        for (int i = 0; i < clothSettings.length; i++) {
            ClothingSettings clothSet = clothSettings[i];
            clothSet.winterJacketMaxTemp = (float) celsiusToUnit(unitToCelsius(clothSet.winterJacketMaxTemp, temperatureUnit), u);
            clothSet.jacketMaxTemp = (float) celsiusToUnit(unitToCelsius(clothSet.jacketMaxTemp, temperatureUnit), u);
            clothSet.sweaterMaxTemp = (float) celsiusToUnit(unitToCelsius(clothSet.sweaterMaxTemp, temperatureUnit), u);
            clothSet.winterPantsMaxTemp = (float) celsiusToUnit(unitToCelsius(clothSet.winterPantsMaxTemp, temperatureUnit), u);
            clothSet.pantsMaxTemp = (float) celsiusToUnit(unitToCelsius(clothSet.pantsMaxTemp, temperatureUnit), u);
            clothSet.rubberBootsMaxTemp = (float) celsiusToUnit(unitToCelsius(clothSet.rubberBootsMaxTemp, temperatureUnit), u);
            clothSet.bootsMaxTemp = (float) celsiusToUnit(unitToCelsius(clothSet.bootsMaxTemp, temperatureUnit), u);
            clothSet.shoesMaxTemp = (float) celsiusToUnit(unitToCelsius(clothSet.shoesMaxTemp, temperatureUnit), u);
            clothSet.winterCapMaxTemp = (float) celsiusToUnit(unitToCelsius(clothSet.winterCapMaxTemp, temperatureUnit), u);
            clothSet.capMaxTemp = (float) celsiusToUnit(unitToCelsius(clothSet.capMaxTemp, temperatureUnit), u);
            clothSet.scarfMaxTemp = (float) celsiusToUnit(unitToCelsius(clothSet.scarfMaxTemp, temperatureUnit), u);
            clothSet.winterGlovesMaxTemp = (float) celsiusToUnit(unitToCelsius(clothSet.winterGlovesMaxTemp, temperatureUnit), u);
            clothSet.glovesMaxTemp = (float) celsiusToUnit(unitToCelsius(clothSet.glovesMaxTemp, temperatureUnit), u);
            clothSet.glovesThinMaxTemp = (float) celsiusToUnit(unitToCelsius(clothSet.glovesThinMaxTemp, temperatureUnit), u);
        }

        // Updated last so that every conversion above reads the old unit.
        temperatureUnit = u;
    }

    public void loadPrefs(SharedPreferences prefs) {

        // Units are applied first, which converts the current thresholds into the stored units.
        // The stored thresholds read next are in those same units and replace them, while a
        // missing key keeps a correctly converted default. Reading the thresholds before the units
        // would convert values that are already in the stored unit.
        setTemperatureUnit(prefs.getString("temperatureUnit", temperatureUnit));
        setWindSpeedUnit(prefs.getString("windSpeedUnit", windSpeedUnit));
        setRainVolumeUnit(prefs.getString("rainVolumeUnit", rainVolumeUnit));


        feelsLikeMinDiff = prefs.getFloat("feelsLikeMinDiff", feelsLikeMinDiff);
        humiditySymbolTempStart = prefs.getFloat("humiditySymbolTempStart", humiditySymbolTempStart);
        humiditySymbol2TempStart = prefs.getFloat("humiditySymbol2TempStart", humiditySymbol2TempStart);
        humiditySymbolTempOrientation = prefs.getFloat("humiditySymbolTempOrientation", humiditySymbolTempOrientation);
        humiditySymbolTempOrientation2 = prefs.getFloat("humiditySymbolTempOrientation2", humiditySymbolTempOrientation2);
        humiditySymbolMinRH = prefs.getInt("humiditySymbolMinRH", humiditySymbolMinRH);
        humiditySymbolMinRH2 = prefs.getInt("humiditySymbolMinRH2", humiditySymbolMinRH2);
        windySymbolMinSpeed = prefs.getFloat("windySymbolMinSpeed", windySymbolMinSpeed);
        windySymbolMinSpeed2 = prefs.getFloat("windySymbolMinSpeed2", windySymbolMinSpeed2);
        windySymbolMinGust = prefs.getFloat("windySymbolMinGust", windySymbolMinGust);
        windySymbolMinGust2 = prefs.getFloat("windySymbolMinGust2", windySymbolMinGust2);
        lightRainMaxIntensity = prefs.getFloat("lightRainMaxIntensity", lightRainMaxIntensity);
        heavyRainMinIntensity = prefs.getFloat("heavyRainMinIntensity", heavyRainMinIntensity);
        lightSnowMaxIntensity = prefs.getFloat("lightSnowMaxIntensity", lightSnowMaxIntensity);
        heavySnowMinIntensity = prefs.getFloat("heavySnowMinIntensity", heavySnowMinIntensity);

        weatherSlideDuration = prefs.getInt("weatherSlideDuration", weatherSlideDuration);
        showCurrentWeather = prefs.getBoolean("weatherShowCurrent", showCurrentWeather);
        nextDayOnEvening = prefs.getBoolean("weatherNextDayOnEvening", nextDayOnEvening);
        compactView = prefs.getBoolean("weatherCompactView", compactView);
        forecastResolution = prefs.getInt("forecastResolution", forecastResolution);
        locationLiveUpdate = prefs.getBoolean("weatherLocationLiveUpdate", locationLiveUpdate);

        // Each preset loads with the suffix "v3_" plus its index, so the jogging jacket limit is
        // read from "jacketMaxTempv3_7".
        clothIndex = prefs.getInt("clothIndex", clothIndex);
        for (int i = 0; i < clothSettings.length; ++i)
            clothSettings[i].loadPrefs(prefs, "v3_" + String.valueOf(i));

        showClothesSymbols = prefs.getBoolean("showClothesSymbols", showClothesSymbols);
        iconFile = prefs.getString("weatherIconFile", iconFile);
    }

    public void savePrefs(SharedPreferences.Editor editor) {
        // Saves each unit together with the thresholds expressed in it, which is what loadPrefs
        // expects. The values are only staged in the editor, and committing it is left to the
        // caller. useDemoLocation is not written.
        editor.putString("temperatureUnit", temperatureUnit);
        editor.putFloat("feelsLikeMinDiff", feelsLikeMinDiff);
        editor.putFloat("humiditySymbolTempStart", humiditySymbolTempStart);
        editor.putFloat("humiditySymbol2TempStart", humiditySymbol2TempStart);
        editor.putFloat("humiditySymbolTempOrientation", humiditySymbolTempOrientation);
        editor.putFloat("humiditySymbolTempOrientation2", humiditySymbolTempOrientation2);
        editor.putInt("humiditySymbolMinRH", humiditySymbolMinRH);
        editor.putInt("humiditySymbolMinRH2", humiditySymbolMinRH2);
        editor.putFloat("windySymbolMinSpeed", windySymbolMinSpeed);
        editor.putFloat("windySymbolMinSpeed2", windySymbolMinSpeed2);
        editor.putFloat("windySymbolMinGust", windySymbolMinGust);
        editor.putFloat("windySymbolMinGust2", windySymbolMinGust2);
        editor.putString("windSpeedUnit", windSpeedUnit);
        editor.putString("rainVolumeUnit", rainVolumeUnit);
        editor.putFloat("lightRainMaxIntensity", lightRainMaxIntensity);
        editor.putFloat("heavyRainMinIntensity", heavyRainMinIntensity);
        editor.putFloat("lightSnowMaxIntensity", lightSnowMaxIntensity);
        editor.putFloat("heavySnowMinIntensity", heavySnowMinIntensity);

        editor.putInt("weatherSlideDuration", weatherSlideDuration);
        editor.putBoolean("weatherShowCurrent", showCurrentWeather);
        editor.putBoolean("weatherNextDayOnEvening", nextDayOnEvening);
        editor.putBoolean("weatherCompactView", compactView);
        editor.putInt("forecastResolution", forecastResolution);
        editor.putBoolean("weatherLocationLiveUpdate", locationLiveUpdate);

        editor.putInt("clothIndex", clothIndex);
        for (int i = 0; i < clothSettings.length; ++i)
            clothSettings[i].savePrefs(editor, "v3_" + String.valueOf(i));

        editor.putBoolean("showClothesSymbols", showClothesSymbols);
        editor.putString("weatherIconFile", iconFile);
    }

    @Override
    public String toString() {
        // Prints only the preset at clothIndex; an index outside 0 to 9 throws
        // ArrayIndexOutOfBoundsException here. That preset's own text starts with a comma, and
        // windSpeedUnit and rainVolumeUnit are not printed.
        return
                ", temperatureUnit='" + temperatureUnit + '\'' +
                        ", feelsLikeMinDiff='" + feelsLikeMinDiff + '\'' +
                        ", humiditySymbolTempStart='" + humiditySymbolTempStart + '\'' +
                        ", humiditySymbol2TempStart='" + humiditySymbol2TempStart + '\'' +
                        ", humiditySymbolTempOrientation='" + humiditySymbolTempOrientation + '\'' +
                        ", humiditySymbolTempOrientation2='" + humiditySymbolTempOrientation2 + '\'' +
                        ", humiditySymbolMinRH='" + humiditySymbolMinRH + '\'' +
                        ", humiditySymbolMinRH2='" + humiditySymbolMinRH2 + '\'' +
                        ", windySymbolMinSpeed='" + windySymbolMinSpeed + '\'' +
                        ", windySymbolMinSpeed2='" + windySymbolMinSpeed2 + '\'' +
                        ", windySymbolMinGust='" + windySymbolMinGust + '\'' +
                        ", windySymbolMinGust2='" + windySymbolMinGust2 + '\'' +
                        ", lightRainMaxIntensity='" + lightRainMaxIntensity + '\'' +
                        ", heavyRainMinIntensity='" + heavyRainMinIntensity + '\'' +
                        ", lightSnowMaxIntensity='" + lightSnowMaxIntensity + '\'' +
                        ", heavySnowMinIntensity='" + heavySnowMinIntensity + '\'' +
                        ", weatherSlideDuration='" + weatherSlideDuration + '\'' +
                        ", weatherShowCurrent='" + showCurrentWeather + '\'' +
                        ", weatherNextDayOnEvening='" + nextDayOnEvening + '\'' +
                        ", weatherCompactView='" + compactView + '\'' +
                        ", forecastResolution='" + forecastResolution + '\'' +
                        ", weatherLocationLiveUpdate='" + locationLiveUpdate + '\'' +
                        ", clothIndex='" + clothIndex + '\'' +
                        ", clothSettings='" + clothSettings[clothIndex].toString() + '\'' +
                        ", showClothesSymbols='" + showClothesSymbols + '\'' +
                        ", iconFile='" + iconFile + '\'';
    }
}
