/*
 * Supplies the single page of the workout part of the wake-up show: getCount is fixed at 1, and
 * createFragment builds a WorkoutFragment wired with the objects the DayList base holds. init must
 * come first, since it passes those objects to DayList and only then calls updatePages(true) to
 * build the page.
 */
package animation;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.gallatra.gentlewakeup.Workout.WorkoutFragment;

import app.settings.AppSettings;
import app.wakeup.ShowSettings;
import pager.DayList;
import pager.PageController;
import permissions.PermissionRequester;

/**
 * The workout sub-show of the wake-up show: one page, the workout page.
 */
public class WorkoutPagerAdapter extends DayList {

    public WorkoutPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public Fragment createFragment(int index) {
        WorkoutFragment f = new WorkoutFragment();
        // displayMetrics is not among init's arguments; like the other objects, it is taken from
        // the DayList base as it stands when the page is made.
        f.setup(preferences, activity, context, settings, pageController, showSettings, displayMetrics, index);
        return f;
    }

    @Override
    public void init(SharedPreferences preferences, Activity activity, Context context, PermissionRequester locationOptions,
                     AppSettings settings, PageController pageController, ShowSettings showSettings) {
        super.init(preferences, activity, context, locationOptions, settings, pageController, showSettings);
        updatePages(true);
    }
}
