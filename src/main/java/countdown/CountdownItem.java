/*
 * Carries one countdown between editor screens and across recreation, and picks the display styles
 * it may use. An item is restored either from the extras saveToIntent writes or, on a widget tap,
 * by loading the widget's stored config; the bundle methods use the same keys for saved state. The
 * style getters filter a style array through fitsSize, which compares each style's suffix with the
 * widget's default style. They can also inflate each layout to check that it contains a given
 * view.
 */
package countdown;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.gallatra.countdowns.R;

import app.main.AppHelper;

import java.util.ArrayList;

/**
 * The countdown an editor screen works on, handed between screens in intents. A null config means
 * the countdown was deleted. mode 0 is an in-app countdown (list or show); any other mode is a
 * home-screen widget's countdown, opened from the widget.
 */
public class CountdownItem {
    public CountdownConfig config;
    public int mode = 0;
    /** Not 0 when seconds cannot be shown (widgets are not redrawn every second). */
    public int noSeconds = 0;
    public int appWidgetId = 0;
    /** Suffix of the preference keys the config is saved under. */
    public String tag = "";
    /** Position in purchaseSettings.countdowns. */
    public int index = -1;
    /** Simple class name of the widget provider, for widget items. */
    public String widgetClass;

    /**
     * Reads an item written by saveToIntent, or, from a widget's tap intent (widget id and
     * "thisClass"), the widget's countdown as stored under "countWidget"+id.
     */
    public void restoreFromIntent(Intent data, Context context) {
        // A full item takes precedence over widget extras; with neither extra, nothing changes.
        if (data.hasExtra("countdownItemConfig")) {
            config = (CountdownConfig) data.getSerializableExtra("countdownItemConfig");
            mode = data.getIntExtra("countdownItemMode", mode);
            noSeconds = data.getIntExtra("countdownItemNoSeconds", noSeconds);
            appWidgetId = data.getIntExtra("countdownItemWidgetId", appWidgetId);
            tag = data.getStringExtra("countdownItemTag");
            index = data.getIntExtra("countdownItemIndex", index);
            widgetClass = data.getStringExtra("countdownItemWidgetClass");
        } else if (data.hasExtra("thisClass")) {
            // Without a widget id extra, the id falls back to 0.
            appWidgetId = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            widgetClass = data.getStringExtra("thisClass");
            // Widget items always get a non-zero mode with seconds off, and the tag points at the
            // widget's own preferences; e.g. widget id 12 loads "countWidget12".
            mode = 1;
            noSeconds = 1;
            tag = "countWidget" + appWidgetId;
            config = new CountdownConfig(widgetClass);
            config.loadFromPreferences(AppHelper.getAppPreferences(context), tag);
        }
    }

    public void saveToIntent(Intent data) {
        data.putExtra("countdownItemConfig", config);
        data.putExtra("countdownItemMode", mode);
        data.putExtra("countdownItemNoSeconds", noSeconds);
        data.putExtra("countdownItemWidgetId", appWidgetId);
        data.putExtra("countdownItemTag", tag);
        data.putExtra("countdownItemIndex", index);
        data.putExtra("countdownItemWidgetClass", widgetClass);
    }

    public void saveToBundle(Bundle outState) {
        outState.putSerializable("countdownItemConfig", config);
        outState.putInt("countdownItemMode", mode);
        outState.putInt("countdownItemNoSeconds", noSeconds);
        outState.putInt("countdownItemWidgetId", appWidgetId);
        outState.putString("countdownItemTag", tag);
        outState.putInt("countdownItemIndex", index);
        outState.putString("countdownItemWidgetClass", widgetClass);
    }

    public void restoreFromBundle(Bundle savedInstanceState) {
        // The config is read even when absent, so a missing one comes back as null, which marks a
        // deleted countdown.
        config = (CountdownConfig) savedInstanceState.getSerializable("countdownItemConfig");
        mode = savedInstanceState.getInt("countdownItemMode", mode);
        noSeconds = savedInstanceState.getInt("countdownItemNoSeconds", noSeconds);
        appWidgetId = savedInstanceState.getInt("countdownItemWidgetId", appWidgetId);
        // Every other field keeps its current value when its key is missing.
        tag = savedInstanceState.getString("countdownItemTag", tag);
        index = savedInstanceState.getInt("countdownItemIndex", index);
        widgetClass = savedInstanceState.getString("countdownItemWidgetClass", widgetClass);
    }

    /**
     * The widget provider to tell about changes, or null for an in-app countdown.
     */
    public Class<?> getTargetClass() {
        if (widgetClass == null) return null;
        try {
            // Provider classes are looked up by simple name in the widget package. An unknown name
            // yields null, just as an in-app item does.
            return Class.forName("widget." + widgetClass);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** All style values that fit this item (a widget's size), in array order. */
    public CharSequence[] getAllStyles(Context context) {
        return fitting(context, R.array.countdownStylesValues, false, 0);
    }

    /** Labels of getAllStyles, index-aligned. */
    public CharSequence[] getStyleLabels(Context context) {
        // Filters with fitsSize only, as fitting does with allSizes false and viewId 0. The labels
        // therefore line up index by index with getAllStyles, provided the entries array is as
        // long as the values array.
        CharSequence[] values = context.getResources().getTextArray(R.array.countdownStylesValues);
        CharSequence[] labels = context.getResources().getTextArray(R.array.countdownStylesEntries);
        ArrayList<CharSequence> res = new ArrayList<>();
        for (int i = 0; i < values.length; i++) {
            if (fitsSize(values[i].toString())) res.add(labels[i]);
        }
        return res.toArray(new CharSequence[0]);
    }

    /** Styles of arrayRes whose layout shows years (falls back to all fitting styles). */
    public CharSequence[] getYearStyles(Context context, int arrayRes, boolean allSizes) {
        return fitting(context, arrayRes, allSizes, R.id.years);
    }

    /** Styles of arrayRes whose layout shows months (falls back to all fitting styles). */
    public CharSequence[] getMonthStyles(Context context, int arrayRes, boolean allSizes) {
        return fitting(context, arrayRes, allSizes, R.id.months);
    }

    /** Styles of arrayRes whose layout shows a single value (falls back to all fitting styles). */
    public CharSequence[] getDayStyles(Context context, int arrayRes, boolean allSizes) {
        return fitting(context, arrayRes, allSizes, R.id.countdownSingleValue);
    }

    /**
     * Widget items get only the styles of their widget's size (the suffix of the style the widget
     * starts with); allSizes skips that. With viewId not 0, only styles whose layout holds that
     * view are kept, unless none does.
     */
    private CharSequence[] fitting(Context context, int arrayRes, boolean allSizes, int viewId) {
        CharSequence[] values = context.getResources().getTextArray(arrayRes);
        ArrayList<CharSequence> sized = new ArrayList<>();
        for (CharSequence value : values) {
            if (allSizes || fitsSize(value.toString())) sized.add(value);
        }
        ArrayList<CharSequence> res = new ArrayList<>();
        if (viewId != 0) {
            for (CharSequence value : sized) {
                // Each candidate layout is inflated, unattached, only to test for the view, so the
                // cost grows with the number of styles.
                View v = LayoutInflater.from(context).inflate(AppHelper.getLayoutId(context, value.toString()), null);
                if (v.findViewById(viewId) != null) res.add(value);
            }
        }
        // When viewId is 0 or no layout holds the view, the size-filtered list is returned, so the
        // result is empty only if no style fits the size.
        if (res.isEmpty()) res = sized;
        return res.toArray(new CharSequence[0]);
    }

    private boolean fitsSize(String style) {
        if (mode == 0) return true;
        // For a widget only the last four characters of its class's default style count; a style
        // passes when it ends with them, so that default style needs at least four characters.
        String widgetStyle = new CountdownConfig(widgetClass).style;
        return style.endsWith(widgetStyle.substring(widgetStyle.length() - 4));
    }
}
