/*
 * Drives the countdown screens end to end under Robolectric, passing each result intent by hand
 * into the activity that started it, because nothing routes results between these activities here.
 * Every test builds an AppState from the app preferences with hubState, writes it (and optionally
 * a CountdownItem) into the launch intent with intentFor, then triggers preferences through their
 * own click and change listeners. The shared SharedPreferences store is where the screens' changes
 * are checked, under keys made of a setting name followed by the item's tag, such as
 * countdownTextcountdownListIndex0. Screens are started with full setup, so their fragments exist
 * before any preference is looked up.
 */
package com.gallatra.gentlewakeup.SettingsStuff.Countdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.EditText;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashSet;

import app.main.AppHelper;
import app.settings.AppSettings;
import app.settings.AppState;
import app.wakeup.ShowSettings;
import com.gallatra.countdowns.R;
import countdown.CountdownConfig;
import countdown.CountdownItem;
import widget.CountdownWidget_2_1;

/**
 * The countdown screens as the app joins them: the list, the type chooser with its picker, the
 * editor, settings, appearance, sharing, and the home-screen widget.
 */
@RunWith(RobolectricTestRunner.class)
public class CountdownScreensTest {
    Context context = RuntimeEnvironment.getApplication();
    SharedPreferences prefs;

    @Before
    public void setUp() {
        // Fetched per test before any screen starts, so hubState, buy and the assertions all use
        // the same store the screens write to.
        prefs = AppHelper.getAppPreferences(context);
    }

    /** The state the hub hands to the countdown screens: settings and the countdowns product. */
    AppState hubState() {
        // Settings are loaded at call time, so an unlock committed earlier in the same test by buy
        // is part of the state.
        AppState state = new AppState();
        state.appSettings = new AppSettings(context);
        state.appSettings.load(prefs);
        // The countdowns product becomes the state's inAppInfo.
        state.inAppInfo = state.appSettings.countdownsProduct;
        return state;
    }

    Intent intentFor(Class<?> cls, AppState state, CountdownItem item) {
        // State goes in first and the item after it; a null item leaves only the state, which is
        // how the list is opened, with no countdown selected.
        Intent intent = new Intent(context, cls);
        state.saveToIntent(intent);
        if (item != null) item.saveToIntent(intent);
        return intent;
    }

    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup runs create, start, resume and the rest of the launch, so the settings fragment is
        // attached when this returns.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    static PreferenceFragment fragmentOf(Activity activity) {
        // Every screen tested here is cast to SettingsActivity; passing any other activity throws
        // ClassCastException.
        return ((app.settings.SettingsActivity) activity).settingsFragment;
    }

    static void click(PreferenceFragment fragment, String key) {
        // Calls the click listener directly instead of performClick, so no list view is needed; a
        // missing key or a preference without a listener throws NullPointerException.
        Preference pref = fragment.findPreference(key);
        pref.getOnPreferenceClickListener().onPreferenceClick(pref);
    }

    static boolean change(PreferenceFragment fragment, String key, Object value) {
        // Returns the listener's verdict, true when the value is accepted; the tests pair it with
        // a check that the value reached the preferences.
        Preference pref = fragment.findPreference(key);
        return pref.getOnPreferenceChangeListener().onPreferenceChange(pref, value);
    }

    static CountdownItem itemOf(Intent intent) {
        // Decodes the CountdownItem carried in a launch or result intent.
        CountdownItem item = new CountdownItem();
        item.restoreFromIntent(intent, RuntimeEnvironment.getApplication());
        return item;
    }

    void buy() {
        // commit is synchronous, so the unlock is stored before the next step of the test reads
        // it.
        SharedPreferences.Editor editor = prefs.edit();
        new AppSettings(context).setUnlocked("gentlewakeup.countdowns", editor, true);
        editor.commit();
    }

    /** From the list: add (chooser, picker, editor), then edit and delete the new countdown. */
    @Test
    public void addEditAndDeleteACountdownFromTheList() {
        // The list starts with no item, as the hub opens it.
        CountdownListActivity list = start(CountdownListActivity.class, intentFor(CountdownListActivity.class, hubState(), null));
        click(fragmentOf(list), "add");
        // Adding starts the chooser for a result; the test pins its request code to 9.
        ShadowActivity.IntentForResult toChooser = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(9, toChooser.requestCode);

        // The chooser is started from exactly the intent the list sent, so it gets the list's
        // state and item.
        CountdownChooseActivity chooser = start(CountdownChooseActivity.class, toChooser.intent);
        click(fragmentOf(chooser), "year_countdown");
        ShadowActivity.IntentForResult toPicker = shadowOf(chooser).getNextStartedActivityForResult();
        ShowSettings picker = new ShowSettings();
        // ShowSettings decodes the picker's launch intent, exposing its mode, the offered styles
        // and the current one.
        picker.readFromIntent(toPicker.intent, context);
        assertEquals(AppHelper.modePickThreePerPage, picker.countdownMode);
        assertNotNull(toPicker.intent.getSerializableExtra("appSettings"));
        // styles that show years
        assertEquals(4, picker.countdownList.countdowns.size());
        // Index 1 is remembered so the editor's style can be compared with the answer selectAnswer
        // = 1 given below.
        String chosenStyle = picker.countdownList.countdowns.get(1).style;

        // closed by Back without an answer: nothing is taken
        shadowOf(chooser).receiveResult(toPicker.intent, Activity.RESULT_OK, new Intent());
        assertFalse(chooser.isFinishing());
        // selectAnswer is an index into the offered styles: 1 picks chosenStyle, and the chooser
        // finishes with an item whose iconFile names the chosen type.
        shadowOf(chooser).receiveResult(toPicker.intent, Activity.RESULT_OK, new Intent().putExtra("selectAnswer", 1));
        assertTrue(chooser.isFinishing());
        assertEquals("year_countdown", itemOf(shadowOf(chooser).getResultIntent()).config.iconFile);

        // Once the chooser's result arrives, the list stores the new countdown at once
        // (countdownCount becomes 1) and opens the editor for it.
        shadowOf(list).receiveResult(toChooser.intent, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        assertEquals(1, prefs.getInt("countdownCount", 0));
        ShadowActivity.IntentForResult toEditor = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(CountdownEasyActivity.class.getName(), toEditor.intent.getComponent().getClassName());
        CountdownItem opened = itemOf(toEditor.intent);
        // The tag is countdownListIndex plus the list position, so the first countdown is
        // countdownListIndex0 and its keys end in that tag.
        assertEquals("countdownListIndex0", opened.tag);
        assertEquals(chosenStyle, opened.config.style);

        CountdownEasyActivity editor = start(CountdownEasyActivity.class, toEditor.intent);
        PreferenceFragment easy = fragmentOf(editor);
        // The text is written to preferences as soon as it is changed, before the editor is left.
        assertTrue(change(easy, "countdownText", "Holidays"));
        assertEquals("Holidays", prefs.getString("countdownTextcountdownListIndex0", null));
        // Back finishes the editor with a result, from which the list rebuilds row item0 with a
        // title of the text followed by " - ".
        editor.onBackPressed();
        shadowOf(list).receiveResult(toEditor.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        assertTrue(fragmentOf(list).findPreference("item0").getTitle().toString().startsWith("Holidays - "));

        // delete: the editor's remove button, confirmed
        click(fragmentOf(list), "item0");
        toEditor = shadowOf(list).getNextStartedActivityForResult();
        editor = start(CountdownEasyActivity.class, toEditor.intent);
        easy = fragmentOf(editor);
        // The remove button sits in the last preference of the editor's screen; its view is built
        // into a throwaway FrameLayout parent so the action button can be clicked.
        Preference remove = easy.getPreferenceScreen().getPreference(easy.getPreferenceScreen().getPreferenceCount() - 1);
        remove.getView(null, new FrameLayout(editor)).findViewById(R.id.actionButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // idle runs anything the confirmation queued on the main looper before the editor's state
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(editor.isFinishing());
        // The deleted item comes back with a null config, and the list removes its row on
        // receiving it.
        assertNull(itemOf(shadowOf(editor).getResultIntent()).config);
        shadowOf(list).receiveResult(toEditor.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        // The default of -1 proves the count was written as 0 rather than simply missing.
        assertEquals(0, prefs.getInt("countdownCount", -1));
        assertNull(fragmentOf(list).findPreference("item0"));
    }

    /** A style chosen in the picker is taken although the chooser was recreated (rotated) meanwhile. */
    @Test
    public void aStyleIsTakenAfterTheChooserIsRecreated() {
        CountdownItem item = new CountdownItem();
        // An item with an empty config, as the chooser receives it when adding.
        item.config = new CountdownConfig("");
        ActivityController<CountdownChooseActivity> controller = Robolectric.buildActivity(CountdownChooseActivity.class,
                intentFor(CountdownChooseActivity.class, hubState(), item)).setup();
        click(fragmentOf(controller.get()), "year_countdown");
        ShadowActivity.IntentForResult toPicker = shadowOf(controller.get()).getNextStartedActivityForResult();
        // recreate destroys the chooser and builds a new instance with its saved state while the
        // picker is still open.
        controller.recreate();
        // controller.get() now returns the new instance, so the answer reaches it and not the one
        // that started the picker; it finishes only if the chosen type survived the recreation.
        shadowOf(controller.get()).receiveResult(toPicker.intent, Activity.RESULT_OK, new Intent().putExtra("selectAnswer", 1));
        assertTrue(controller.get().isFinishing());
        assertEquals("year_countdown", itemOf(shadowOf(controller.get()).getResultIntent()).config.iconFile);
    }

    /** Settings: style from the picker; repeat and units (premium, bought here) are kept. */
    @Test
    public void styleRepeatAndUnitsOfACountdown() {
        CountdownItem item = new CountdownItem();
        item.config = new CountdownConfig("");
        // Tag and index place this item at list position 0, so its keys end in
        // countdownListIndex0.
        item.tag = "countdownListIndex0";
        item.index = 0;
        CountdownSettingsActivity settings = start(CountdownSettingsActivity.class,
                intentFor(CountdownSettingsActivity.class, hubState(), item));
        PreferenceFragment fragment = fragmentOf(settings);

        click(fragment, "countdownStyle");
        ShadowActivity.IntentForResult toPicker = shadowOf(settings).getNextStartedActivityForResult();
        ShowSettings picker = new ShowSettings();
        picker.readFromIntent(toPicker.intent, context);
        // The style picker offers six styles, unlike the four of the year chooser, and marks
        // countdown_beach_2_1 as current for a fresh config.
        assertEquals(6, picker.countdownList.countdowns.size());
        assertEquals("countdown_beach_2_1", picker.currentCountdown);
        // Answer 5 is the last of the six, countdown_night_4_1, which is stored and shown in the
        // summary by its display name.
        shadowOf(settings).receiveResult(toPicker.intent, Activity.RESULT_OK, new Intent().putExtra("selectAnswer", 5));
        assertEquals("countdown_night_4_1", prefs.getString("countdownStylecountdownListIndex0", null));
        assertEquals("Night, wide", fragment.findPreference("countdownStyle").getSummary().toString());

        // Repeat is premium, so the countdowns product is unlocked before repeat is changed.
        buy();
        assertTrue(change(fragment, "countdownRepeat", "yearly"));
        assertEquals("yearly", prefs.getString("countdownRepeatcountdownListIndex0", null));

        // appearance of the wide style: units, not the single unit
        click(fragment, "appearance");
        ShadowActivity.IntentForResult toAppearance = shadowOf(settings).getNextStartedActivityForResult();
        CountdownAppearanceActivity appearance = start(CountdownAppearanceActivity.class, toAppearance.intent);
        PreferenceFragment look = fragmentOf(appearance);
        // A wide style has no single-unit preference, so this lookup returns null.
        assertNull(look.findPreference("countdownSingleUnit"));
        HashSet<String> units = new HashSet<>();
        units.add("days");
        units.add("hours");
        assertTrue(change(look, "countdownMultiUnit", units));
        // Units are stored as a bit mask with one bit per unit constant, so days and hours
        // together give (1 << UNIT_DAY) | (1 << UNIT_HOUR).
        assertEquals((1 << CountdownConfig.UNIT_DAY) | (1 << CountdownConfig.UNIT_HOUR),
                prefs.getInt("countdownMultiUnitcountdownListIndex0", 0));
    }

    /** Enters the text in the chooser's link dialog and presses OK. */
    static void importLink(CountdownChooseActivity choose, String text) {
        click(fragmentOf(choose), "get_shared_countdown");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // idle lets whatever OK queued run before the caller checks whether the chooser finished.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A countdown shared as a link from the editor is imported through the chooser; a widget gets no seconds. */
    @Test
    public void shareALinkAndImportIt() {
        CountdownItem item = new CountdownItem();
        item.config = new CountdownConfig("");
        item.config.text = "Summer";
        item.config.repeat = "yearly";
        item.config.singleUnit = "seconds";
        // Seconds are set both as the single unit and in the unit set, so the widget import below
        // has seconds to replace.
        item.config.addUnit(CountdownConfig.UNIT_SECOND);
        item.tag = "countdownListIndex0";
        CountdownEasyActivity editor = start(CountdownEasyActivity.class, intentFor(CountdownEasyActivity.class, hubState(), item));
        click(fragmentOf(editor), "shareCountdownLink");
        // Sharing starts a chooser intent on the application, with the actual share intent wrapped
        // in EXTRA_INTENT.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The link is the last line of the shared text; with no newline lastIndexOf gives -1 and
        // the whole text is taken.
        String link = text.substring(text.lastIndexOf('\n') + 1);

        CountdownItem fresh = new CountdownItem();
        fresh.config = new CountdownConfig("");
        CountdownChooseActivity choose = start(CountdownChooseActivity.class, intentFor(CountdownChooseActivity.class, hubState(), fresh));
        // A text that is not a countdown link leaves the chooser open.
        importLink(choose, "nonsense?link=http%3A%2F%2Fx%2F%3Fv%3D1%26c%3D5");
        assertFalse(choose.isFinishing());

        importLink(choose, link);
        assertTrue(choose.isFinishing());
        CountdownConfig imported = itemOf(shadowOf(choose).getResultIntent()).config;
        assertEquals("Summer", imported.text);
        assertEquals("yearly", imported.repeat);
        assertEquals("seconds", imported.singleUnit);
        // Comparing milliseconds checks that the target date survives the round trip exactly.
        assertEquals(item.config.getTargetDate().getTimeInMillis(), imported.getTargetDate().getTimeInMillis());

        // into a widget's countdown: seconds become minutes
        fresh.mode = 1;
        // With mode set to 1, the same link is imported with minutes in place of seconds, both as
        // single unit and in the unit set.
        choose = start(CountdownChooseActivity.class, intentFor(CountdownChooseActivity.class, hubState(), fresh));
        importLink(choose, link);
        CountdownConfig widget = itemOf(shadowOf(choose).getResultIntent()).config;
        assertEquals("minutes", widget.singleUnit);
        assertFalse(widget.isUnitSelected(CountdownConfig.UNIT_SECOND));
    }

    /** The widget picker offers each size once: every widget receiver has its own provider info. */
    @Test
    public void eachWidgetIsRegisteredOnce() {
        HashSet<Integer> infos = new HashSet<>();
        // Lists every receiver of this package answering ACTION_APPWIDGET_UPDATE and reads the
        // resource id of its provider metadata; add returns false on a repeat, and the message
        // names that receiver.
        for (ResolveInfo r : context.getPackageManager().queryBroadcastReceivers(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(context.getPackageName()), PackageManager.GET_META_DATA))
            assertTrue(r.activityInfo.name, infos.add(r.activityInfo.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER)));
        // Five distinct provider resources are expected.
        assertEquals(5, infos.size());
    }

    /** The widget draws its countdown, sets its next redraw, and a tap opens the editor for it. */
    @Test
    public void widgetShowsItsCountdownAndOpensTheEditor() {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // createWidget runs the provider's update, which draws the widget and schedules the alarm
        // checked next.
        int id = shadowOf(manager).createWidget(CountdownWidget_2_1.class, R.layout.image_countdown);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // A trigger time later than now means the next redraw is scheduled ahead and not for a
        // moment already past.
        assertTrue(alarms.peekNextScheduledAlarm().triggerAtTime > System.currentTimeMillis());

        // Clicking countdownLayout in the widget's rendered view fires its click intent, which
        // starts the editor.
        shadowOf(manager).getViewFor(id).findViewById(R.id.countdownLayout).performClick();
        Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CountdownEasyActivity.class.getName(), tap.getComponent().getClassName());
        CountdownEasyActivity editor = start(CountdownEasyActivity.class, tap);
        CountdownItem widgetItem = ((CountdownFragment) fragmentOf(editor)).countdownItem;
        // The tag is countWidget followed by the widget id, and a new widget has the default
        // style.
        assertEquals("countWidget" + id, widgetItem.tag);
        assertEquals("countdown_beach_2_1", widgetItem.config.style);

        assertTrue(change(fragmentOf(editor), "countdownText", "Trip"));
        assertEquals("Trip", prefs.getString("countdownTextcountWidget" + id, null));
        // The first broadcast after the change is addressed to the widget class by component, so
        // it goes only to that provider.
        Intent update = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("com.changemystle.action.COUNTDOWN_UPDATE", update.getAction());
        assertEquals(CountdownWidget_2_1.class.getName(), update.getComponent().getClassName());
    }
}
