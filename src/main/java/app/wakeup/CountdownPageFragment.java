/*
 * Shows one pager page of countdowns taken from the shared ShowSettings. onCreateView inflates one
 * item per visible countdown and tags it with its list index. refreshCountdowns then draws each
 * countdown through AppHelper.drawCountdown and puts the returned bitmaps into the item at the
 * same position. Which countdowns a page holds depends on the compact flag, countdownMode and the
 * pageIndex given to setup, through countVisible and indexAt. In default and preview modes the
 * page redraws itself by posting refreshTask for the earliest next-update time; onPause cancels it
 * and onResume restarts it. setup must run before the view is created.
 */
package app.wakeup;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallatra.gentlewakeup.Tools.FlowLayout;

import app.main.AppHelper;
import app.main.CountdownCallback;
import countdown.CountdownConfig;
import logging.Logger2;

import java.util.Calendar;

public class CountdownPageFragment extends PageFragment {

    @Override
    public int getIconResource() {
        return com.gallatra.countdowns.R.drawable.plus;
    }

    @Override
    public int getPresentDuration() {
        // Every countdown page reports the same present duration, countdownsDuration from the show
        // state.
        return state.countdownsDuration;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refresh only when setup received an activity, since onCreateView builds no list without one.
        if (activity != null) {
            refreshCountdowns();
        }
    }

    @Override
    public boolean isAdjustable() {
        // Only default mode makes the page adjustable; preview, both pick modes and any other mode
        // report false.
        return state.countdownMode == AppHelper.defaultCountdownMode;
    }

    @Override
    public void onPause() {
        // countdownList stays null when onCreateView returned before binding views.
        if (countdownList != null)
            countdownList.removeCallbacks(refreshTask);

        super.onPause();
    }

    @Override
    public boolean isTappable() {
        // Same rule as isAdjustable: tapping is offered only in default mode.
        return state.countdownMode == AppHelper.defaultCountdownMode;
    }

    @Override
    public void onPageShow() {
        super.onPageShow();
        // After the base hook, the controller's onAddCountdown runs each time this page is shown.
        listener.onAddCountdown();
    }

    @Override
    public void onCompactToggle() {
        super.onCompactToggle();

        Logger2.ErrorLog.log("Countdown", "compactButton clicked");
        // The controller is told through onSubShowPrepareEnd before the flag flips.
        listener.onSubShowPrepareEnd();
        state.countdownCompact = !state.countdownCompact;
        // The new compact flag is written to config.purchaseSettings.enabled and saved only when
        // the show's requestCode equals compactCode; otherwise the change stays in the show state
        // alone.
        if (state.requestCode == compactCode) {
            config.purchaseSettings.enabled = state.countdownCompact;
            AppHelper.saveAppSettings(context, config);
        }
        // Compact mode changes how many countdowns a page shows and how many pages the adapter
        // reports, so the controller rebuilds the pages.
        listener.refreshPage(0);
    }

    /**
     * Number of items on this page. In compact mode it is every countdown. In modePickThreePerPage it is up to
     * three, so 7 countdowns on page 2 leave 7 - 6 = 1. Otherwise it is one, or 0 for an empty
     * list.
     */
    private int countVisible() {
        if (state.countdownCompact)
            return state.countdownList.countdowns.size();

        int visible = Math.min(1, state.countdownList.countdowns.size());
        if (state.countdownMode == AppHelper.modePickThreePerPage)
            visible = Math.min(3, state.countdownList.countdowns.size() - pageIndex * 3);
        return visible;
    }

    /**
     * Maps a position on this page to a countdown index. In modePickThreePerPage, page 2 position 1 is 2 * 3 +
     * 1 = 7.
     */
    private int indexAt(int position) {
        if (state.countdownCompact)
            return position;

        int countdownIndex = pageIndex;
        if (state.countdownMode == AppHelper.modePickThreePerPage) {
            countdownIndex = pageIndex * 3 + position;
        }

        return countdownIndex;
    }

    /**
     * Both pick modes set the select title and turn a click into a returned answer instead of an
     * edit.
     */
    private boolean isSelectMode() {
        return  (state.countdownMode == AppHelper.modePickOnePerPage) ||
                (state.countdownMode == AppHelper.modePickThreePerPage);
    }

    /**
     * View references bound in onCreateView; they stay null when setup passed no activity.
     */
    TextView titleView;
    View frame;
    FlowLayout countdownList;
    /**
     * Earliest update time in milliseconds reported during the current refresh pass, or -1 if none
     * was reported.
     */
    long nextUpdateTime;

    /**
     * Request code for which toggling compact mode is also saved to app settings.
     */
    final int compactCode = 4;

    /**
     * Posted on countdownList, so countdownList.removeCallbacks cancels it; each run redraws and
     * may post itself again.
     */
    Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            refreshCountdowns();
        }
    };

    /**
     * Redraws each visible countdown. In default mode and modePreview it also schedules the next
     * redraw for the earliest update time reported.
     */
    void refreshCountdowns() {
        Calendar now = Calendar.getInstance();
        nextUpdateTime = -1; // -1 until a callback reports an earlier update time
        int count = countVisible();

        for (int position=0; position<count; ++position) {
            // Copied into finals so the anonymous callback can capture them: itemPosition is the
            // child slot, countdownIndex the list entry.
            final int countdownIndex = indexAt(position);
            final int itemPosition = position;
            CountdownConfig config = state.countdownList.countdowns.get(countdownIndex);

            AppHelper.drawCountdown(context, now, config, 0, true, state.countdownMode, new CountdownCallback() {
                                @Override
                                public void onNextUpdate(long updateTime) {
                                    // Keeps the minimum: reports of 9000 then 4000 leave 4000.
                                    if (nextUpdateTime == -1 || updateTime < nextUpdateTime)
                                        nextUpdateTime = updateTime;
                                }
                                @Override
                                public void onImage(int viewId, Bitmap bitmap) {
                                    // Children were added in position order in onCreateView, so the position
                                    // finds the item. A missing child is skipped.
                                    View v = countdownList.getChildAt(itemPosition);
                                    if (v != null) {
                                        ImageView image = v.findViewById(viewId);
                                        image.setImageBitmap(bitmap);
                                    }
                                }
                            });
            }
            // Pick modes draw once and never reschedule.
            if (state.countdownMode == AppHelper.defaultCountdownMode ||
                state.countdownMode == AppHelper.modePreview)
            {
                // Logs the delay in milliseconds; with nothing reported the value is negative,
                // because -1 minus the current time is below zero.
                Log.d("", "nextUpdate: " + String.valueOf(nextUpdateTime-now.getTimeInMillis()));
                // The pending run is removed first, so each pass leaves at most one refresh
                // queued.
                countdownList.removeCallbacks(refreshTask);
                // The delay is measured from the time captured at the start of this pass. Without a
                // later update time (no countdown drawn) nothing is scheduled.
                if (nextUpdateTime > now.getTimeInMillis())
                    countdownList.postDelayed(refreshTask, nextUpdateTime-now.getTimeInMillis());
            }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                com.gallatra.countdowns.R.layout.wakeupshow_countdown_viewpager, container, false);

        // Without an activity from setup, only the bare layout is returned and the view fields
        // stay null; onResume and onPause check for that.
        if (activity == null)
            return rootView;

        titleView = (TextView) rootView.findViewById(com.gallatra.countdowns.R.id.titleText);
        frame = rootView.findViewById(com.gallatra.countdowns.R.id.timeOfDayMainFrame);
        countdownList = (FlowLayout) rootView.findViewById(com.gallatra.countdowns.R.id.countdownListLayout);

        AppHelper.scaleViewTree(frame, AppHelper.screenScale(metrics));

        if (isSelectMode())
            titleView.setText(com.gallatra.countdowns.R.string.select_your_countdown);

        // put all existing countdowns in View
        if (state.countdownList.countdowns.size() == 0) {
            if (config.purchaseSettings.memorialDays.size() > 0)
                titleView.setText(com.gallatra.countdowns.R.string.no_counters_memorial_day);
            else
                titleView.setText(com.gallatra.countdowns.R.string.no_counters_defined);
        }
        else {
            int count = countVisible();
            for (int position=0; position<count; ++position) {
                final int countdownIndex = indexAt(position);

                // Inflated against rootView for its layout parameters but not attached to it; it
                // is added to countdownList below.
                View countdownItem = inflater.inflate(com.gallatra.countdowns.R.layout.image_countdown, rootView, false);
                countdownItem.setPadding(50,0,50,50);
                AppHelper.scaleViewTree(countdownItem, AppHelper.screenScale(metrics));

                // The tag carries the list index rather than the position, so the click handler
                // reads the index back from the view.
                countdownItem.setTag(countdownIndex);
                // Children are added in position order, which onImage relies on when it looks them
                // up by position.
                countdownList.addView(countdownItem);

                countdownItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isSelectMode()) {
                            Intent result = new Intent();
                            // In pick modes the chosen countdown's list index goes back to the
                            // caller under selectAnswer with RESULT_OK, and the activity closes.
                            result.putExtra("selectAnswer", (int)v.getTag());
                            activity.setResult(Activity.RESULT_OK, result);
                            activity.finish();
                        }
                        else if (state.countdownMode == AppHelper.defaultCountdownMode)
                            listener.onCountdownEdit((Integer)v.getTag());
                    }
                });
            }
            // Drawing runs only after every item is added, so each bitmap finds its child.
            refreshCountdowns();
        }
        return rootView;
    }

}
