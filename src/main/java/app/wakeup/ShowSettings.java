/*
 * Holds the settings of one wake-up show run. They travel between activities as intent extras and
 * survive recreation through a saved-state bundle. The two read methods and two write methods use
 * the same string keys, so a key renamed in one place must change in all four. Most reads pass the
 * field's current value as the default, so a missing key leaves it unchanged; the exceptions are
 * noted at their lines. Pager adapters and page fragments share one instance and both read and
 * change it.
 */
package app.wakeup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.main.InAppInfo;
import countdown.CountdownData;

import java.io.Serializable;

public class ShowSettings implements Serializable {
    public float brightness;

    // clothes symbol
    public boolean showClothesSymbols;
    public int clothIndex;

    // weather animation
    public boolean weatherAnimation;
    public boolean weatherCompact;
    public int weatherDuration;
    public int forecastResolution;

    // good morning
    public boolean showGoodMorning;
    public String goodMorningText;
    public int goodMorningDuration;

    // countdowns
    public boolean showCountdowns;
    /**
     * In default mode the countdown adapter replaces this with the app settings' purchaseSettings
     * object, so edits made through it reach those settings.
     */
    public CountdownData countdownList;
    /**
     * Compared against AppHelper's mode constants; stored under the key selectCountdown.
     */
    public int countdownMode;
    /**
     * Matched against each countdown's style to find the page where the show starts.
     */
    public String currentCountdown;
    public int countdownsDuration;
    /**
     * When true, every countdown shares a single page and the adapter reports one page.
     */
    public boolean countdownCompact;

    public boolean autoSlide;

    /**
     * Compared with the countdown page's compactCode to decide whether a compact toggle is saved
     * to app settings.
     */
    public int requestCode;

    public boolean showWorkout;
    public int workoutDuration;
    public boolean autoStartWorkout;

    public InAppInfo inAppInfo;

    /**
     * Each primitive read passes the field itself as the default, so an absent extra keeps the
     * value already set.
     */
    public void readFromIntent(Intent data, Context context) {
        brightness = data.getFloatExtra("brightness", brightness);
        showClothesSymbols = data.getBooleanExtra("showClothesSymbols", showClothesSymbols);
        clothIndex = data.getIntExtra("clothIndex", clothIndex);
        weatherAnimation = data.getBooleanExtra("weatherAnimation", weatherAnimation);
        showGoodMorning = data.getBooleanExtra("showGoodMorning", showGoodMorning);
        // getStringExtra takes no default, so a missing extra sets goodMorningText to null.
        goodMorningText = data.getStringExtra("goodMorningText");
        goodMorningDuration = data.getIntExtra("goodMorningPresentDuration", goodMorningDuration);

        showCountdowns = data.getBooleanExtra("showCountdowns", showCountdowns);
        // The key is selectCountdown, not countdownMode; writeToIntent uses the same key.
        countdownMode = data.getIntExtra("selectCountdown", countdownMode);
        // Becomes null when the extra is missing, unlike readFromBundle, which keeps the current
        // value.
        currentCountdown = data.getStringExtra("currentCountdown");
        // Becomes null when the extra is missing; the cast expects a CountdownData instance.
        countdownList = (CountdownData) data.getSerializableExtra("countdownListHandler");
        
        autoSlide = data.getBooleanExtra("autoSlide", autoSlide);
        weatherDuration = data.getIntExtra("weatherPresentDuration", weatherDuration);
        countdownsDuration = data.getIntExtra("countdownsPresentDuration", countdownsDuration);

        weatherCompact = data.getBooleanExtra("weatherCompactView", weatherCompact);
        countdownCompact = data.getBooleanExtra("countdownCompactView", countdownCompact);

        forecastResolution = data.getIntExtra("forecastResolution", forecastResolution);

        requestCode = data.getIntExtra("requestCode", requestCode);

        showWorkout = data.getBooleanExtra("showWorkout", showWorkout);
        workoutDuration = data.getIntExtra("workoutPresentDuration", workoutDuration);
        autoStartWorkout = data.getBooleanExtra("autoStartWorkout", autoStartWorkout);

        // Becomes null when the extra is missing.
        inAppInfo  = (InAppInfo) data.getSerializableExtra("inAppInfo");
    }


    /**
     * Mirrors readFromIntent for saved state, with the differences noted at their lines.
     */
    public void readFromBundle(Bundle bundle) {
        brightness = bundle.getFloat("brightness", brightness);
        showClothesSymbols = bundle.getBoolean("showClothesSymbols", showClothesSymbols );
        clothIndex = bundle.getInt("clothIndex", clothIndex);
        weatherAnimation = bundle.getBoolean("weatherAnimation", weatherAnimation);
        showGoodMorning = bundle.getBoolean("showGoodMorning", showGoodMorning);
        // No default is given, so a missing key sets the text to null.
        goodMorningText = bundle.getString("goodMorningText");
        goodMorningDuration = bundle.getInt("goodMorningPresentDuration", goodMorningDuration);

        showCountdowns = bundle.getBoolean("showCountdowns", showCountdowns);
        countdownMode = bundle.getInt("selectCountdown", countdownMode);
        // Here the current value is kept when the key is missing.
        currentCountdown = bundle.getString("currentCountdown", currentCountdown);
        // A missing key yields null.
        countdownList = (CountdownData) bundle.getSerializable("countdownListHandler");
        autoSlide = bundle.getBoolean("autoSlide", autoSlide);
        weatherDuration = bundle.getInt("weatherPresentDuration", weatherDuration);
        countdownsDuration = bundle.getInt("countdownsPresentDuration", countdownsDuration);

        weatherCompact = bundle.getBoolean("weatherCompactView", weatherCompact);
        countdownCompact = bundle.getBoolean("countdownCompactView", countdownCompact);

        requestCode = bundle.getInt("requestCode", requestCode);

        // Read without a default, so a missing key gives 0 rather than the current value.
        forecastResolution = bundle.getInt("forecastResolution");

        showWorkout = bundle.getBoolean("showWorkout", showWorkout);
        workoutDuration = bundle.getInt("workoutPresentDuration", workoutDuration);
        autoStartWorkout = bundle.getBoolean("autoStartWorkout", autoStartWorkout);

        // A missing key yields null.
        inAppInfo  = (InAppInfo) bundle.getSerializable("inAppInfo");
    }


    /**
     * Writes every field that readFromIntent reads, under the same keys, so a round trip restores
     * them.
     */
    public void writeToIntent(Intent data) {
        data.putExtra("brightness", brightness);
        data.putExtra("showClothesSymbols", showClothesSymbols);
        data.putExtra("clothIndex", clothIndex);
        data.putExtra("weatherAnimation", weatherAnimation);
        data.putExtra("showGoodMorning", showGoodMorning);
        data.putExtra("goodMorningText", goodMorningText);
        data.putExtra("goodMorningPresentDuration", goodMorningDuration);

        data.putExtra("showCountdowns", showCountdowns);
        data.putExtra("selectCountdown", countdownMode);
        data.putExtra("countdownListHandler", countdownList);
        data.putExtra("currentCountdown", currentCountdown);

        data.putExtra("autoSlide", autoSlide);
        data.putExtra("weatherPresentDuration", weatherDuration);
        data.putExtra("countdownsPresentDuration", countdownsDuration);

        data.putExtra("weatherCompactView", weatherCompact);
        data.putExtra("forecastResolution", forecastResolution);
        data.putExtra("countdownCompactView", countdownCompact);

        data.putExtra("requestCode", requestCode);

        data.putExtra("showWorkout", showWorkout);
        data.putExtra("workoutPresentDuration", workoutDuration);
        data.putExtra("autoStartWorkout", autoStartWorkout);

        data.putExtra("inAppInfo", inAppInfo);
    }

    /**
     * Writes every field that readFromBundle reads, under the same keys; because
     * forecastResolution is written too, its fallback to 0 only matters for bundles from
     * elsewhere.
     */
    public void writeToBundle(Bundle outState) {
        outState.putFloat("brightness", brightness);
        outState.putBoolean("showClothesSymbols", showClothesSymbols);
        outState.putInt("clothIndex", clothIndex);
        outState.putBoolean("weatherAnimation", weatherAnimation);
        outState.putBoolean("showGoodMorning", showGoodMorning);
        outState.putString("goodMorningText", goodMorningText);
        outState.putInt("goodMorningPresentDuration", goodMorningDuration);

        outState.putBoolean("showCountdowns", showCountdowns);
        outState.putInt("selectCountdown", countdownMode);
        outState.putString("currentCountdown", currentCountdown);
        outState.putSerializable("countdownListHandler", countdownList);

        outState.putBoolean("autoSlide", autoSlide);
        outState.putInt("weatherPresentDuration", weatherDuration);
        outState.putInt("countdownsPresentDuration", countdownsDuration);

        outState.putBoolean("weatherCompactView", weatherCompact);
        outState.putBoolean("countdownCompactView", countdownCompact);

        outState.putInt("requestCode", requestCode);

        outState.putInt("forecastResolution", forecastResolution);

        outState.putBoolean("showWorkout", showWorkout);
        outState.putInt("workoutPresentDuration", workoutDuration);
        outState.putBoolean("autoStartWorkout", autoStartWorkout);

        outState.putSerializable("inAppInfo", inAppInfo);
    }
}
