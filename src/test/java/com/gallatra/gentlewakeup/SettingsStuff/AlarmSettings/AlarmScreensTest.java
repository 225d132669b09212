/*
 * These tests drive the alarm settings screens. Before each test, two alarms are stored: the
 * default one, switched on, and a second at 9:00, with 24-hour display on. Helpers build intents
 * that carry app state for the alarm product plus the edit data, start a screen, fire its
 * preference listeners directly or press dialog buttons, and then reload the stored alarms or read
 * the result intent. buyAlarms writes the unlock into preferences, so only screens started after
 * it see the product unlocked. The tests cover the preset chooser, the easy editor, the settings
 * hub, the return path on Back, and each sub-screen's saving and lock rules.
 */
package com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;

import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import alarm.AlarmEditData;
import com.gallatra.countdowns.R;
import app.main.AppHelper;
import app.settings.AppSettings;
import app.settings.AppState;
import app.settings.SettingsActivity;
import com.gallatra.gentlewakeup.SettingsStuff.PremiumPreferenceActivity;
import com.gallatra.gentlewakeup.alarm.AlarmManagement;

/**
 * The alarm screens as the app joins them: each screen started with the edited alarm in its
 * intent, a user's change, then what was saved or handed back.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmScreensTest {
	Context context = RuntimeEnvironment.getApplication();
	SharedPreferences prefs;

	@Before
	public void twoStoredAlarms() {
		// Exact alarms are allowed by default; one test refuses them to check that edits are saved
		// but not switched on.
		ShadowAlarmManager.setCanScheduleExactAlarms(true);
		// Every media source reports a 60,000 ms duration with no preparation delay, so the sound
		// previews can prepare and play without real files.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		prefs = AppHelper.getAppPreferences(context);
		AlarmManagement am = new AlarmManagement();
		am.resetDefaultAlarm(context);
		// The default alarm is switched on, while the second keeps its default state; the
		// exact-alarm test relies on index 1 starting switched off.
		am.alarmSettings.get(0).alarmActive = true;
		AlarmSettings second = new AlarmSettings();
		second.applyDefaults(context);
		second.wakeUpHour = 9;
		am.alarmSettings.add(second);
		SharedPreferences.Editor editor = prefs.edit();
		am.saveAlarms(editor);
		// With 24-hour display, time summaries read as "06:45".
		editor.putBoolean("show24hours", true);
		editor.apply();
	}

	// ---- helpers ----

	AppSettings appSettings() {
		// A new AppSettings is loaded from preferences on each call, so it reflects unlocks
		// applied since the last call.
		AppSettings settings = new AppSettings(context);
		settings.load(prefs);
		return settings;
	}

	/** The test's own purchase of the alarm product. */
	void buyAlarms() {
		SharedPreferences.Editor editor = prefs.edit();
		// The unlock for the alarm product's id goes into the editor, and apply() makes it visible
		// to settings loaded later.
		appSettings().setUnlocked(appSettings().alarmProduct.productId, editor, true);
		editor.apply();
	}

	AlarmManagement stored() {
		AlarmManagement am = new AlarmManagement();
		am.resetDefaultAlarm(context);
		am.loadAlarms(prefs, context);
		return am;
	}

	AlarmEditData edit(int index) {
		AlarmEditData data = new AlarmEditData();
		// The screen receives an alarm freshly loaded from storage, not an object the test holds,
		// so later checks must reload to see its saves.
		data.alarm = stored().alarmSettings.get(index);
		data.index = index;
		return data;
	}

	/** The intent the alarm list starts a screen with: app state for the alarm product, and the edited alarm. */
	Intent intent(Class<?> screen, AlarmEditData data) {
		Intent intent = new Intent(context, screen);
		AppState state = new AppState();
		state.appSettings = appSettings();
		// inAppInfo names the alarm product, which is the purchase the screens check their locks
		// against.
		state.inAppInfo = state.appSettings.alarmProduct;
		state.saveToIntent(intent);
		data.saveToIntent(intent);
		return intent;
	}

	<T extends SettingsActivity> T start(Class<T> screen, Intent intent) {
		// setup() takes the activity through create, start and resume, so its settings fragment
		// and listeners exist when this returns.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	static BaseSettingsFragment screen(SettingsActivity activity) {
		return (BaseSettingsFragment) activity.settingsFragment;
	}

	static Preference pref(SettingsActivity activity, String key) {
		return activity.settingsFragment.findPreference(key);
	}

	/** A value picked in a list, switch or text dialog reaches the preference's change listener. */
	static boolean pick(SettingsActivity activity, String key, Object value) {
		Preference p = pref(activity, key);
		// The listener is called directly with the value a dialog would deliver; its return value
		// tells whether the preference accepts the change, and locked settings return false.
		return p.getOnPreferenceChangeListener().onPreferenceChange(p, value);
	}

	static void tap(SettingsActivity activity, String key) {
		Preference p = pref(activity, key);
		p.getOnPreferenceClickListener().onPreferenceClick(p);
	}

	static AlarmEditData handedBack(Activity activity) {
		ShadowActivity shadow = shadowOf(activity);
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		AlarmEditData data = new AlarmEditData();
		data.restoreFromIntent(shadow.getResultIntent());
		return data;
	}

	static void assertPremiumOpened(Activity activity) {
		// A locked action must start the premium screen for a result with request code 901.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(PremiumPreferenceActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(901, started.requestCode);
	}

	/** A tap on the preference's row on screen. */
	static void tapRow(SettingsActivity activity, Preference p) {
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		// The preference is found by identity among the adapter's items and clicked at its
		// position, so it goes through the ListView path a real tap takes; if the preference is
		// not found, nothing is clicked.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == p) list.performItemClick(null, i, i);
	}

	static SeekBar findSeekBar(android.view.View view) {
		// A depth-first search that returns the first SeekBar it meets, or null when the tree has
		// none.
		if (view instanceof SeekBar) return (SeekBar) view;
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				SeekBar found = findSeekBar(((android.view.ViewGroup) view).getChildAt(i));
				if (found != null) return found;
			}
		return null;
	}

	/** A press on a dialog button; the dialog hands the press on through the main looper. */
	static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void enterNumber(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	// ---- J1: choose a wake-up type ----

	@Test
	public void chosenPresetComesBackAsTheNewAlarm() {
		AlarmChooseActivity chooser = start(AlarmChooseActivity.class, intent(AlarmChooseActivity.class, new AlarmEditData()));
		tap(chooser, "wakeup_beach");
		// Tapping an unlocked preset finishes the chooser right away, with the preset as its
		// result.
		assertTrue(chooser.isFinishing());
		AlarmSettings alarm = handedBack(chooser).alarm;
		assertEquals("waves", alarm.soundEntries[0].soundName);
		assertEquals("Waves", alarm.soundEntries[0].displayName);
		assertEquals("wakeup_beach", alarm.iconFile);
		assertTrue(alarm.lightActive);
	}

	@Test
	public void lockedPresetOpensThePremiumScreenAndBoughtOneIsTaken() {
		AlarmChooseActivity chooser = start(AlarmChooseActivity.class, intent(AlarmChooseActivity.class, new AlarmEditData()));
		tap(chooser, "wakeup_meditation");
		// A locked preset leaves the chooser open; instead of a result, the premium screen is
		// started.
		assertFalse(chooser.isFinishing());
		assertPremiumOpened(chooser);
		assertEquals(R.drawable.wakeup_playlist_l, shadowOf(pref(chooser, "wakeup_playlist_custom_sounds").getIcon()).getCreatedFromResId());
		// A locked preset shows the lock drawable, and a free one shows its own icon.
		assertEquals(R.drawable.lock, shadowOf(pref(chooser, "wakeup_meditation").getIcon()).getCreatedFromResId());
		assertEquals(R.drawable.wakeup_beach, shadowOf(pref(chooser, "wakeup_beach").getIcon()).getCreatedFromResId());

		buyAlarms();
		// A new chooser has to be started, because each screen reads its unlocks from the app
		// state in its intent.
		chooser = start(AlarmChooseActivity.class, intent(AlarmChooseActivity.class, new AlarmEditData()));
		tap(chooser, "wakeup_meditation");
		assertEquals("wakeup", handedBack(chooser).alarm.soundEntries[0].soundName);
	}

	@Test
	public void startAppPresetSwitchesStartingTheAppOn() {
		buyAlarms();
		// The fake launcher activity is registered so that the app picker lists "News"; it is
		// picked by the position of its label.
		ResolveInfo app = new ResolveInfo();
		app.activityInfo = new ActivityInfo();
		app.nonLocalizedLabel = "News";
		app.activityInfo.packageName = "org.example.news";
		app.activityInfo.name = "org.example.news.Main";
		app.activityInfo.applicationInfo = new ApplicationInfo();
		app.activityInfo.applicationInfo.packageName = "org.example.news";
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), app);
		AlarmChooseActivity chooser = start(AlarmChooseActivity.class, intent(AlarmChooseActivity.class, new AlarmEditData()));
		tap(chooser, "wakeup_start_app");
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(picker).clickOnItem(Arrays.asList(shadowOf(picker).getItems()).indexOf("News"));
		AlarmSettings alarm = handedBack(chooser).alarm;
		assertEquals("org.example.news", alarm.startApp);
		assertTrue(alarm.startAppEnabled);
	}

	// ---- J2: the easy editor ----

	@Test
	public void timeAndWeeklyRepeatAreSavedAndTheNextAlarmFollows() {
		AlarmEasyActivity easy = start(AlarmEasyActivity.class, intent(AlarmEasyActivity.class, edit(0)));
		tap(easy, "wakeupTime");
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(6, 45);
		press(picker, DialogInterface.BUTTON_POSITIVE);
		ListPreference repeat = easy.fragment.repeatPref;
		// "individualWeekdays" is the list value; it is saved as the repeat frequency "weekly".
		repeat.getOnPreferenceChangeListener().onPreferenceChange(repeat, "individualWeekdays");
		MultiSelectListPreference days = easy.fragment.weekdaysPref;
		days.getOnPreferenceChangeListener().onPreferenceChange(days, new HashSet<>(Arrays.asList("repeatMondays", "repeatFridays")));

		AlarmSettings saved = stored().alarmSettings.get(0);
		assertEquals(6, saved.wakeUpHour);
		assertEquals(45, saved.wakeUpMinute);
		assertEquals("weekly", saved.repeatFrequency);
		// Calendar.MONDAY is 2 and Calendar.FRIDAY is 6, so the bits are 4 | 64 = 68.
		assertEquals((1 << Calendar.MONDAY) | (1 << Calendar.FRIDAY), saved.repeatWeekdaysBits);
		assertEquals("06:45", pref(easy, "wakeupTime").getSummary());
		assertEquals("Monday, Friday", days.getSummary());
		// the next alarm clock: a Monday or Friday, with the light 20 minutes before 6:45
		Calendar next = Calendar.getInstance();
		next.setTimeInMillis(context.getSystemService(AlarmManager.class).getNextAlarmClock().getTriggerTime());
		assertTrue(Arrays.asList(Calendar.MONDAY, Calendar.FRIDAY).contains(next.get(Calendar.DAY_OF_WEEK)));
		assertEquals(6, next.get(Calendar.HOUR_OF_DAY));
		// The next alarm clock fires at 6:25, which is 6:45 minus the 20 minutes of light.
		assertEquals(25, next.get(Calendar.MINUTE));
	}

	@Test
	public void newAlarmPlaysItsSoundOnOpenAndBackStopsIt() {

		AlarmEditData data = edit(1);
		// A new alarm starts previewing its sound as soon as the screen opens, and Back stops the
		// preview.
		data.isNew = true;
		AlarmEasyActivity easy = start(AlarmEasyActivity.class, intent(AlarmEasyActivity.class, data));
		assertTrue(easy.fragment.alarmController.playing);
		easy.onBackPressed();
		assertFalse(easy.fragment.alarmController.playing);
		assertEquals(9, handedBack(easy).alarm.wakeUpHour);
	}

	@Test
	public void removeAsksFirstThenDeletesTheAlarm() {
		AlarmEasyActivity easy = start(AlarmEasyActivity.class, intent(AlarmEasyActivity.class, edit(1)));
		ListView list = (ListView) easy.findViewById(android.R.id.list);
		ListAdapter rows = list.getAdapter();
		// The remove button sits in the view of the last list row, which getView builds so the
		// test can click it.
		Button remove = (Button) rows.getView(rows.getCount() - 1, null, list).findViewById(R.id.actionButton);
		remove.performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// Cancelling keeps both alarms; only the positive button deletes index 1, leaving the
		// first alarm with hour 6.
		press(confirm, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(2, stored().alarmSettings.size());
		remove.performClick();
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, stored().alarmSettings.size());
		assertEquals(6, stored().alarmSettings.get(0).wakeUpHour);
		assertTrue(easy.isFinishing());
		// A null alarm in the result tells the caller that the alarm was removed.
		assertNull(handedBack(easy).alarm);
	}

	@Test
	public void powerNapAlarmOpensWithoutTimeRepeatNameOrRemoveAndIsNotStoredInTheList() {
		buyAlarms();
		AlarmEditData nap = new AlarmEditData();
		// The power-nap alarm comes from the app settings and has index -1, so it belongs to no
		// position in the stored list.
		nap.alarm = appSettings().alarmSettings;
		nap.isNew = true;
		nap.index = -1;
		AlarmEasyActivity easy = start(AlarmEasyActivity.class, intent(AlarmEasyActivity.class, nap));
		assertNull(pref(easy, "wakeupTime"));
		assertNull(pref(easy, "repeatCategory"));
		ListView list = (ListView) easy.findViewById(android.R.id.list);
		// None of the rows is an ActionPreference, so the screen shows no remove action.
		for (int i = 0; i < list.getAdapter().getCount(); i++) assertFalse(list.getAdapter().getItem(i) instanceof app.main.ActionPreference);

		tap(easy, "settings");
		Intent hubIntent = shadowOf(easy).getNextStartedActivityForResult().intent;
		AlarmSettingsActivity hub = start(AlarmSettingsActivity.class, hubIntent);
		assertNull(pref(hub, "alarmName"));
		tap(hub, "lightSettings");
		LightSettingsActivity light = start(LightSettingsActivity.class, shadowOf(hub).getNextStartedActivityForResult().intent);
		assertTrue(pick(light, "lightStartMinutes", "-30"));
		// The stored first alarm keeps -20, so the nap's light change does not overwrite a listed
		// alarm; the change reaches the caller only through Back.
		assertEquals(-20, stored().alarmSettings.get(0).lightStartMinutes);
		light.onBackPressed();
		assertEquals(-30, handedBack(light).alarm.lightStartMinutes);
	}

	@Test
	public void intervalDialogKeepsTheIntervalOnEmptyInputAndMakesZeroOne() {
		AlarmEasyActivity easy = start(AlarmEasyActivity.class, intent(AlarmEasyActivity.class, edit(0)));
		ListPreference repeat = easy.fragment.repeatPref;
		// Choosing a custom repeat makes the interval preference usable.
		repeat.getOnPreferenceChangeListener().onPreferenceChange(repeat, "customRepeat");
		Preference interval = easy.fragment.intervalPref;
		interval.getOnPreferenceClickListener().onPreferenceClick(interval);
		enterNumber("3");
		assertEquals(3, stored().alarmSettings.get(0).repeatInterval);
		assertEquals("Every 3 days", interval.getSummary());
		interval.getOnPreferenceClickListener().onPreferenceClick(interval);
		enterNumber("");
		// Empty input leaves the stored interval at 3.
		assertEquals(3, stored().alarmSettings.get(0).repeatInterval);
		interval.getOnPreferenceClickListener().onPreferenceClick(interval);
		enterNumber("0");
		// Zero is stored as 1, and the summary then reads "Every day".
		assertEquals(1, stored().alarmSettings.get(0).repeatInterval);
		assertEquals("Every day", interval.getSummary());
	}

	@Test
	public void anEditSwitchesTheAlarmOnUnlessExactAlarmsAreRefused() {
		ShadowAlarmManager.setCanScheduleExactAlarms(false);
		AlarmDisplaySettingsActivity display = start(AlarmDisplaySettingsActivity.class, intent(AlarmDisplaySettingsActivity.class, edit(1)));
		pick(display, "alarmText", "Up");
		// With exact alarms refused, the edit brings up a dialog; declining it saves the text but
		// leaves the alarm off.
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals("Up", stored().alarmSettings.get(1).alarmText);  // saved, but not switched on
		assertFalse(stored().alarmSettings.get(1).alarmActive);

		ShadowAlarmManager.setCanScheduleExactAlarms(true);
		pick(display, "alarmText", "Up!");
		// Once exact alarms are allowed, the next edit switches the alarm on with no dialog.
		assertTrue(stored().alarmSettings.get(1).alarmActive);
	}

	// ---- J3, J10: the settings hub, and edits carried back through Back ----

	@Test
	public void subScreenEditComesBackThroughBackToEveryLevel() {
		buyAlarms();
		AlarmEasyActivity easy = start(AlarmEasyActivity.class, intent(AlarmEasyActivity.class, edit(0)));
		tap(easy, "settings");
		ShadowActivity.IntentForResult toHub = shadowOf(easy).getNextStartedActivityForResult();
		AlarmSettingsActivity hub = start(AlarmSettingsActivity.class, toHub.intent);
		tap(hub, "lightSettings");
		ShadowActivity.IntentForResult toLight = shadowOf(hub).getNextStartedActivityForResult();
		assertEquals(LightSettingsActivity.class.getName(), toLight.intent.getComponent().getClassName());
		LightSettingsActivity light = start(LightSettingsActivity.class, toLight.intent);
		assertTrue(pick(light, "lightStartMinutes", "-5"));
		assertEquals(-5, stored().alarmSettings.get(0).lightStartMinutes);
		light.onBackPressed();

		// receiveResult hands the light screen's result to the hub as a real return would, and the
		// hub then updates its copy and its summary.
		shadowOf(hub).receiveResult(toLight.intent, Activity.RESULT_OK, shadowOf(light).getResultIntent());
		assertEquals(-5, screen(hub).settings.alarm.lightStartMinutes);
		assertTrue(pref(hub, "lightSettings").getSummary().toString().contains("-5 min"));
		// The hub saves its updated copy, so a later edit there keeps -5 instead of writing back
		// the value the hub started with.
		assertTrue(pick(hub, "alarmName", "Work"));   // a later edit here keeps the light start
		assertEquals(-5, stored().alarmSettings.get(0).lightStartMinutes);
		assertEquals("Work", stored().alarmSettings.get(0).name);
		hub.onBackPressed();

		// The hub's result passes on to the easy screen, whose Back then hands back index 0
		// carrying both changes.
		shadowOf(easy).receiveResult(toHub.intent, Activity.RESULT_OK, shadowOf(hub).getResultIntent());
		easy.onBackPressed();
		AlarmEditData back = handedBack(easy);
		assertEquals(0, back.index);
		assertEquals(-5, back.alarm.lightStartMinutes);
		assertEquals("Work", back.alarm.name);
	}

	@Test
	public void wakeUpLimitBelowTheEarliestStartWarnsFirst() {
		AlarmSettingsActivity hub = start(AlarmSettingsActivity.class, intent(AlarmSettingsActivity.class, edit(0)));
		pick(hub, "maxWakeUpMinutes", "5"); // vibration reaches full strength 10 minutes after wake-up
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		press(warning, DialogInterface.BUTTON_NEGATIVE);
		// Declining the warning puts the list value back to 120, and storage stays at 120.
		assertEquals("120", ((ListPreference) pref(hub, "maxWakeUpMinutes")).getValue());
		assertEquals(120, stored().alarmSettings.get(0).maxWakeUpMinutes);

		pick(hub, "maxWakeUpMinutes", "5");
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(5, stored().alarmSettings.get(0).maxWakeUpMinutes);
		// Accepting the warning saves the new limit and turns off this warning for good, so the
		// later pick of 30 is saved straight away.
		assertFalse(prefs.getBoolean("WarnMaxWakeUpMinutes", true));
		pick(hub, "maxWakeUpMinutes", "30");
		assertEquals(30, stored().alarmSettings.get(0).maxWakeUpMinutes); // no warning any more
	}

	// ---- J4..J9 ----

	@Test
	public void lightStartIsLockedWithoutThePurchase() {
		LightSettingsActivity light = start(LightSettingsActivity.class, intent(LightSettingsActivity.class, edit(0)));
		// Without the purchase, the change is refused and the premium screen opens, so storage
		// keeps -20.
		assertFalse(pick(light, "lightStartMinutes", "-5"));
		assertPremiumOpened(light);
		assertEquals(-20, stored().alarmSettings.get(0).lightStartMinutes);
		assertTrue(pick(light, "lightActive", false)); // not locked
		assertFalse(stored().alarmSettings.get(0).lightActive);
		// Switching the light off disables the ramp-duration setting.
		assertFalse(pref(light, "lightRampDurationMinutes").isEnabled());
	}

	@Test
	public void soundVolumeFromTheSliderAndTheCategoryAreSaved() {
		SoundSettingsActivity sound = start(SoundSettingsActivity.class, intent(SoundSettingsActivity.class, edit(0)));
		Preference volume = pref(sound, "soundFinalVolume");
		// A tap on the row opens the slider dialog and starts a preview at the stored volume.
		tapRow(sound, volume);
		AlertDialog slider = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(sound.fragment.soundPlayer.playing); // preview at the stored volume
		SeekBar bar = findSeekBar(slider.getWindow().getDecorView());
		// Progress at 4/10 of the maximum gives a volume of 0.4 and a summary of "40 %"; pressing
		// OK also stops the preview.
		bar.setProgress(bar.getMax() * 4 / 10);
		press(slider, DialogInterface.BUTTON_POSITIVE);
		assertEquals(0.4f, stored().alarmSettings.get(0).soundFinalVolume, 0.001f);
		assertEquals("40 %", volume.getSummary().toString());
		assertFalse(sound.fragment.soundPlayer.playing);

		ListPreference sounds = (ListPreference) pref(sound, "soundProvider0");
		// Before a category is chosen, the sound list holds all built-in sounds; afterwards it
		// holds only the values of the chosen category's array.
		assertTrue(Arrays.asList(sounds.getEntryValues()).containsAll(Arrays.asList("birds", "owl"))); // all built-in sounds
		assertTrue(pick(sound, "soundCategory0", "soundNaturalSleep"));
		assertEquals("soundNaturalSleep", stored().alarmSettings.get(0).soundEntries[0].category);
		assertEquals(Arrays.asList(context.getResources().getStringArray(R.array.soundNaturalSleepValues)),
				Arrays.asList(sounds.getEntryValues()));
	}

	@Test
	public void vibrationLengthIsSavedAndFeltOnce() {
		buyAlarms();
		VibrationSettingsActivity vibration = start(VibrationSettingsActivity.class, intent(VibrationSettingsActivity.class, edit(0)));
		assertTrue(pick(vibration, "vibrationStartLengthMilliseconds", "500"));
		assertEquals(500, stored().alarmSettings.get(0).vibrationStartLengthMilliseconds);
		// The vibrator shadow records a single 500 ms vibration, which is the new length played
		// once as a sample.
		assertEquals(500, shadowOf(context.getSystemService(Vibrator.class)).getMilliseconds());
		assertTrue(pick(vibration, "vibrationStartMinutes", "-2"));
		assertEquals(-2, stored().alarmSettings.get(0).vibrationStartMinutes);
	}

	@Test
	public void displayTextIsSavedAndShown() {
		AlarmDisplaySettingsActivity display = start(AlarmDisplaySettingsActivity.class, intent(AlarmDisplaySettingsActivity.class, edit(0)));
		assertTrue(pick(display, "alarmText", "Rise and shine"));
		assertEquals("Rise and shine", stored().alarmSettings.get(0).alarmText);
		assertEquals("Rise and shine", pref(display, "alarmText").getSummary());
	}

	@Test
	public void wakeUpShowDurationComesFromTheNumberDialog() {
		buyAlarms();
		AlarmWakeupShowSettingsActivity show = start(AlarmWakeupShowSettingsActivity.class, intent(AlarmWakeupShowSettingsActivity.class, edit(0)));
		tap(show, "weatherPresentDuration");
		// "12.6" is rounded to 13 seconds, and the summary shows the rounded number.
		enterNumber("12.6");
		assertEquals(13, stored().alarmSettings.get(0).weatherPresentDuration);
		assertEquals("13 seconds", pref(show, "weatherPresentDuration").getSummary());
		assertTrue(pick(show, "weatherStartPeriod", "1h"));
		assertEquals(3, stored().alarmSettings.get(0).forecastResolution);
		// The clothes-profile list has one entry for each of the region's cloth settings.
		assertEquals(appSettings().regionSettings.clothSettings.length, ((ListPreference) pref(show, "clothesProfile")).getEntries().length);
	}

	@Test
	public void snoozeLengthIsSavedAndAnEmptyNumberKeepsTheCount() {
		buyAlarms();
		SnoozeSettingsActivity snooze = start(SnoozeSettingsActivity.class, intent(SnoozeSettingsActivity.class, edit(0)));
		assertTrue(pick(snooze, "snoozeLengthMinutes", "10"));
		assertEquals(10, stored().alarmSettings.get(0).snoozeLengthMinutes);
		tap(snooze, "snoozePossibleTimes");
		enterNumber("");
		// An empty number leaves the snooze count at its stored value of 10.
		assertEquals(10, stored().alarmSettings.get(0).snoozePossibleTimes);
	}
}
