/*
 * Serves as the base for the wake-up show pages. An adapter calls setup right after constructing a
 * page to hand over the preferences, activity, settings, page controller, shared ShowSettings,
 * display metrics and page index. Subclasses then read these in onCreateView and their callbacks.
 * Subclasses must supply a present duration; the other hooks default to not adjustable, not
 * tappable, not compactable, a default icon, and no-op show, compact-toggle and button handlers.
 */
package app.wakeup;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import app.settings.AppSettings;
import pager.PageController;

public abstract class PageFragment extends Fragment {
    public Activity activity;
    public Context context;
    public SharedPreferences preferences;
    public AppSettings config;
    public PageController listener;
    public DisplayMetrics metrics;
    public int pageIndex;
    public ShowSettings state;

    public abstract int getPresentDuration();

    public boolean isAdjustable() {return false;}

    public boolean isTappable() {return false;}

    public boolean isCompactable() {return false;}

    public int getIconResource() { return com.gallatra.countdowns.R.drawable.activity; }

    /**
     * Until this runs, every field is null or zero; subclass views test activity to detect that.
     */
    public void setup(SharedPreferences preferences, Activity activity, Context context, AppSettings config, PageController listener, ShowSettings state, DisplayMetrics metrics, int pageIndex) {
        this.activity = activity;
        this.context = context;
        this.config = config;
        this.preferences = preferences;
        this.listener = listener;
        this.metrics = metrics;
        this.state = state;
        this.pageIndex = pageIndex;
    }

    public void onPageShow() {
    }

    public void onCompactToggle() {
    }

    public void onBindButton(Button view) {
    }
}
