package com.gallatra.gentlewakeup.Tools;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

public class ViewPagerCustomDuration extends ViewPager{

    private DurationScroller scroller = null;

    public ViewPagerCustomDuration(Context context, AttributeSet attrs) {
        super(context, attrs);
        injectScroller();
    }

    // Replace the pager's private scroller with one using a fixed duration.
    private void injectScroller() {
        try {
            // The pager's scroller field is reached by its name mScroller; if the lookup or assignment
            // fails the exception is swallowed and the pager keeps its own scroller.
            Field f = ViewPager.class.getDeclaredField("mScroller");
            f.setAccessible(true);
            scroller = new DurationScroller(getContext(),
                    new DecelerateInterpolator());
            f.set(this, scroller);
        } catch (Exception ignored) {}
    }

    public void setScrollDuration(int duration){
        // Takes effect from the next scroll that starts. Without the injected scroller the pager
        // keeps its own durations.
        if (scroller != null) scroller.setDuration(duration);
    }

    private class DurationScroller extends Scroller {

        /**
         * In milliseconds, used until setDuration changes it.
         */
        private int duration = 500;

        public DurationScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        public void setDuration(int time){
            duration = time;
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // The duration the pager asks for is ignored; every scroll uses this.duration.
            super.startScroll(startX, startY, dx, dy, this.duration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            super.startScroll(startX, startY, dx, dy, this.duration);
        }
    }
}
