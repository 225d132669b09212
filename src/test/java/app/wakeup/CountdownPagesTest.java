/*
 * Drives the countdown pager adapter and its page fragments inside a bare FragmentActivity. Each
 * test fills AppSettings with countdowns and passes them with a ShowSettings to adapter.init. It
 * then builds page 0 and checks the page's views, the main looper's queue or what was written to
 * the shared preferences. The anonymous PageController logs edits, adds, refreshes and the
 * end-of-prepare signal into calls, and it runs ad-gated callbacks at once, so no step waits on an
 * ad.
 */
package app.wakeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.main.ActionCallback;
import app.main.AppHelper;
import app.settings.AppSettings;
import com.gallatra.countdowns.R;
import countdown.CountdownConfig;
import countdown.CountdownData;
import pager.PageController;

/**
 * The countdown pages of the show (adapter and page) in a plain host, with the host's calls
 * recorded: the user's list and the empty list.
 */
@RunWith(RobolectricTestRunner.class)
public class CountdownPagesTest {
    Context context = RuntimeEnvironment.getApplication();
    SharedPreferences prefs = AppHelper.getAppPreferences(context);
    /**
     * Entries are strings such as "refresh 2" or "edit 0", kept in the order the page called the
     * host.
     */
    List<String> calls = new ArrayList<>();

    PageController host = new PageController() {
        public void onInitFinished() { calls.add("initFinished"); }
        public void setProgressText(String title) {}
        public void setMessage(String message) {}
        public void onSubShowPrepareEnd() { calls.add("stopSlides"); }
        public void hideButtons() {}
        public void refreshPage(int next) { calls.add("refresh " + next); }
        public void pauseSlides() {}
        public void showPage(int index) {}
        public void onCountdownEdit(int index) { calls.add("edit " + index); }
        public void onAddCountdown() { calls.add("add"); }
        // Runs the callback synchronously, so any action behind an ad completes inside the same
        // call.
        public void runWithAd(ActionCallback callback) { callback.run(); }
        public boolean isFirstShow() { return false; }
    };

    /**
     * Builds a countdown due the given number of months from the current moment, labelled with
     * text; a negative count would put it in the past.
     */
    static CountdownConfig inMonths(int months, String text) {
        CountdownConfig config = new CountdownConfig("");
        Calendar when = Calendar.getInstance();
        when.add(Calendar.MONTH, months);
        config.setDate(when);
        config.text = text;
        return config;
    }

    /**
     * commitNow attaches the fragment synchronously, so its view exists when this returns and
     * callers can look up children straight away.
     */
    CountdownPageFragment showPage(FragmentActivity activity, CountdownPagerAdapter adapter, int index) {
        CountdownPageFragment page = (CountdownPageFragment) adapter.createFragment(index);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        return page;
    }

    @Test
    public void userCountdownPageRedrawsLaterAndTheCompactChoiceIsSaved() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AppSettings settings = new AppSettings(context);
        settings.purchaseSettings.countdowns.add(inMonths(2, "trip"));
        ShowSettings state = new ShowSettings();
        state.countdownList = new CountdownData(); // a copy from the intent: the live settings are shown
        state.requestCode = 4;
        CountdownPagerAdapter adapter = new CountdownPagerAdapter(activity.getSupportFragmentManager());
        adapter.init(prefs, activity, context, null, settings, host, state);

        CountdownPageFragment page = showPage(activity, adapter, 0);
        // the page redraws itself later, not in a loop
        assertTrue(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0);
        // The result is read through a fresh AppSettings loaded from prefs, so the check only
        // passes if onCompactToggle wrote to storage and not just to the live object.
        page.onCompactToggle();
        AppSettings saved = new AppSettings(context);
        saved.load(prefs);
        assertTrue(saved.purchaseSettings.enabled);
    }

    @Test
    public void aHiddenCountdownLeavesNoGapInItsRow() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AppSettings settings = new AppSettings(context);
        settings.purchaseSettings.countdowns.add(inMonths(2, "trip"));
        settings.purchaseSettings.countdowns.add(inMonths(3, "party"));
        settings.purchaseSettings.countdowns.add(inMonths(4, "exam"));
        ShowSettings state = new ShowSettings();
        state.countdownCompact = true; // all on one page, one a row
        CountdownPagerAdapter adapter = new CountdownPagerAdapter(activity.getSupportFragmentManager());
        adapter.init(prefs, activity, context, null, settings, host, state);
        ViewGroup list = showPage(activity, adapter, 0).getView().findViewById(R.id.countdownListLayout);
        // Idling runs the pending layout passes, so widths and positions are real before the first
        // child is hidden.
        shadowOf(Looper.getMainLooper()).idle();
        // GONE takes the view out of layout, so the other two must rearrange; INVISIBLE would keep
        // its slot.
        list.getChildAt(0).setVisibility(View.GONE);
        shadowOf(Looper.getMainLooper()).idle();
        View party = list.getChildAt(1);
        // A zero width would let the centring check pass for a zero-width item, so the list must
        // first have been laid out.
        assertTrue(list.getWidth() > 0);
        // The item is centred: with a 1080 px list and a 400 px item, for example, its left edge
        // must be (1080 - 400) / 2 = 340.
        assertEquals((list.getWidth() - party.getWidth()) / 2, party.getLeft());
        // The third countdown must sit lower than the second, so each still has a row of its own.
        assertTrue(list.getChildAt(2).getTop() > party.getTop());
    }

    @Test
    public void emptyListSaysWhetherRemembranceDaysExist() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AppSettings settings = new AppSettings(context);
        CountdownConfig hidden = inMonths(5, "hidden");
        // Five months ahead and carrying LAST_WEEK, this countdown still leaves the page with
        // nothing to show, as the title check below confirms.
        hidden.addFlag(CountdownConfig.LAST_WEEK);
        settings.purchaseSettings.countdowns.add(hidden);
        ShowSettings state = new ShowSettings();
        CountdownPagerAdapter adapter = new CountdownPagerAdapter(activity.getSupportFragmentManager());
        adapter.init(prefs, activity, context, null, settings, host, state);
        // Even with no countdown shown, the adapter reports one page, and that page carries the
        // empty-list message.
        assertEquals(1, adapter.getCount());

        CountdownPageFragment page = showPage(activity, adapter, 0);
        TextView title = page.getView().findViewById(R.id.titleText);
        // The default settings have remembrance days, since clearing memorialDays below changes
        // this text.
        assertEquals(context.getString(R.string.no_counters_memorial_day), title.getText().toString());
        shadowOf(Looper.getMainLooper()).idle(); // returns: nothing reposts itself
        // A fresh page from the same adapter picks up the cleared list, so the text is chosen when
        // the page is built and switches to the plain no-countdowns message.
        settings.purchaseSettings.memorialDays.clear();
        page = showPage(activity, adapter, 0);
        title = page.getView().findViewById(R.id.titleText);
        assertEquals(context.getString(R.string.no_counters_defined), title.getText().toString());
    }
}
