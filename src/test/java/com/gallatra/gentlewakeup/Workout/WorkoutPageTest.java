/*
 * Tests the workout page of the wake-up show, hosted on its own in a plain AppCompat activity. The
 * page gets real settings and a proxy controller that runs ad-gated actions at once. The test
 * checks the category tiles, the quick-start label, and the chooser dialogs that set the
 * quick-start workout and save it. It also checks the intents that Start and a tile tap send with
 * request code 10. Dialogs are read and clicked through the alert dialog shadow, with the main
 * looper idled after each pick.
 */
package com.gallatra.gentlewakeup.Workout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.gallatra.countdowns.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Proxy;
import java.util.ArrayList;

import app.main.ActionCallback;
import app.main.AppHelper;
import app.settings.AppSettings;
import app.wakeup.ShowSettings;
import i2.WorkoutItem;
import pager.PageController;

/** The workout page of the wake-up show: tiles, quick-start label and chooser, Start and tile taps. */
@RunWith(RobolectricTestRunner.class)
public class WorkoutPageTest {
    Context context = RuntimeEnvironment.getApplication();
    SharedPreferences prefs = AppHelper.getAppPreferences(context);

    /** The show's controller as the page sees it: runWithAd runs the action at once. */
    static PageController controller() {
        // A dynamic proxy implements the interface without a real show. runWithAd runs its
        // callback immediately, and every call returns false when its return type is boolean and
        // null otherwise.
        return (PageController) Proxy.newProxyInstance(PageController.class.getClassLoader(),
                new Class<?>[]{PageController.class}, (proxy, method, args) -> {
                    if (method.getName().equals("runWithAd")) ((ActionCallback) args[0]).run();
                    return method.getReturnType() == boolean.class ? false : null;
                });
    }

    static ArrayList<String> items(AlertDialog dialog) {
        ListView list = dialog.getListView();
        ArrayList<String> result = new ArrayList<>();
        // Each adapter item's toString() is its visible label, so the test can compare dialog
        // entries as plain strings.
        for (int i = 0; i < list.getAdapter().getCount(); i++) result.add(list.getAdapter().getItem(i).toString());
        return result;
    }

    static AlertDialog latest() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static void pick(AlertDialog dialog, int which) {
        ListView list = dialog.getListView();
        // The item view is taken from the adapter so the click looks like a real tap. Idling
        // afterwards runs whatever the click posts, such as opening the next dialog.
        list.performItemClick(list.getAdapter().getView(which, null, list), which, which);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pageShowsTilesAndQuickStartAndTheChooserSetsIt() {
        AppSettings config = new AppSettings(context);
        config.load(prefs);
        // The second workout of each category is used. One comes from the user's own activities,
        // to show that those can be favourites too.
        WorkoutItem own = AppHelper.getWorkouts(context, "workout_my_activities", "My activities", config).get(1);
        WorkoutItem back = AppHelper.getWorkouts(context, "workout_back", "Back", config).get(1);
        ShowSettings state = new ShowSettings();
        state.workoutDuration = 42;
        state.goodMorningDuration = 7;
        state.requestCode = 4;

        org.robolectric.android.controller.ActivityController<AppCompatActivity> hostController = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme must be set before setup(), because AppCompat views require an AppCompat theme
        // when the activity creates its content.
        hostController.get().setTheme(com.gallatra.countdowns.R.style.AppCompatTheme);
        AppCompatActivity host = hostController.setup().get();
        WorkoutFragment page = new WorkoutFragment();
        page.setup(prefs, host, host, config, controller(), state, host.getResources().getDisplayMetrics(), 0);
        // commitNow() attaches the fragment synchronously, so getView() below is non-null.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        View root = page.getView();

        // The present duration comes from the show settings' workoutDuration (42), not from the
        // good-morning duration.
        assertEquals(42, page.getPresentDuration());
        assertEquals(21, ((android.view.ViewGroup) root.findViewById(R.id.categoryLayout)).getChildCount());
        // The favourites tile stays hidden while the favourites list is empty, and the bronze
        // badge stays hidden when no medal is earned.
        assertEquals(View.GONE, root.findViewWithTag("workout_favorites").getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.bronzeLayout).getVisibility());
        assertEquals("Stretching in bed 1 (5 min)", ((TextView) root.findViewById(R.id.quickStartWorkoutName)).getText().toString());

        // categories without 28 days, own activities and (while empty) favorites
        root.findViewById(R.id.choose).performClick();
        // The chooser leaves out 28 days, the user's own activities and the still-empty
        // favourites, giving 18 categories. With favourites present there are 19.
        ArrayList<String> categories = items(latest());
        assertEquals(18, categories.size());
        assertFalse(categories.contains("Favorites"));
        latest().dismiss();

        config.workoutSettings.favorites.add(own);    // an own activity can be a favorite
        config.workoutSettings.favorites.add(back);
        root.findViewById(R.id.choose).performClick();
        categories = items(latest());
        assertEquals(19, categories.size());
        assertFalse(categories.contains("28 days"));
        assertFalse(categories.contains("My activities"));
        assertEquals("Neck and shoulders", categories.get(0));

        // favorites list the other workouts only; the pick is the workout shown
        pick(latest(), categories.indexOf("Favorites"));
        // Of the two favourites only "Back 2" is listed, and picking it both updates the page's
        // config and saves it, as the fresh load below confirms.
        assertEquals(1, items(latest()).size());
        assertEquals("Back 2 (15 min)", items(latest()).get(0));
        pick(latest(), 0);
        assertEquals("back_2", page.config.workoutSettings.quickStartWorkout.id);
        AppSettings saved = new AppSettings(context);
        saved.load(prefs);
        assertEquals("back_2", saved.workoutSettings.quickStartWorkout.id);
        assertEquals("Back 2 (15 min)", ((TextView) root.findViewById(R.id.quickStartWorkoutName)).getText().toString());

        // Start opens the quick-start workout's category with the workout
        root.findViewById(R.id.start).performClick();
        // Start sends the quick-start workout's category as value and entry, plus the workout
        // itself, under request code 10.
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(10, started.requestCode);
        assertEquals("workout_back", started.intent.getStringExtra("categoryValue"));
        assertEquals("Back", started.intent.getStringExtra("categoryEntry"));
        assertEquals("back_2", ((WorkoutItem) started.intent.getSerializableExtra("quickStart")).id);

        // a tile opens its category
        root.findViewWithTag("workout_neck").performClick();
        started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals("workout_neck", started.intent.getStringExtra("categoryValue"));
        assertNotNull(started.intent.getSerializableExtra("appSettings"));
        assertTrue(started.intent.getSerializableExtra("quickStart") == null);
    }
}
