/*
 * Builds a pager page that shows state.goodMorningText in a title view scaled to the screen, and
 * reports goodMorningDuration as how long the page is presented.
 */
package app.wakeup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.main.AppHelper;

public class GoodMorningPageFragment extends PageFragment {

    @Override
    public int getPresentDuration() {
        return state.goodMorningDuration;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                com.gallatra.countdowns.R.layout.wakeupshow_goodmorning_viewpager, container, false);

        // Without an activity from setup, the bare layout is returned and titleView and frame stay
        // unset.
        if (activity == null)
            return rootView;

        titleView = (TextView) rootView.findViewById(com.gallatra.countdowns.R.id.titleText);
        frame = rootView.findViewById(com.gallatra.countdowns.R.id.timeOfDayMainFrame);
        titleView.setText(state.goodMorningText);
        AppHelper.scaleViewTree(frame, AppHelper.screenScale(metrics));

        return rootView;
    }


    TextView titleView;
    View frame;
}
