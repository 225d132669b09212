/*
 * Holds one forecast point or merged group; the evaluator reads temperatures as Celsius, wind as
 * m/s and precipitation as mm.
 */
package app.weather2;

public class ForecastEntry {
    public int humidity;
    public String icon;
    public double maxTemp;
    public double minTemp;
    public double apparentMaxTemp;
    public double apparentMinTemp;
    public double precipProbability;
    public int precipAccumulation;
    public double precipIntensity;
    public double windSpeed;
    public double windGust;
    public double windBearing;
    public int uvIndex;
    public int uvIndexMin;
    public long time;
    public ForecastEntry(){
        // Extremes start at opposite sentinels, and uvIndexMin at Integer.MAX_VALUE, so the first
        // Math.max or Math.min in mergeRange takes the hour's own value.
        this.maxTemp = -99999.0d;
        this.apparentMaxTemp = -99999.0d;
        this.minTemp = 99999.0d;
        this.apparentMinTemp = 99999.0d;
        this.icon = "";
        this.uvIndex = 0;
        this.uvIndexMin = Integer.MAX_VALUE;
    }
}
