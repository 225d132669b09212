/*
 * Holds typed references to the views of one forecast entry, looked up once by bindViews from
 * either a page layout or a row layout. The same holder serves both layouts because every field is
 * found by id; an id missing from a layout leaves that field null.
 */
package app.showweather;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallatra.countdowns.R;

/**
 * The views of one forecast entry, in a page (wakeupshow_weather_viewpager) or a compact row
 * (weather_row). clothButton i shows clothing flag i of WeatherConditionEvaluator.
 */
public class WeatherViews {
    /**
     * All fields are public and filled only by bindViews, so they are null until it has run.
     */
    public ImageView weatherIcon, windIcon, humidityIcon;
    public View tempSwingIcon;
    public TextView title, maxTemp, minTemp, feelsLikeText, activityName;
    public View detailsFrame;
    /**
     * The numbered buttons map to clothing flag indexes; clothButtonNoIndex is the one clothing
     * view that has no flag index.
     */
    public View clothButton0, clothButton1, clothButton2, clothButton3, clothButton4, clothButton5, clothButton6,
            clothButton7, clothButton8, clothButton9, clothButton10, clothButton11, clothButton12, clothButton13,
            clothButton14, clothButton15, clothButton16, clothButton17, clothButton18, clothButton19, clothButton20,
            clothButton21, clothButton22, clothButton23, clothButtonNoIndex;

    public void bindViews(View root) {
        // The casts require these ids to be an ImageView or TextView in both layouts; any other
        // widget type throws ClassCastException.
        weatherIcon = (ImageView) root.findViewById(R.id.weatherIcon);
        windIcon = (ImageView) root.findViewById(R.id.windIcon);
        humidityIcon = (ImageView) root.findViewById(R.id.humidityIcon);
        tempSwingIcon = root.findViewById(R.id.tempSwingIcon);
        title = (TextView) root.findViewById(R.id.title);
        maxTemp = (TextView) root.findViewById(R.id.maxTemp);
        minTemp = (TextView) root.findViewById(R.id.minTemp);
        feelsLikeText = (TextView) root.findViewById(R.id.feelsLikeText);
        activityName = (TextView) root.findViewById(R.id.activityName);
        detailsFrame = root.findViewById(R.id.detailsFrame);
        // The order of the lines below fixes each index: raincoat is 0, umbrella is 1, and so on
        // up to sunglasses at 23. Pointing a field at another id changes which flag that view
        // shows.
        clothButton0 = root.findViewById(R.id.raincoat);
        clothButton1 = root.findViewById(R.id.umbrella);
        clothButton2 = root.findViewById(R.id.wintercap);
        clothButton3 = root.findViewById(R.id.cap);
        clothButton4 = root.findViewById(R.id.scarf);
        clothButton5 = root.findViewById(R.id.winterjacket);
        clothButton6 = root.findViewById(R.id.jacket);
        clothButton7 = root.findViewById(R.id.sweater);
        clothButton8 = root.findViewById(R.id.shirt);
        clothButton9 = root.findViewById(R.id.wintergloves);
        clothButton10 = root.findViewById(R.id.gloves);
        clothButton11 = root.findViewById(R.id.glovesthin);
        clothButton12 = root.findViewById(R.id.winterpants);
        clothButton13 = root.findViewById(R.id.pants);
        clothButton14 = root.findViewById(R.id.shorts);
        clothButton15 = root.findViewById(R.id.snowboots);
        clothButton16 = root.findViewById(R.id.rubberboots);
        clothButton17 = root.findViewById(R.id.boots);
        clothButton18 = root.findViewById(R.id.shoes);
        clothButton19 = root.findViewById(R.id.sandals);
        clothButton20 = root.findViewById(R.id.suncream);
        clothButton21 = root.findViewById(R.id.suncreaml);
        clothButton22 = root.findViewById(R.id.suncreamh);
        clothButton23 = root.findViewById(R.id.sunglasses);
        clothButtonNoIndex = root.findViewById(R.id.wintersweater);
    }
}
