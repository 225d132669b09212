/*
 * Holds one parsed alert; times are epoch milliseconds, and regions stays null when absent or
 * empty.
 */
package app.weather2;

public class WeatherAlert {
    public long expireTime;
    public String[] regions;
    public long startTime;
    public String title;
    public String description;
    public String uri;

    public WeatherAlert() {
    }
}
