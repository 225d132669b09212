/*
 * Base for a pager's data source: subclasses provide getCount and createFragment, and the host
 * passes shared state in through init. After init or loadForecast, the sub-show calls
 * updatePages(true), which forwards to PageController.onInitFinished so the host can build the
 * pages. needsRefresh is derived from hasValidForecast, so overriding that one method controls
 * restarts.
 */
package pager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.settings.AppSettings;
import app.wakeup.ShowSettings;
import permissions.PermissionRequester;

/**
 * One sub-show of the wake-up show: a list of pages. The host calls init once (or loadForecast
 * to reload); the sub-show then reports pageController.onInitFinished() exactly once, at once or
 * when its data has arrived (updatePages(true)).
 */
public abstract class DayList {
    /**
     * All of these are set by init and stay null until then.
     */
    public SharedPreferences preferences;
    public Activity activity;
    public Context context;
    public AppSettings settings;
    public PageController pageController;
    public ShowSettings showSettings;
    public DisplayMetrics displayMetrics;
    /** The permission asker handed to init, for location lookups. */
    public PermissionRequester locationOptions;

    /** The host's fragment manager; the pages are built here and shown by the host's pager. */
    public DayList(FragmentManager fragmentManager) {
    }

    public abstract int getCount();

    public abstract Fragment createFragment(int index);

    public void init(SharedPreferences preferences, Activity activity, Context context, PermissionRequester locationOptions,
                     AppSettings settings, PageController pageController, ShowSettings showSettings) {
        this.preferences = preferences;
        this.activity = activity;
        this.context = context;
        this.locationOptions = locationOptions;
        this.settings = settings;
        this.pageController = pageController;
        this.showSettings = showSettings;
        // init needs a non-null activity, whose resources supply displayMetrics.
        this.displayMetrics = activity.getResources().getDisplayMetrics();
    }

    /** Reloads the sub-show's data (the host's restart); by default the pages are rebuilt. */
    public void loadForecast(boolean showAll) {
        // The default ignores showAll and reports completion at once.
        updatePages(true);
    }

    /**
     * The sub-show's pages have changed; with notify the host hears that init or load is over and
     * builds the pages through getCount and createFragment.
     */
    public void updatePages(boolean notify) {
        // With notify false the base does nothing, so only notifying calls reach the host.
        if (notify)
            pageController.onInitFinished();
    }

    /** A new page i; i may go past getCount, e.g. for the rows of a compact page. */
    public Fragment get(int index) {
        // The base builds a fresh fragment on every call, with no caching.
        return createFragment(index);
    }

    /** Whether the host should restart the shows on the next focus. */
    public boolean needsRefresh() {
        // By default the data is always valid, so no restart is requested.
        return !hasValidForecast();
    }

    /** Whether the sub-show's data is still good to show; true for sub-shows without outside data. */
    public boolean hasValidForecast() {
        return true;
    }

    /** The host's window gained (true) or lost the focus; the first call may come before init. */
    public void onPrimaryChanged(boolean isPrimary) {
    }
}
