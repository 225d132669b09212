/*
 * Supplies at most one good-morning page. getCount is 1 only while the page controller reports the
 * first show, and 0 otherwise. The page is a GoodMorningPageFragment given the adapter's inherited
 * preferences, activity, settings, controller, show state, display metrics and index.
 */
package app.wakeup;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.settings.AppSettings;
import permissions.PermissionRequester;
import pager.DayList;
import pager.PageController;

public class GoodMorningPagerAdapter extends DayList {

    public GoodMorningPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return pageController.isFirstShow() ? 1 : 0;
    }

    @Override
    public Fragment createFragment(int index) {
        Fragment f = new GoodMorningPageFragment();
        ((PageFragment)f).setup(preferences, activity, context, settings, pageController, showSettings, displayMetrics, index);
        return f;
    }

    @Override
    public void init(SharedPreferences preferences, Activity activity, Context context, PermissionRequester locationOptions,
                     AppSettings appSettings, PageController pageController, ShowSettings showState) {
        super.init(preferences, activity, context, locationOptions,appSettings, pageController, showState);
        // The pages are refreshed after super.init, once the inherited fields are set.
        updatePages(true);
    }

    @Override
    public void onPrimaryChanged(boolean isPrimary) {

    }
}
