package app.showweather;

/**
 * A forecast entry that can fill a set of weather views, as a page or as a row of the compact list.
 */
public interface WeatherFragmentCallbacks {
    /** Binds the entry's data and popups to the views. */
    void setButtonListeners(WeatherViews viewHolder);
}
