package app.wakeup;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.main.AppHelper;
import app.settings.AppSettings;
import permissions.PermissionRequester;
import pager.DayList;
import pager.PageController;

public class CountdownPagerAdapter extends DayList {

    /**
     * In modePickThreePerPage three countdowns share a page, so countdown 7 lands on page 7 / 3 = 2. Otherwise
     * each countdown gets its own page.
     */
    public static int pageIndexFor(ShowSettings state, int countdownIndex) {
        if (state.countdownMode == AppHelper.modePickThreePerPage)
            return countdownIndex / 3;

        return state.countdownCompact ? 0 : countdownIndex;
    }

    /**
     * Page holding the first countdown whose style equals currentCountdown. Returns 0 when nothing
     * matches or the list is empty.
     */
    public static int indexOfCurrentCountdown(ShowSettings state) {
        for (int i = 0; i < state.countdownList.countdowns.size(); ++i) {
            if (state.countdownList.countdowns.get(i).style.equals(state.currentCountdown))
                return pageIndexFor(state, i);
        }
        return 0;
    }

    public CountdownPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        if (showSettings.countdownCompact)
            return 1;
        else
            return Math.max(pageOf(showSettings.countdownList.countdowns.size()-1)+1, 1);
    }

    @Override
    public Fragment createFragment(int index) {
        Fragment f = new CountdownPageFragment();
        ((PageFragment)f).setup(preferences, activity, context, settings, pageController, showSettings, displayMetrics, index);
        return f;
    }

    @Override
    public void init(SharedPreferences preferences, Activity activity, Context context, PermissionRequester locationOptions,
                AppSettings appSettings, PageController pageController, ShowSettings showState) {

        // super.init runs first because the next line reads this.settings.
        super.init(preferences, activity, context, locationOptions,appSettings, pageController, showState);

        isFirstRun = !this.settings.hasDiscountAccess(this.settings.countdownsProduct.productId,preferences);

        // Default mode shows the user's countdowns (the live settings, which the show edits by
        // index) and keeps only the active ones on the pages; clear() keeps the others in
        // memorialDays, and both are saved.
        if (showState.countdownMode == AppHelper.defaultCountdownMode) {
            showState.countdownList = this.settings.purchaseSettings;
            showState.countdownList.clear();
        }

        updatePages(true);
    }

    @Override
    public void onPrimaryChanged(boolean isPrimary) {

    }

    public int pageOf(int countdownIndex) {
        return pageIndexFor(showSettings, countdownIndex);
    }

    boolean isFirstRun;
}
