/*
 * Holds one parsed city row in public fields. The label joins name and country with a comma, so
 * name "Paris" and country "FR" give "Paris, FR".
 */
package app.showweather;

/**
 * One city of the city file. toString() is the list label and the stored place name.
 */
public class CityResult {
    public String name;
    public String country;
    public double latitude;
    public double longitude;

    public CityResult(String name, String country, double latitude, double longitude) {
        this.name = name;
        this.country = country;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        return name + ", " + country;
    }
}
