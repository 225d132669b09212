/*
 * Robolectric tests that drive the sleep screens along the app's own hops. A hub intent carries
 * the saved AppSettings and one product's InAppInfo and starts a screen. Clicks and changes are
 * simulated by calling the preference listeners directly, and child screens hand their results
 * back through onActivityResult or ShadowActivity.receiveResult. Every check on stored values
 * calls saved(), which reloads a fresh AppSettings from the shared preferences, so it sees what
 * was committed rather than a screen's in-memory copy. buy() writes an unlock into the same
 * preferences, which is how premium choices become reachable.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.EditText;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import alarm.AlarmEditData;
import app.main.AppHelper;
import app.main.InAppInfo;
import app.settings.AppSettings;
import app.settings.AppState;
import app.settings.SettingsActivity;
import breath.BreathSettings;
import com.gallatra.countdowns.R;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmEasyActivity;
import com.gallatra.gentlewakeup.SettingsStuff.FallSettings.FallSettingsLightActivity;
import com.gallatra.gentlewakeup.SettingsStuff.FallSettings.FallSettingsMeditationActivity;
import com.gallatra.gentlewakeup.SettingsStuff.FallSettings.FallSettingsQuickActivity;
import com.gallatra.gentlewakeup.SettingsStuff.FallSettings.FallSettingsSoundActivity;
import net.jayschwa.android.preference.SliderPreference;

/**
 * The power nap, sleep timer, night clock and fall-asleep screens as the hub opens them: each
 * screen started with the app state for its product, a user's choice or change, then what the
 * screen hands back and what is saved.
 */
@RunWith(RobolectricTestRunner.class)
public class SleepSettingsTest {
	/**
	 * The Robolectric application; the preferences reached through it are the same store the
	 * screens write to.
	 */
	Context context = RuntimeEnvironment.getApplication();
	SharedPreferences prefs;

	@Before
	public void setUp() {
		// Assigned per test, because Robolectric sets up a fresh application for each test, so
		// nothing stored carries over between tests.
		prefs = AppHelper.getAppPreferences(context);
		// ShadowMediaPlayer rejects a data source it has no media info for, so every source is
		// given a 60000 ms duration with no preparation delay; without this, sound previews could
		// not be prepared and the playing checks would fail.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	// ---- helpers ----

	/** The settings as saved, read the way the app reads them on the next start. */
	AppSettings saved() {
		// A new object is built and loaded on each call, so two calls never share state and each
		// reflects only what has been committed.
		AppSettings settings = new AppSettings(context);
		settings.load(prefs);
		return settings;
	}

	/** The test's own purchase of a product. */
	void buy(String productId) {
		SharedPreferences.Editor editor = prefs.edit();
		// Only the unlock flag for productId is written; the loaded settings are used just to
		// reach setUnlocked.
		saved().setUnlocked(productId, editor, true);
		// commit is synchronous, so the next saved() or hubIntent already sees the product as
		// bought.
		editor.commit();
	}

	/** The intent the hub opens a feature with: the saved settings and the feature's product. */
	Intent hubIntent(Class<?> screen, String product) {
		AppState state = new AppState();
		state.appSettings = saved();
		// If no product matches, inAppInfo keeps AppState's default; if several match, the last
		// one wins.
		for (InAppInfo info : state.appSettings.allProducts) if (info.productId.equals(product)) state.inAppInfo = info;
		Intent intent = new Intent(context, screen);
		// The state travels as intent extras; the power nap test reads it back under "inAppInfo",
		// and child results use "appSettings".
		state.saveToIntent(intent);
		return intent;
	}

	static <T extends Activity> T start(Class<T> cls, Intent intent) {
		// setup() runs the whole create-to-resume sequence, so the settings fragment exists and
		// its listeners are set before the test touches them.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	static PreferenceFragment fragmentOf(Activity activity) {
		// Every screen passed here must be a SettingsActivity, otherwise the cast throws.
		return ((SettingsActivity) activity).settingsFragment;
	}

	static boolean click(Activity activity, String key) {
		Preference pref = fragmentOf(activity).findPreference(key);
		// Calls the listener itself instead of performClick, so only the listener's effect is
		// tested; a missing key or a missing listener ends in a NullPointerException.
		return pref.getOnPreferenceClickListener().onPreferenceClick(pref);
	}

	static boolean change(Activity activity, String key, Object value) {
		Preference pref = fragmentOf(activity).findPreference(key);
		// The returned boolean is whether the listener accepts the value, which the tests assert
		// to be true.
		return pref.getOnPreferenceChangeListener().onPreferenceChange(pref, value);
	}

	/** Opens the screen the preference starts, lets the user act on it, and hands its result back. */
	interface UserAction { void on(Activity child); }

	/**
	 * Runs one round trip: click the parent's preference, check which screen it starts, start that
	 * child with the same intent, let the action work on it, then deliver the child's result back
	 * to the parent.
	 */
	static Activity openAndReturn(Activity parent, String key, Class<? extends Activity> expected, UserAction action) {
		click(parent, key);
		// The click must have started an activity for result; if it did not, this is null and the
		// next line throws.
		ShadowActivity.IntentForResult started = shadowOf(parent).getNextStartedActivityForResult();
		assertEquals(expected.getName(), started.intent.getComponent().getClassName());
		// The child is started with the exact intent the parent built, so it receives the same
		// extras the app would hand it.
		Activity child = start(expected, started.intent);
		action.on(child);
		// The child sets its result on leaving, so back is pressed unless the action already
		// finished it; this way a result code and intent exist for the hand-back.
		if (!child.isFinishing()) child.onBackPressed();
		// receiveResult matches the intent to the pending request and calls the parent's
		// onActivityResult with that request code.
		shadowOf(parent).receiveResult(started.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		return child;
	}

	static boolean previewPlays(Object soundManager) {
		// Reads the playing field directly; the cast fails if the object passed is not that
		// SoundManager type.
		return ((app.audio.SoundManager) soundManager).playing;
	}

	// ---- choosers and their overview screens ----

	/** The preset choice round trip: hub, overview, chooser, result, saved settings, preview, icon, back to the hub. */
	@Test
	public void powerNapPresetIsChosenSavedAndPreviewed() {
		// The hub itself is opened with no matching product and then chooses the product for each
		// feature it starts, as the next assertions check.
		AppSettingsActivity hub = start(AppSettingsActivity.class, hubIntent(AppSettingsActivity.class, ""));
		click(hub, "powerNapSettings");
		ShadowActivity.IntentForResult toEasy = shadowOf(hub).getNextStartedActivityForResult();
		assertEquals(PowerNapEasyActivity.class.getName(), toEasy.intent.getComponent().getClassName());
		assertEquals("gentlewakeup.powernap", ((InAppInfo) toEasy.intent.getSerializableExtra("inAppInfo")).productId);
		PowerNapEasyActivity easy = start(PowerNapEasyActivity.class, toEasy.intent);
		click(easy, "change");
		ShadowActivity.IntentForResult toChooser = shadowOf(easy).getNextStartedActivityForResult();
		// Request code 6 is the one the overview's result handler acts on, and the same code is
		// passed back below.
		assertEquals(6, toChooser.requestCode);
		PowerNapChooseActivity chooser = start(PowerNapChooseActivity.class, toChooser.intent);
		click(chooser, "power_nap_ocean");
		assertTrue(chooser.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		// The result is delivered by calling onActivityResult directly instead of through
		// receiveResult.
		easy.onActivityResult(6, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());

		AppSettings saved = saved();
		assertEquals("power_nap_ocean", saved.powerNapSound.preferenceKey);
		assertEquals("waves", saved.powerNapSound.sound.soundName);
		// Choosing a power nap preset also changes the sound of the first alarm sound entry, not
		// only the power nap's own sound.
		assertEquals("waves", saved.alarmSettings.soundEntries[0].soundName);
		assertTrue(prefs.getBoolean("choosePowerNap", false));
		// The overview starts a preview of the newly chosen sound as soon as the result arrives.
		assertTrue(previewPlays(((PowerNapEasyActivity.PowerNapEasyFragment) fragmentOf(easy)).napPlayer));
		assertNotNull(fragmentOf(easy).findPreference("change").getIcon());
		// The icon resource is found by name from the preset's preferenceKey, so a preset key
		// without a matching drawable has no icon.
		assertEquals(context.getResources().getIdentifier("power_nap_ocean", "drawable", context.getPackageName()),
				AppHelper.getDrawableId(context, saved.powerNapSound.preferenceKey));

		// back hands the state to the hub
		easy.onBackPressed();
		// Leaving the overview stops the preview.
		assertFalse(previewPlays(((PowerNapEasyActivity.PowerNapEasyFragment) fragmentOf(easy)).napPlayer));
		// Back puts the whole AppSettings into the result intent, and the hub reads it from there.
		assertEquals("power_nap_ocean", ((AppSettings) shadowOf(easy).getResultIntent().getSerializableExtra("appSettings")).powerNapSound.preferenceKey);
		shadowOf(hub).receiveResult(toEasy.intent, shadowOf(easy).getResultCode(), shadowOf(easy).getResultIntent());
		// After the hub has taken the result, the choice is still what is stored.
		assertEquals("power_nap_ocean", saved().powerNapSound.preferenceKey);
	}

	/** Sleep timer presets: "sunset only" turns the sound off, "sleep aid" is not previewed, "nature" is; "long" sets 60 minutes. */
	@Test
	public void sleepTimerPresetsChangeWhatTheyNameAndThePreviewFollowsThem() {
		SleepTimerEasyActivity easy = start(SleepTimerEasyActivity.class, hubIntent(SleepTimerEasyActivity.class, "gentlewakeup.sleeptimer"));
		// The fader is fetched once, so the playing checks below all look at the same object
		// across the choices.
		Object fader = ((SleepTimerEasyActivity.EasySleepTimerFragment) fragmentOf(easy)).fader;

		chooseSleepTimer(easy, "sleep_timer_sunset_only");
		assertFalse(saved().sleepTimerSound.soundActive);
		assertTrue(saved().sleepTimerSound.lightActive);
		assertEquals("sleep_timer_sunset_only", saved().sleepTimerSound.preferenceKey);
		// The sunset-only preset keeps the light and drops the sound, so nothing is previewed.
		assertFalse(previewPlays(fader));

		chooseSleepTimer(easy, "sleep_timer_nature");
		assertTrue(saved().sleepTimerSound.soundActive);
		assertTrue(previewPlays(fader));

		chooseSleepTimer(easy, "sleep_timer_sleep_aid");
		assertTrue(saved().sleepTimerSound.sleepAidActive);
		// Choosing the sleep aid stops the nature preview that was playing before; the sleep aid
		// itself is never previewed.
		assertFalse(previewPlays(fader));

		chooseSleepTimer(easy, "sleep_timer_night_clock");
		// The night clock preset sets the timer's end action rather than its sound.
		assertEquals("nightMode", saved().sleepTimerWhenFinished);
		assertTrue(prefs.getBoolean("chooseSleepTimer", false));

		// Without the unlock, the long preset would not set 60 minutes.
		buy("gentlewakeup.sleeptimer"); // the long timer is a premium preset
		chooseSleepTimer(easy, "sleep_timer_long");
		assertEquals(60, saved().sleepTimerSound.durationMinutes);
	}

	void chooseSleepTimer(SleepTimerEasyActivity easy, String key) {
		click(easy, "change");
		ShadowActivity.IntentForResult toChooser = shadowOf(easy).getNextStartedActivityForResult();
		SleepTimerChooseActivity chooser = start(SleepTimerChooseActivity.class, toChooser.intent);
		click(chooser, key);
		// The request code is taken from the started intent instead of being fixed, unlike the
		// night clock helper below.
		easy.onActivityResult(toChooser.requestCode, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
	}

	/** Night clock presets: "clock only" has no sound (the preview stops), "ocean only" no light. */
	@Test
	public void nightClockPresetIsChosenAndKept() {
		NightModeEasyActivity easy = start(NightModeEasyActivity.class, hubIntent(NightModeEasyActivity.class, "gentlewakeup.nightmode"));
		// The player object is fetched once and is checked after each choice.
		Object player = ((NightModeEasyActivity.NightModeEasyFragment) fragmentOf(easy)).soundPlayer;

		chooseNightClock(easy, "night_clock_ocean_only");
		NightModeSettings saved = saved().nightModeSettings;
		assertFalse(saved.lightActive);
		assertTrue(saved.soundActive);
		assertEquals("waves", saved.sound.soundName);
		// The night clock stores the preset key as its icon file.
		assertEquals("night_clock_ocean_only", saved.iconFile);
		assertTrue(previewPlays(player));

		chooseNightClock(easy, "night_clock_only");
		assertFalse(saved().nightModeSettings.soundActive);
		assertEquals("night_clock_only", saved().nightModeSettings.iconFile);
		// Choosing a preset without sound stops the preview started by the ocean preset.
		assertFalse(previewPlays(player));
		assertTrue(prefs.getBoolean("chooseNightMode", false));
	}

	void chooseNightClock(NightModeEasyActivity easy, String key) {
		click(easy, "change");
		ShadowActivity.IntentForResult toChooser = shadowOf(easy).getNextStartedActivityForResult();
		// The night clock chooser uses request code 7, and the result is handed back with the same
		// code.
		assertEquals(7, toChooser.requestCode);
		NightModeChooseActivity chooser = start(NightModeChooseActivity.class, toChooser.intent);
		click(chooser, key);
		easy.onActivityResult(7, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
	}

	// ---- settings screens ----

	/** Sleep timer settings: the (premium) duration and the end action are kept. */
	@Test
	public void sleepTimerDurationAndEndActionAreKept() {
		buy("gentlewakeup.sleeptimer");
		Activity settings = start(SleepTimerSettingsActivity.class, hubIntent(SleepTimerSettingsActivity.class, "gentlewakeup.sleeptimer"));
		assertTrue(change(settings, "sleepTimerWhenFinished", "nightMode"));
		// The duration arrives as a String, as a list preference delivers it, and is stored as the
		// int 45 and shown as "45 min".
		assertTrue(change(settings, "sleepTimerDuration", "45"));
		assertEquals(45, saved().sleepTimerSound.durationMinutes);
		assertEquals("nightMode", saved().sleepTimerWhenFinished);
		assertEquals("45 min", fragmentOf(settings).findPreference("sleepTimerDuration").getSummary());
	}

	/** The fading light of the sleep timer, edited in its own screen and handed back. */
	@Test
	public void fallAsleepLightIsEditedAndHandedBack() {
		Activity settings = start(SleepTimerSettingsActivity.class, hubIntent(SleepTimerSettingsActivity.class, "gentlewakeup.sleeptimer"));
		openAndReturn(settings, "sleepTimerLightSettings", FallSettingsLightActivity.class, light -> {
			// The alpha is passed as a Float and shown in the summary as a whole percent, so 0.7f
			// becomes "70 %".
			assertTrue(change(light, "fallLightStartAlpha", 0.7f));
			SliderPreference slider = (SliderPreference) fragmentOf(light).findPreference("fallLightStartAlpha");
			assertEquals("70 %", slider.getSummary());
			assertTrue(change(light, "fallLightActive", false));
			// Switching the light off disables the start-minutes preference that depends on it.
			assertFalse(fragmentOf(light).findPreference("fallLightStartMinutes").isEnabled());
		});
		BreathSettings saved = saved().sleepTimerSound;
		assertEquals(0.7f, saved.lightStartAlpha, 0.001);
		assertFalse(saved.lightActive);
		// On return, the parent's summary for the light entry shows the "no" string because the
		// light is off.
		assertEquals(context.getString(R.string.no), fragmentOf(settings).findPreference("sleepTimerLightSettings").getSummary());
	}

	/** The power nap's sleep sound: the volume is kept, the minute lists are premium. */
	@Test
	public void fallAsleepSoundIsEditedAndHandedBack() {
		buy("gentlewakeup.powernap");
		Activity settings = start(PowerNapSettingsActivity.class, hubIntent(PowerNapSettingsActivity.class, "gentlewakeup.powernap"));
		openAndReturn(settings, "powerNapSoundSettings", FallSettingsSoundActivity.class, sound -> {
			assertTrue(change(sound, "fallSoundFinalVolume", 0.25f));
			// Minute values are passed as Strings and stored as ints, so "5" is saved as 5.
			assertTrue(change(sound, "fallSoundStartMinutes", "5"));
			assertTrue(change(sound, "fallSoundCategory", "soundHomeSleep"));
		});
		BreathSettings saved = saved().powerNapSound;
		assertEquals(0.25f, saved.finalVolume, 0.001);
		assertEquals(5, saved.startMinutes);
		assertEquals("soundHomeSleep", saved.sound.category);
		// The parent's summary puts the start offset, here "+5 min", into the
		// decrement_gently_time format.
		assertEquals(String.format(context.getString(R.string.decrement_gently_time), "+5 min"),
				fragmentOf(settings).findPreference("powerNapSoundSettings").getSummary());
	}

	/** Meditation and the quick sleep aid start automatically, one at a time; the breathing rate is entered. */
	@Test
	public void meditationAndQuickSleepAidExcludeEachOther() {
		Activity settings = start(PowerNapSettingsActivity.class, hubIntent(PowerNapSettingsActivity.class, "gentlewakeup.powernap"));
		openAndReturn(settings, "powerNapQuickSettings", FallSettingsQuickActivity.class, quick -> {
			assertTrue(change(quick, "fallQuickAutostart", true));
			// The breathing rate is entered through a dialog: the click shows it, the text is
			// typed, and the positive button confirms it.
			click(quick, "fallQuickStartBreathsPerMinute");
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) shadowOf(dialog).getView()).setText("8");
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Idling the main looper runs the work the dialog posted, so the value is stored and
			// the summary updated before they are checked.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("8 " + context.getString(R.string.breaths_per_minute), fragmentOf(quick).findPreference("fallQuickStartBreathsPerMinute").getSummary());
		});
		assertTrue(saved().powerNapSound.sleepAidActive);
		assertEquals(8, saved().powerNapSound.quickStartBreathsPerMinute);

		openAndReturn(settings, "powerNapMeditationSettings", FallSettingsMeditationActivity.class,
				meditation -> assertTrue(change(meditation, "fallMeditationAutostart", true)));
		assertTrue(saved().powerNapSound.meditationActive);
		// Turning on meditation autostart clears the sleep aid that was set in the quick screen,
		// so only one of them starts.
		assertFalse(saved().powerNapSound.sleepAidActive);
	}

	/** A meditation sound preview ends when its screen is recreated (rotated). */
	@Test
	public void meditationPreviewEndsWhenItsScreenIsRecreated() {
		Activity settings = start(PowerNapSettingsActivity.class, hubIntent(PowerNapSettingsActivity.class, "gentlewakeup.powernap"));
		click(settings, "powerNapMeditationSettings");
		// The controller is kept so the screen can be recreated later.
		ActivityController<FallSettingsMeditationActivity> meditation = Robolectric.buildActivity(FallSettingsMeditationActivity.class,
				shadowOf(settings).getNextStartedActivityForResult().intent).setup();
		// Clicking the volume slider starts a preview of the meditation sound.
		click(meditation.get(), "fallMeditationFinalVolume");
		Object player = ((FallSettingsMeditationActivity.MeditationSettingsFragment) fragmentOf(meditation.get())).soundPlayer;
		assertTrue(previewPlays(player));
		meditation.recreate();
		// The player fetched before recreate has stopped, so the preview does not outlive its
		// screen.
		assertFalse(previewPlays(player));
	}

	/** Power nap settings: the (premium) duration is kept; the wake-up alarm opens in the alarm editor and comes back. */
	@Test
	public void powerNapDurationAndWakeupAlarm() {
		buy("gentlewakeup.powernap");
		Activity settings = start(PowerNapSettingsActivity.class, hubIntent(PowerNapSettingsActivity.class, "gentlewakeup.powernap"));
		assertTrue(change(settings, "powerNapDuration", "30"));
		// "30" is stored as 30 minutes only because the product was bought first.
		assertEquals(30, saved().powerNapSound.durationMinutes);

		click(settings, "powerNapWakeupSettings");
		ShadowActivity.IntentForResult toAlarm = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(AlarmEasyActivity.class.getName(), toAlarm.intent.getComponent().getClassName());
		AlarmEditData handed = new AlarmEditData();
		handed.restoreFromIntent(toAlarm.intent);
		// The editor receives index -1 and an alarm built from the saved alarm settings, with the
		// same final volume.
		assertEquals(-1, handed.index);
		assertNotNull(handed.alarm);
		assertEquals(saved().alarmSettings.soundFinalVolume, handed.alarm.soundFinalVolume, 0.001);

		// the editor hands back a changed alarm
		handed.alarm.soundFinalVolume = 0.3f;
		// The result is a copy of the start intent with the edited data written over it, which
		// mimics the editor's reply.
		Intent result = new Intent(toAlarm.intent);
		handed.saveToIntent(result);
		shadowOf(settings).receiveResult(toAlarm.intent, Activity.RESULT_OK, result);
		// A RESULT_OK reply writes the edited alarm back into the saved alarm settings.
		assertEquals(0.3f, saved().alarmSettings.soundFinalVolume, 0.001);
	}

	/** Night clock settings: brightness and size are premium and kept, with a live preview; the clock info is kept. */
	@Test
	public void nightClockAlphaZoomAndInfoAreKept() {
		buy("gentlewakeup.nightmode");
		Activity settings = start(NightModeSettingsActivity.class, hubIntent(NightModeSettingsActivity.class, "gentlewakeup.nightmode"));

		SliderPreference alpha = (SliderPreference) fragmentOf(settings).findPreference("infoAlphaNightMode");
		// performClick opens the slider's dialog, which the next lines inspect.
		alpha.performClick(fragmentOf(settings).getPreferenceScreen());
		assertEquals(saved().nightModeSettings.infoAlpha, alpha.q.getAlpha(), 0.001);
		alpha.n.onSliderChanged(null, 0.4f, true, alpha.q);
		assertEquals(0.4f, alpha.q.getAlpha(), 0.001);
		assertTrue(change(settings, "infoAlphaNightMode", 0.4f));
		assertTrue(change(settings, "nightModeZoom", 0.6f));
		// The clock info arrives as a Set of value keys and is stored as displaySettings values.
		assertTrue(change(settings, "clockInfo", new HashSet<>(Arrays.asList("showTime", "showDate"))));

		NightModeSettings saved = saved().nightModeSettings;
		assertEquals(0.4f, saved.infoAlpha, 0.001);
		assertEquals(0.6f, saved.zoom, 0.001);
		assertEquals(new HashSet<>(Arrays.asList("showTime", "showDate")), saved.displaySettings.getValues());
		assertEquals(String.format(context.getString(R.string.move_clock_oled), 40f),
				fragmentOf(settings).findPreference("nightModeScreenSaver").getSummary());
	}
}
