/*
 * Turns a ForecastEntry and the user's WeatherSettings into display decisions: 24 clothing flags
 * for a chosen feels-like temperature, an icon name with an intensity suffix, and yes/no checks
 * for humidity, feels-like gaps and wind. Entry values are converted with WeatherSettings into the
 * user's units before each threshold comparison, except that isHumid converts its orientation to
 * Celsius instead. The class keeps no state, so its methods can be called independently and in any
 * order.
 */
package app.weather2;

import app.weather.ClothingSettings;
import app.weather.WeatherSettings;

public class WeatherConditionEvaluator {
    /**
     * Passes when humidity >= minHumidity - (temp - tempOrientation in Celsius) * 3.5 and temp in
     * the user's unit reaches tempStart. Example: threshold 80, tempOrientation at 0 °C and temp 10
     * give 80 - 35 = 45, so humidity 50 passes.
     */
    private static boolean isHumid(int humidity, int temp, int minHumidity, float tempOrientation, float tempStart, WeatherSettings settings) {
        // Each degree above the orientation lowers the needed humidity by 3.5 points and each
        // degree below raises it: with threshold 80, orientation 0 °C and temp -10, the bar is
        // 115.
        return ((double) humidity) >= ((double) minHumidity) - (((double) temp) - WeatherSettings.unitToCelsius(tempOrientation, settings.temperatureUnit)) * 35.0d / 10.0d && WeatherSettings.celsiusToUnit((double) temp, settings.temperatureUnit) >= tempStart;
    }

    // flags for the apparent minimum (first) and maximum (second) temperature
    public ConditionFlagPair buildFlags(ForecastEntry entry, WeatherSettings settings, int clothIndex) {
        // Each call builds a fresh ConditionFlags, replacing the empty sets the pair was created
        // with.
        ConditionFlagPair flagPair = new ConditionFlagPair();
        flagPair.first = buildConditionFlags(entry, settings, clothIndex, WeatherSettings.celsiusToUnit(entry.apparentMinTemp, settings.temperatureUnit));
        flagPair.second = buildConditionFlags(entry, settings, clothIndex, WeatherSettings.celsiusToUnit(entry.apparentMaxTemp, settings.temperatureUnit));
        return flagPair;
    }

    /**
     * feelsLikePrimary must already be in the user's temperature unit, as buildFlags converts it.
     * clothIndex picks the entry in settings.clothSettings.
     */
    public ConditionFlags buildConditionFlags(ForecastEntry entry, WeatherSettings settings,
                                              int clothIndex, double feelsLikePrimary) {
        ConditionFlags conditionFlags = new ConditionFlags();
        // Wind and rain are converted to the user's units before being compared with the clothing
        // thresholds.
        double windSpeed = WeatherSettings.mpsToUnit(entry.windSpeed, settings.windSpeedUnit);
        double windGust = WeatherSettings.mpsToUnit(entry.windGust, settings.windSpeedUnit);
        double rainIntensity = WeatherSettings.mmToUnit(entry.precipIntensity, settings.rainVolumeUnit);

        // Icon prefixes are matched after lowercasing, so sleet counts as rain; rainIntensity is
        // also the value compared with the snow-boots threshold.
        boolean rain = entry.icon.toLowerCase().startsWith("rain") || entry.icon.toLowerCase().startsWith("sleet");
        boolean snow = entry.icon.toLowerCase().startsWith("snow");
        // A clothIndex outside settings.clothSettings throws ArrayIndexOutOfBoundsException.
        ClothingSettings clothSettings = settings.clothSettings[clothIndex];
        // 0: rain coat, 1: umbrella
        if (rain && rainIntensity >= ((double) clothSettings.umbrellaRainMinIntensity)) {
            if (windSpeed >= ((double) clothSettings.raincoatWindMinSpeed) || windGust >= ((double) clothSettings.raincoatWindMinGust)) {
                conditionFlags.flags[0] = true;
            } else {
                boolean[] flags = conditionFlags.flags;
                flags[1] = true;
                if (rainIntensity >= ((double) clothSettings.raincoatRainMinIntensity)) {
                    flags[0] = true;
                }
            }
        }
        boolean[] flags = conditionFlags.flags;
        if (flags[0]) {
            flags[0] = true;
        }
        // 5-8: winter jacket, jacket, sweater, none
        if (feelsLikePrimary <= ((double) clothSettings.winterJacketMaxTemp)) {
            flags[5] = true;
        } else if (feelsLikePrimary <= ((double) clothSettings.jacketMaxTemp)) {
            flags[6] = true;
        } else if (feelsLikePrimary <= ((double) clothSettings.sweaterMaxTemp)) {
            flags[7] = true;
        } else {
            flags[8] = true;
        }
        // 12-14: winter pants, pants, none
        if (feelsLikePrimary <= clothSettings.winterPantsMaxTemp) {
            flags[12] = true;
        } else if (feelsLikePrimary <= clothSettings.pantsMaxTemp) {
            flags[13] = true;
        } else {
            flags[14] = true;
        }
        // 15-19: snow boots, rubber boots, boots, shoes, none
        if (snow && rainIntensity >= clothSettings.snowBootsSnowMinIntensity) {
            flags[15] = true;
        } else if (rain && rainIntensity >= clothSettings.rubberBoots && feelsLikePrimary <= clothSettings.rubberBootsMaxTemp) {
            flags[16] = true;
        } else if (feelsLikePrimary <= clothSettings.bootsMaxTemp) {
            flags[17] = true;
        } else if (feelsLikePrimary <= clothSettings.shoesMaxTemp) {
            flags[18] = true;
        } else {
            flags[19] = true;
        }
        // 2-3: winter cap, cap
        if (feelsLikePrimary <= clothSettings.winterCapMaxTemp) {
            flags[2] = true;
        } else if (feelsLikePrimary <= clothSettings.capMaxTemp || snow) {
            flags[3] = true;
        }
        // 4: scarf
        if (feelsLikePrimary <= clothSettings.scarfMaxTemp) {
            flags[4] = true;
        }
        // 9-11: winter gloves, gloves, thin gloves
        if (feelsLikePrimary <= clothSettings.winterGlovesMaxTemp) {
            flags[9] = true;
        } else if (feelsLikePrimary <= clothSettings.glovesMaxTemp) {
            flags[10] = true;
        } else if (feelsLikePrimary <= clothSettings.glovesThinMaxTemp) {
            flags[11] = true;
        }
        // 20-22: sun cream medium, low, high; 23: sunglasses
        int uvIndex = entry.uvIndex;
        if (uvIndex >= clothSettings.sunCreamHighMinUVIndex) {
            flags[22] = true;
        } else if (uvIndex >= clothSettings.sunCreamMediumMinUVIndex) {
            flags[20] = true;
        } else if (uvIndex >= clothSettings.sunCreamLowMinUVIndex) {
            flags[21] = true;
        }
        if (uvIndex >= clothSettings.sunglassesMinUVIndex) {
            flags[23] = true;
        }
        return conditionFlags;
    }

    public String buildIconName(ForecastEntry entry, WeatherSettings settings) {
        double rainIntensity = WeatherSettings.mmToUnit(entry.precipIntensity, settings.rainVolumeUnit);
        // Hyphens become underscores, so partly-cloudy-day gives w_partly_cloudy_day.
        String icon = "w_" + entry.icon.replace("-", "_");
        // Only an exact rain, snow or sleet icon gets a suffix: l below the light maximum, h above
        // the heavy minimum, none in between. Sleet takes the lower light limit and the higher
        // heavy limit, widening its middle band. For rain with limits 0.5 and 4, intensity 0.2
        // gives w_rainl, 2 gives w_rain and 5 gives w_rainh.
        if (entry.icon.compareToIgnoreCase("sleet") == 0 || entry.icon.compareToIgnoreCase("snow") == 0 || entry.icon.compareToIgnoreCase("rain") == 0) {
            float lLightRainMax;
            float lHeavyRainMin;
            if (entry.icon.compareToIgnoreCase("rain") == 0) {
                lLightRainMax = settings.lightRainMaxIntensity;
                lHeavyRainMin = settings.heavyRainMinIntensity;
            } else if (entry.icon.compareToIgnoreCase("snow") == 0) {
                lLightRainMax = settings.lightSnowMaxIntensity;
                lHeavyRainMin = settings.heavySnowMinIntensity;
            } else {
                lLightRainMax = Math.min(settings.lightRainMaxIntensity, settings.lightSnowMaxIntensity);
                lHeavyRainMin = Math.max(settings.heavyRainMinIntensity, settings.heavySnowMinIntensity);
            }
            if (rainIntensity < ((double) lLightRainMax)) {
                return icon + "l";
            }
            if (rainIntensity > ((double) lHeavyRainMin)) {
                icon += "h";
            }
        }
        return icon;
    }

    public boolean hasHumiditySymbol(ForecastEntry entry, WeatherSettings settings) {
        // The maximum temperature is truncated toward zero before the check, so 27.9 becomes 27.
        return isHumid(entry.humidity, (int) entry.maxTemp, settings.humiditySymbolMinRH, settings.humiditySymbolTempOrientation, settings.humiditySymbolTempStart, settings);
    }

    public boolean hasHumiditySymbol2(ForecastEntry entry, WeatherSettings settings) {
        // Same test with the second set of humidity thresholds.
        return isHumid(
                entry.humidity, (int) entry.maxTemp, settings.humiditySymbolMinRH2,
                settings.humiditySymbolTempOrientation2,
                settings.humiditySymbol2TempStart,
                settings);
    }
    public boolean hasTempSwing(ForecastEntry entry, WeatherSettings settings) {
        // True when either the minimum or the maximum differs from its feels-like value by at
        // least feelsLikeMinDiff.
        if (hasMinMaxSwing(entry, settings) || hasHighLowSwing(entry, settings)) {
            return true;
        }
        return false;
    }

    public boolean hasHighLowSwing(ForecastEntry entry, WeatherSettings settings) {
        // Both values are converted before subtracting, so the gap is measured in the user's unit;
        // for example 30 against 34 °C meets a Celsius limit of 3.
        return Math.abs(WeatherSettings.celsiusToUnit(entry.maxTemp, settings.temperatureUnit) - WeatherSettings.celsiusToUnit(entry.apparentMaxTemp, settings.temperatureUnit)) >= ((double) settings.feelsLikeMinDiff);
    }

    public boolean hasMinMaxSwing(ForecastEntry entry, WeatherSettings settings) {
        return Math.abs(WeatherSettings.celsiusToUnit(entry.minTemp, settings.temperatureUnit) - WeatherSettings.celsiusToUnit(entry.apparentMinTemp, settings.temperatureUnit)) >= ((double) settings.feelsLikeMinDiff);
    }

    public boolean hasStrongWind(ForecastEntry entry, WeatherSettings settings) {
        // Either a sustained speed or a gust at its threshold is enough; hasStrongGust repeats
        // this with the second threshold pair.
        double windSpeed = WeatherSettings.mpsToUnit(entry.windSpeed, settings.windSpeedUnit);
        double windGust = WeatherSettings.mpsToUnit(entry.windGust, settings.windSpeedUnit);
        boolean strong = false;
        if (windSpeed >= ((double) settings.windySymbolMinSpeed) || windGust >= ((double) settings.windySymbolMinGust)) {
            strong = true;
        }
        return strong;
    }

    public boolean hasStrongGust(ForecastEntry entry, WeatherSettings settings) {
        double windSpeed = WeatherSettings.mpsToUnit(entry.windSpeed, settings.windSpeedUnit);
        double windGust = WeatherSettings.mpsToUnit(entry.windGust, settings.windSpeedUnit);
        boolean strong = false;
        if (windSpeed >= ((double) settings.windySymbolMinSpeed2) || windGust >= ((double) settings.windySymbolMinGust2)) {
            strong = true;
        }
        return strong;
    }
}
