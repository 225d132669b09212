/*
 * Drives the app's settings screens under Robolectric: the hub with its alarm rows, general, lamp,
 * premium, playlist and background screens. Each test builds its launch intent from the stored
 * preferences with intentFor, acts on the real preferences by click, slider or dialog, runs the
 * main looper with idle so that queued work and dialogs settle, then reloads settings with saved
 * to check what was persisted. Purchases are simulated with BillingClient's test hooks and with
 * unlocked_ flags in preferences; forgetPurchases clears the granted purchases after each test.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.SwitchPreference;
import android.view.View;
import android.widget.SeekBar;

import com.android.billingclient.api.BillingClient;
import com.gallatra.countdowns.R;

import net.jayschwa.android.preference.SliderPreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import app.main.AlarmPreference;
import app.main.AppHelper;
import app.main.InAppInfo;
import app.settings.AppSettings;
import app.settings.AppState;
import app.settings.SettingsActivity;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmChooseActivity;
import com.gallatra.gentlewakeup.alarm.AlarmManagement;
import playlist.Playlist;
import playlist.SoundRecord;

/** The settings screens as a user drives them: change a value, leave, come back; premium gates. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
	final Context context = RuntimeEnvironment.getApplication();
	/**
	 * JUnit makes a new instance for each test method, so both fields are set up again for every
	 * test.
	 */
	final SharedPreferences prefs = AppHelper.getAppPreferences(context);

	@After
	public void forgetPurchases() {
		// Runs after each test, so a purchase given with givePurchaseForTest does not reach later
		// tests.
		BillingClient.clearPurchasesForTest();
	}

	/** The app state as the launcher hands it on: settings from the preferences, opened for a product or none. */
	Intent intentFor(Class<?> screen, InAppInfo product) {
		// Settings are loaded at call time, so unlock flags committed earlier in the test are part
		// of the state; a null product opens the screen for no feature.
		AppState state = new AppState();
		state.appSettings = new AppSettings(context);
		state.appSettings.load(prefs);
		state.inAppInfo = product;
		Intent intent = new Intent(context, screen);
		state.saveToIntent(intent);
		return intent;
	}

	AppSettings saved() {
		// A fresh load from preferences, which proves a change was stored rather than only held by
		// the open screen.
		AppSettings settings = new AppSettings(context);
		settings.load(prefs);
		return settings;
	}

	static void idle() {
		// Runs everything queued on the main looper, so that writes, dialogs and results from a
		// click have happened before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens a slider's dialog, moves the bar to value and presses OK. */
	static void slide(SettingsActivity activity, SliderPreference slider, float value) {
		// performClick shows the slider's dialog; the bar is then found by searching the dialog's
		// view tree.
		slider.performClick(activity.settingsFragment.getPreferenceScreen());
		AlertDialog dialog = (AlertDialog) slider.getDialog();
		SeekBar bar = findSeekBar(dialog.getWindow().getDecorView());
		// Progress is value times the bar's maximum, rounded: on a bar with a maximum of 100, 0.6
		// would give 60.
		bar.setProgress(Math.round(value * bar.getMax()));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	static SeekBar findSeekBar(android.view.View view) {
		// Depth-first search that returns the first SeekBar found, or null when the tree holds
		// none.
		if (view instanceof SeekBar) return (SeekBar) view;
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				SeekBar bar = findSeekBar(((android.view.ViewGroup) view).getChildAt(i));
				if (bar != null) return bar;
			}
		}
		return null;
	}

	static void click(SettingsActivity activity, String key) {
		// performClick takes the preference's full click path, including any dialog or intent it
		// opens, unlike calling its listener directly.
		activity.settingsFragment.findPreference(key).performClick(activity.settingsFragment.getPreferenceScreen());
		idle();
	}

	boolean savedAlarmActive() {
		AlarmManagement alarms = new AlarmManagement();
		alarms.loadAlarms(prefs, context);
		// Reads the first alarm's active flag back from preferences; with no stored alarm get(0)
		// throws.
		return alarms.alarmSettings.get(0).alarmActive;
	}

	@Test
	public void hubSwitchesAnAlarmOffAndOnAndOpensTheFeatureScreens() {
		ShadowAlarmManager.setCanScheduleExactAlarms(true);
		AppSettingsActivity activity = Robolectric.buildActivity(AppSettingsActivity.class, intentFor(AppSettingsActivity.class, null)).setup().get();
		idle();
		PreferenceCategory alarms = (PreferenceCategory) activity.settingsFragment.findPreference("alarms");
		AlarmPreference row = (AlarmPreference) alarms.getPreference(0);
		// The checkbox comes from a freshly built row view, and it is built again after the first
		// click so the second click acts on the row in its new state.
		View checkBox = row.getView(null, activity.settingsFragment.getListView()).findViewById(android.R.id.checkbox);
		boolean before = row.isChecked();
		checkBox.performClick();
		idle();
		// Each click flips the stored flag, so two clicks bring it back to its start, whichever
		// value that was.
		assertEquals(!before, savedAlarmActive());
		checkBox = row.getView(null, activity.settingsFragment.getListView()).findViewById(android.R.id.checkbox);
		checkBox.performClick();
		idle();
		assertEquals(before, savedAlarmActive());

		click(activity, "lampSettings");
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(LampSettingsActivity.class.getName(), started.getComponent().getClassName());
		// The lamp screen is opened with the softlight product as its inAppInfo.
		assertEquals("gentlewakeup.softlight", ((InAppInfo) started.getSerializableExtra("inAppInfo")).productId);
		click(activity, "buyPremium");
		assertEquals(PremiumPreferenceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void hubListsAnAddedAlarmWhenItsEditorGivesNoResult() {
		ShadowAlarmManager.setCanScheduleExactAlarms(true);
		AppSettingsActivity activity = Robolectric.buildActivity(AppSettingsActivity.class, intentFor(AppSettingsActivity.class, null)).setup().get();
		idle();
		PreferenceCategory alarms = (PreferenceCategory) activity.settingsFragment.findPreference("alarms");
		int rows = alarms.getPreferenceCount();
		// The last row of the alarms category holds the add button.
		alarms.getPreference(rows - 1).getView(null, activity.settingsFragment.getListView()).findViewById(R.id.actionButton).performClick();
		ShadowActivity.IntentForResult toChooser = shadowOf(activity).getNextStartedActivityForResult();
		AlarmChooseActivity chooser = Robolectric.buildActivity(AlarmChooseActivity.class, toChooser.intent).setup().get();
		Preference beach = chooser.settingsFragment.findPreference("wakeup_beach");
		beach.getOnPreferenceClickListener().onPreferenceClick(beach);
		shadowOf(activity).receiveResult(toChooser.intent, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
		// The editor opened after the chooser's answer is cancelled with no data, yet the new
		// alarm still adds a row.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals(rows + 1, alarms.getPreferenceCount());
	}

	@Test
	public void removeAdsOpensThePremiumScreenUnpaid() {
		GeneralSettingsActivity activity = Robolectric.buildActivity(GeneralSettingsActivity.class, intentFor(GeneralSettingsActivity.class, null)).setup().get();
		click(activity, "removeAds");
		org.robolectric.shadows.ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(PremiumPreferenceActivity.class.getName(), opened.intent.getComponent().getClassName());
		// The premium screen opened from general settings is started for a result with request
		// code 901.
		assertEquals(901, opened.requestCode);
	}

	@Test
	public void hubAcknowledgesAnOwnedSubscriptionAndLocksAnExpiredOne() {
		// An older subscription is flagged unlocked while only subscription_only is owned; opening
		// the hub unlocks the owned one, clears the other and shows the expired-purchase notice.
		prefs.edit().putBoolean("unlocked_gentlewakeup.subscription", true).commit();
		BillingClient.givePurchaseForTest(BillingClient.SkuType.SUBS, "gentlewakeup.subscription_only");
		Robolectric.buildActivity(AppSettingsActivity.class, intentFor(AppSettingsActivity.class, null)).setup();
		idle();
		assertTrue(prefs.getBoolean("unlocked_gentlewakeup.subscription_only", false));
		assertFalse(prefs.getBoolean("unlocked_gentlewakeup.subscription", true));
		String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(message, message.startsWith(context.getString(R.string.expired_purchase)));
	}

	@Test
	public void hubEndsItsBillingConnectionWhenItGoes() {
		ActivityController<AppSettingsActivity> hub = Robolectric.buildActivity(AppSettingsActivity.class, intentFor(AppSettingsActivity.class, null)).setup();
		BillingClient billing = ((AppSettingsActivity.SettingsFragment) hub.get().settingsFragment).billingClient;
		// b() is checked while the hub is live and again after pause, stop and destroy, run in
		// lifecycle order.
		assertTrue(billing.b());
		hub.pause().stop().destroy();
		assertFalse(billing.b());
	}

	@Test
	public void generalSettingIsSavedReturnedWithTheStateAndKept() {
		GeneralSettingsActivity activity = Robolectric.buildActivity(GeneralSettingsActivity.class, intentFor(GeneralSettingsActivity.class, null)).setup().get();
		// The value is read before the click, so the test passes from either starting value.
		boolean before = saved().show24hours;
		click(activity, "show24hours");
		assertEquals(!before, saved().show24hours);

		// Back finishes with RESULT_OK and the changed settings in the result intent.
		activity.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		AppState returned = new AppState();
		returned.restoreFromIntent(shadowOf(activity).getResultIntent(), context);
		assertEquals(!before, returned.appSettings.show24hours);

		activity = Robolectric.buildActivity(GeneralSettingsActivity.class, intentFor(GeneralSettingsActivity.class, null)).setup().get();
		// A new instance built from the preferences shows the switch in its new position.
		assertEquals(!before, ((SwitchPreference) activity.settingsFragment.findPreference("show24hours")).isChecked());
	}

	@Test
	public void alarmOffMethodsKeepAtLeastOne() {
		prefs.edit().putBoolean("unlocked_gentlewakeup.alarm", true).commit();
		GeneralSettingsActivity activity = Robolectric.buildActivity(GeneralSettingsActivity.class, intentFor(GeneralSettingsActivity.class, null)).setup().get();
		Preference.OnPreferenceChangeListener listener = activity.settingsFragment.findPreference("snoozeBy").getOnPreferenceChangeListener();
		// An empty set is rejected: the listener returns false and shows the select-one message.
		assertFalse(listener.onPreferenceChange(activity.settingsFragment.findPreference("snoozeBy"), new java.util.HashSet<String>()));
		assertEquals(context.getString(R.string.select_one_option), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// A set with one method is accepted and stored exactly as given.
		assertTrue(listener.onPreferenceChange(activity.settingsFragment.findPreference("snoozeBy"), new java.util.HashSet<>(java.util.Arrays.asList("volume_button"))));
		assertEquals(java.util.Collections.singleton("volume_button"), saved().snoozeBy);
	}

	@Test
	public void lampSliderKeepsTheValue() {
		AppSettings defaults = new AppSettings(context);
		prefs.edit().putBoolean("unlocked_gentlewakeup.softlight", true).commit();
		LampSettingsActivity activity = Robolectric.buildActivity(LampSettingsActivity.class, intentFor(LampSettingsActivity.class, defaults.softLightProduct)).setup().get();
		slide(activity, (SliderPreference) activity.settingsFragment.findPreference("lightAlpha"), 0.6f);
		// Moving the slider starts no other screen.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(0.6f, saved().lightAlpha, 0.001f);
		// 153 equals 0.6 × 255, the brightness stored along with the alpha.
		assertEquals(153, saved().lightBrightness);

		activity = Robolectric.buildActivity(LampSettingsActivity.class, intentFor(LampSettingsActivity.class, defaults.softLightProduct)).setup().get();
		// Reopened, the slider reads 0.6 back from preferences.
		assertEquals(0.6f, ((SliderPreference) activity.settingsFragment.findPreference("lightAlpha")).getValue(), 0.001f);
	}

	@Test
	public void premiumScreenOffersTheTrialAndRestoresAPurchase() {
		PremiumPreferenceActivity activity = Robolectric.buildActivity(PremiumPreferenceActivity.class, intentFor(PremiumPreferenceActivity.class, null)).setup().get();
		idle();
		PreferenceCategory offers = (PreferenceCategory) activity.settingsFragment.findPreference("allFeatures");
		// With nothing bought, the offers category holds two entries, the seven-day trial first.
		assertEquals(2, offers.getPreferenceCount());
		assertEquals(context.getString(R.string.seven_days_free), offers.getPreference(0).getTitle().toString());

		click(activity, "listPurchases");
		// With no unlock flag set, listing purchases reports that nothing is unlocked.
		assertEquals(context.getString(R.string.no_features_unlocked), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		BillingClient.givePurchaseForTest(BillingClient.SkuType.SUBS, "gentlewakeup.subscription_only");
		click(activity, "restorePurchases");
		assertEquals(context.getString(R.string.no_new_purchases), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Restoring reports no new purchases, yet afterwards weather access is granted through the
		// subscription.
		assertTrue(saved().hasAnyAccess("gentlewakeup.weather", prefs));
	}

	@Test
	public void playlistGetsAFreeSoundAndSendsAPremiumOneToThePremiumScreen() {
		AppSettings defaults = new AppSettings(context);
		Intent intent = intentFor(PlayListActivity.class, defaults.sleepTimerProduct);
		// The handler extra names playlist3 as the sound provider this screen edits.
		intent.putExtra("soundProviderHandler", new SoundRecord(SoundRecord.ProviderType.PLAYLIST, "playlist3", "", ""));
		PlayListActivity activity = Robolectric.buildActivity(PlayListActivity.class, intent).setup().get();
		// The playlist starts with three sounds, so an added one lands at index 3.
		assertEquals(3, new Playlist("playlist3", "", context).sounds.size());

		// Each add opens a category list and then a sound list; idle lets the choice take effect.
		click(activity, "add");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);   // nature wake-up
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);   // birds: free
		idle();
		click(activity, "add");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);   // robin: premium
		idle();
		// Choosing a premium sound opens the premium screen, and only Birds ends up in the
		// playlist.
		assertEquals(PremiumPreferenceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		activity.onBackPressed();
		// After Back, reloading playlist3 by name finds four sounds with Birds last.
		Playlist kept = new Playlist("playlist3", "", context);
		assertEquals(4, kept.sounds.size());
		assertEquals("Birds", kept.sounds.get(3).getDisplayName());
	}

	@Test
	public void backgroundIsChosenAfterConfirmingAndLockedOnesOnlyShowANotice() {
		BackgroundChooseActivity activity = Robolectric.buildActivity(BackgroundChooseActivity.class, intentFor(BackgroundChooseActivity.class, null)).setup().get();
		click(activity, "theme_river");
		// A locked theme only shows the locked notice and leaves the screen open.
		assertEquals(context.getString(R.string.theme_locked), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		click(activity, "theme_blue");
		// An available theme asks for confirmation; the positive button finishes the screen with
		// that theme in the returned state.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(activity.isFinishing());
		AppState returned = new AppState();
		returned.restoreFromIntent(shadowOf(activity).getResultIntent(), context);
		assertEquals("theme_blue", returned.appSettings.theme.name);
		// The chosen theme's preference has an icon afterwards.
		assertNotNull(activity.settingsFragment.findPreference("theme_blue").getIcon());
	}
}
