package app.main;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.ListPreference;
import android.provider.Settings;
import app.settings.AppSettings;
import app.settings.AppState;
import app.settings.BaseBillingFragment;
import app.settings.SettingsActivity;
import app.wakeup2.AlarmState;
import app.wakeup2.WakeupActivity;
import com.gallatra.countdowns.R;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmSettings;
import com.gallatra.gentlewakeup.alarm.AlarmManagement;
import com.google.firebase.analytics.FirebaseAnalytics;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import playlist.ExternalSound;
import playlist.InternalSound;
import playlist.Playlist;
import playlist.SoundProvider;
import playlist.SoundRecord;
import widget.NextAlarmDarkWidget;
import widget.NextAlarmWidget;
import android.app.Activity;
import android.preference.Preference;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.gallatra.gentlewakeup.SettingsStuff.PremiumPreferenceActivity;
import java.util.List;
import logging.Logger2;
import android.content.DialogInterface;
import android.graphics.Color;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

/**
 * The app's static helpers, grouped by area.
 */
public class AppHelper {

	// ---- build switches: this is the full build ----

	public static boolean isProBuild() {
		return false;
	}

	public static boolean isPremiumBuild() {
		return false;
	}

	public static boolean isPremiumBuildCheck() {
		return false;
	}

	public static boolean isRestricted() {
		return false;
	}

	/** Whether caught exceptions are reported. */
	public static boolean isMigrationDue() {
		return true;
	}

	// ---- preferences, logging, system ----

	public static SharedPreferences getAppPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static SharedPreferences getPreferences(Context context) {
		return getAppPreferences(context);
	}

	public static void reportCrash(Context context, Exception e, String msg, boolean nonFatal) {
		Log.e("AppHelper", msg, e);
		Logger2.ErrorLog.logException(e);
	}

	public static int withMutableFlag(int flags) {
		return Build.VERSION.SDK_INT >= 31 ? flags | PendingIntent.FLAG_MUTABLE : flags;
	}

	// ---- dialogs and links ----

	public static void showInfoDialog(String msg, Context context) {
		new AlertDialog.Builder(context).setMessage(msg).setPositiveButton(android.R.string.ok, null).show();
	}

	public static void openUrl(Context context, String url) {
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} catch (ActivityNotFoundException e) {
			Logger2.ErrorLog.log("AppHelper", "no activity for " + url);
		}
	}

	// ---- preference screens ----

	/** Shows the view, or takes it out of the layout (GONE). */
	public static void setVisible(View view, boolean visible) {
		view.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/** Shows the view, or hides it keeping its place (INVISIBLE). */
	public static void setInvisibleIfFalse(View view, boolean visible) {
		view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	/** The view {@code levels} parents above {@code view}. */
	public static View getAncestor(View view, int levels) {
		View ancestor = view;
		for (int i = 0; i < levels; i++) {
			ancestor = (View) ancestor.getParent();
		}
		return ancestor;
	}

	/** Removes the preference from whichever group of the fragment's screen holds it; null is ignored. */
	public static void removePreferenceFromTree(PreferenceFragment fragment, Preference preference) {
		if (preference == null) return;
		removeFromGroup(fragment.getPreferenceScreen(), preference);
	}

	private static boolean removeFromGroup(PreferenceGroup group, Preference preference) {
		if (group.removePreference(preference)) return true;
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference child = group.getPreference(i);
			if (child instanceof PreferenceGroup && removeFromGroup((PreferenceGroup) child, preference)) return true;
		}
		return false;
	}

	/** The entry shown for {@code value}, or "" when no entry has that value. */
	public static String lookupEntryByValue(String value, CharSequence[] entries, CharSequence[] values) {
		for (int i = 0; i < values.length; i++) {
			if (values[i].toString().equals(value)) return entries[i].toString();
		}
		return "";
	}

	/** The list's entry for {@code value}, or "" when it has none. */
	public static String findStringEntryTitle(String value, ListPreference list) {
		return lookupEntryByValue(value, list.getEntries(), list.getEntryValues());
	}

	/** The list's entry for the number {@code value}, or "" when it has none. */
	public static String findIntEntryTitle(int value, ListPreference list) {
		return findStringEntryTitle(String.valueOf(value), list);
	}

	/** The entries of the selected values, in list order, joined with ", ". */
	public static String summarizeSelection(Set<String> selected, MultiSelectListPreference list) {
		String summary = "";
		CharSequence[] values = list.getEntryValues();
		for (int i = 0; i < values.length; i++) {
			if (selected.contains(values[i].toString())) summary = joinWithComma(summary, list.getEntries()[i].toString());
		}
		return summary;
	}

	/** Takes the entry with {@code value} out of the multi-select list. */
	public static void removeEntryByValue(MultiSelectListPreference list, String value) {
		ArrayList<CharSequence> entries = new ArrayList<>(Arrays.asList(list.getEntries()));
		ArrayList<CharSequence> values = new ArrayList<>(Arrays.asList(list.getEntryValues()));
		int index = values.indexOf(value);
		if (index < 0) return;
		entries.remove(index);
		values.remove(index);
		list.setEntries(entries.toArray(new CharSequence[0]));
		list.setEntryValues(values.toArray(new CharSequence[0]));
	}

	/** Takes the entry with {@code value} out of the list. */
	public static void removeEntryByValue(ListPreference list, String value) {
		int index = list.findIndexOfValue(value);
		if (index < 0) return;
		ArrayList<CharSequence> entries = new ArrayList<>(Arrays.asList(list.getEntries()));
		ArrayList<CharSequence> values = new ArrayList<>(Arrays.asList(list.getEntryValues()));
		entries.remove(index);
		values.remove(index);
		list.setEntries(entries.toArray(new CharSequence[0]));
		list.setEntryValues(values.toArray(new CharSequence[0]));
	}

	/**
	 * Number dialog: {@code signed} allows a minus sign, {@code decimal} a decimal point. OK hands the number to the
	 * callback; an entry that is no number is dropped.
	 */
	public static void showNumberInputDialog(Context context, String title, String initial, boolean signed, boolean decimal, final FloatCallback callback) {
		final EditText input = new EditText(context);
		int type = InputType.TYPE_CLASS_NUMBER;
		if (signed) type |= InputType.TYPE_NUMBER_FLAG_SIGNED;
		if (decimal) type |= InputType.TYPE_NUMBER_FLAG_DECIMAL;
		input.setInputType(type);
		input.setText(initial);
		input.setSelectAllOnFocus(true);
		new AlertDialog.Builder(context).setTitle(title).setView(input)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							callback.onNumberEntered(Float.parseFloat(input.getText().toString().trim()));
						} catch (NumberFormatException e) {
							Logger2.ErrorLog.log("AppHelper", "not a number: " + input.getText());
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	/** A small text popup below {@code anchor}, shifted by {@code xOffset}; it closes on a tap outside. */
	public static void showPopup(Context context, View anchor, String text, int gravity, int xOffset) {
		TextView textView = new TextView(context);
		textView.setText(text);
		int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
		textView.setPadding(pad, pad, pad, pad);
		textView.setTextColor(Color.WHITE);
		textView.setBackgroundColor(Color.DKGRAY);
		PopupWindow popup = new PopupWindow(textView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popup.setOutsideTouchable(true);
		popup.showAsDropDown(anchor, xOffset, 0, gravity);
	}

	// ---- weather ----

	/** "Now" as a calendar in the default time zone. */
	public static java.util.Calendar getCalendarInstance(Context context) {
		return java.util.Calendar.getInstance();
	}

	// ---- countdowns ----

	/** The layout of a countdown style (a style value names its layout); unknown styles get the default style. */
	public static int getLayoutId(Context context, String style) {
		int id = context.getResources().getIdentifier(style, "layout", context.getPackageName());
		return id != 0 ? id : com.gallatra.countdowns.R.layout.countdown_beach_2_1;
	}

	// ---- workouts ----

	/** "a" + "b" gives "a, b"; an empty start gives just the item. */
	public static String joinWithComma(String acc, String item) {
		return acc.isEmpty() ? item : acc + ", " + item;
	}

	// ---- first run ----

	/** Stores the version code of the first run once. */
	public static void storeInitialVersion(Context context) {
		SharedPreferences prefs = getAppPreferences(context);
		if (hasInitialVersion(prefs)) return;
		try {
			int version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			prefs.edit().putInt("initialVersion", version).apply();
		} catch (Exception e) {
			Logger2.ErrorLog.logException(e);
		}
	}

	public static boolean hasInitialVersion(SharedPreferences prefs) {
		return prefs.contains("initialVersion");
	}

	public static int getInitialVersion(SharedPreferences prefs) {
		return prefs.getInt("initialVersion", 0);
	}

	// ---- alarms ----

	/**
	 * Fills state with the next active alarm. An alarm whose wake-up window still runs counts,
	 * unless it was started already (its trigger time is stored as "alarmStartedTime").
	 */
	public static void setupAlarms(Context context, AlarmManagement am, AlarmState state, AppSettings settings) {
		long now = System.currentTimeMillis();
		state.alarm = null;
		state.alarmActive = false;
		state.alarmIndex = am.findNextAlarm(now, true, -1, 0);
		if (state.alarmIndex < 0) return;
		AlarmSettings alarm = am.alarmSettings.get(state.alarmIndex);
		long trigger = alarm.getTriggerTime(Math.max(now - TimeUnit.MINUTES.toMillis(alarm.maxWakeUpMinutes), settings.skipTimeStamp), settings.shiftMinutes);
		if (trigger <= getAppPreferences(context).getLong("alarmStartedTime", 0)) {
			state.alarmIndex = am.findNextAlarm(now, false, -1, 0);
			alarm = am.alarmSettings.get(state.alarmIndex);
			trigger = alarm.getTriggerTime(Math.max(now, settings.skipTimeStamp), settings.shiftMinutes);
		}
		state.alarm = alarm;
		state.alarmActive = true;
		state.triggerTime = trigger;
		state.startMinutes = alarm.getMinStartOffset();
		state.alarmTime = trigger - TimeUnit.MINUTES.toMillis(state.startMinutes);
	}

	public static boolean isAlarmActive(AlarmState state) {
		return state.alarmActive && state.alarm != null;
	}

	/** The alarm's first channel has started. */
	public static boolean isAlarmPassed(long now, AlarmState state) {
		return state.triggerTime <= now;
	}

	/** True once the alarm's wake-up window is over, so it is not started any more. */
	public static boolean isWakeupPending(long now, AlarmState state) {
		return now >= state.triggerTime + TimeUnit.MINUTES.toMillis(state.alarm.maxWakeUpMinutes);
	}

	public static String formatAlarmTime(Context context, long time, AppSettings settings) {
		return new SimpleDateFormat("EEE " + settings.getTimeFormat(), Locale.getDefault()).format(new Date(time));
	}

	public static String formatStartMinutes(Context context, int minutes) {
		return (minutes > 0 ? "+" : "") + minutes + " min";
	}

	public static Intent buildStartAppIntent(Context context) {
		return new Intent(context, WakeupActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	/** Keeps the device awake, marks the next alarm as started and opens the wake-up screen. */
	public static void acquireWakeLockAndStart(Context context, BroadcastReceiver receiver) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "gentlewakeup:alarm").acquire(60 * 1000L);
		SharedPreferences prefs = getAppPreferences(context);
		AppSettings settings = new AppSettings(context);
		settings.load(prefs);
		AlarmManagement am = new AlarmManagement();
		am.resetDefaultAlarm(context);
		am.loadAlarms(prefs, context);
		AlarmState state = new AlarmState();
		setupAlarms(context, am, state, settings);
		if (!isAlarmActive(state)) return;
		prefs.edit().putLong("alarmStartedTime", state.triggerTime).apply();
		Intent intent = new Intent(context, WakeupActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("alarmState", state);
		context.startActivity(intent);
	}

	/** Cancels the scheduled alarm, schedules the next active one and refreshes the widgets. */
	public static void rescheduleAlarms(Context context, boolean cancelFirst, boolean showIndicator, AlarmManagement am, AppSettings settings, AlarmState state, boolean timeChanged) {
		if (cancelFirst) am.cancelAlarm(context);
		setupAlarms(context, am, state, settings);
		if (isAlarmActive(state))
			am.scheduleNextAlarm(context, System.currentTimeMillis(), state.alarm, showIndicator && settings.osNotification, settings, state);
		else
			((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(ALARM_NOTIFICATION_ID);
		refreshWidgets(context);
	}

	static final int ALARM_NOTIFICATION_ID = 1;

	/** Shows the upcoming alarm in a notification that opens the app. */
	public static void scheduleWakeupFollowUp(Context context, AppSettings settings, AlarmState state) {
		if (!settings.osNotification || !isAlarmActive(state)) return;
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder = newNotificationBuilder(context, nm)
				.setSmallIcon(R.drawable.alarm)
				.setContentTitle(context.getString(R.string.next_alarm, formatAlarmTime(context, state.alarmTime, settings)))
				.setContentText(formatStartMinutes(context, state.startMinutes))
				.setOngoing(settings.osNotificationSticky)
				.setContentIntent(PendingIntent.getActivity(context, 0, buildStartAppIntent(context), withMutableFlag(PendingIntent.FLAG_UPDATE_CURRENT)));
		nm.notify(ALARM_NOTIFICATION_ID, builder.build());
	}

	static Notification.Builder newNotificationBuilder(Context context, NotificationManager nm) {
		if (Build.VERSION.SDK_INT < 26) return new Notification.Builder(context);
		nm.createNotificationChannel(new NotificationChannel("alarm", context.getString(R.string.alarms), NotificationManager.IMPORTANCE_LOW));
		return new Notification.Builder(context, "alarm");
	}

	/** Asks for "display over other apps", which starting the wake-up screen from the background needs. */
	public static void notifyOverlayPermission(Context context) {
		if (Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(context)) return;
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		nm.notify(ALARM_NOTIFICATION_ID + 1, newNotificationBuilder(context, nm)
				.setSmallIcon(R.drawable.alarm)
				.setContentTitle(context.getString(R.string.overlay_permission))
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(context, 1, intent, withMutableFlag(PendingIntent.FLAG_UPDATE_CURRENT)))
				.build());
	}

	public static void refreshWidgets(Context context) {
		for (Class<?> cls : new Class<?>[]{NextAlarmWidget.class, NextAlarmDarkWidget.class}) {
			int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, cls));
			context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, context, cls).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
		}
	}

	// ---- sounds ----

	/** The raw resource id of a built-in sound, 0 if there is none. */
	public static int getRawResourceId(Context context, String soundName) {
		return context.getResources().getIdentifier(soundName, "raw", context.getPackageName());
	}

	/** The sound for a value chosen in a sound list: a playlist, an own sound, or a built-in sound. */
	public static SoundProvider resolveSound(Context context, SoundRecord record, String value, ListPreference list) {
		String title = lookupEntryByValue(value, list.getEntries(), list.getEntryValues());
		if (value.startsWith("playlist")) return new Playlist(value, title, context);
		if (value.equals("select") || value.equals("selectByString")) return new ExternalSound("", title, value);
		return new InternalSound(value, title);
	}

	/** Takes the chosen sound into the record (keeping its category) and refreshes the list. */
	public static void saveSoundSelection(Context context, SoundRecord record, SoundProvider provider, SettingsActivity activity, ListPreference list, BaseBillingFragment fragment, AppState state, boolean useCategory, String category) {
		String keep = record.category;
		record.assignFrom(provider);
		record.category = keep;
		applySoundChange(context, record, list, activity, state, useCategory, category);
	}

	/**
	 * Fills the list with the sounds of the record's category and selects the record's sound.
	 * With useCategory, a record without a category shows the given one.
	 */
	public static void applySoundChange(Context context, SoundRecord record, ListPreference list, SettingsActivity activity, AppState state, boolean useCategory, String category) {
		String cat = useCategory && (record.category == null || record.category.equals("soundAll")) ? category : record.category;
		ArrayList<CharSequence> entries = new ArrayList<>();
		ArrayList<CharSequence> values = new ArrayList<>();
		addSoundsFromCategory(context, activity, false, cat, entries, values);
		list.setEntries(entries.toArray(new CharSequence[0]));
		list.setEntryValues(values.toArray(new CharSequence[0]));
		if (values.contains(record.soundName)) list.setValue(record.soundName);
		list.setSummary(record.displayName);
	}

	static final String[] BUILT_IN_SOUND_CATEGORIES = {"soundNaturalWakeup", "soundInstrumentalWakeup", "soundNaturalSleep", "soundHomeSleep", "soundTravelingSleep"};

	/** Adds the sounds of a category (arrays "<category>Entries"/"<category>Values"); "soundAll" adds every built-in category. */
	public static void addSoundsFromCategory(Context context, Activity activity, boolean unused, String category, ArrayList<CharSequence> entries, ArrayList<CharSequence> values) {
		String[] categories = category == null || category.equals("soundAll") ? BUILT_IN_SOUND_CATEGORIES : new String[]{category};
		for (String c : categories) {
			int entriesId = context.getResources().getIdentifier(c + "Entries", "array", context.getPackageName());
			int valuesId = context.getResources().getIdentifier(c + "Values", "array", context.getPackageName());
			if (entriesId == 0 || valuesId == 0) continue;
			entries.addAll(Arrays.asList(context.getResources().getStringArray(entriesId)));
			values.addAll(Arrays.asList(context.getResources().getStringArray(valuesId)));
		}
	}

	// the built-in sounds that need no purchase
	static final List<String> FREE_SOUNDS = Arrays.asList("birds", "melody", "owl", "waves", "whitenoise", "select", "selectByString");

	public static boolean isSoundPremium(String value, boolean unused) {
		return !FREE_SOUNDS.contains(value);
	}

	/** Copies a sound list as strings; without access, premium sounds are marked. */
	public static void fillSoundList(AppState state, CharSequence[] entries, CharSequence[] values, ArrayList<CharSequence> outEntries, ArrayList<CharSequence> outValues, boolean unused, Context context) {
		boolean access = hasProductAccess(context, state);
		for (int i = 0; i < values.length; i++) {
			String label = entries[i].toString();
			if (!access && isSoundPremium(values[i].toString(), false)) label += " (" + context.getString(R.string.premium) + ")";
			outEntries.add(label);
			outValues.add(values[i].toString());
		}
	}

	public static ListEntries buildSoundEntries(String[] values, String[] entries) {
		return new ListEntries(entries, values);
	}

	public static String describePlaylist(Context context, SoundProvider provider) {
		return provider.getDisplayName();
	}

	/** Access to the product the screen was opened for; a screen without a product is free. */
	static boolean hasProductAccess(Context context, AppState state) {
		return state.inAppInfo == null || state.appSettings.hasDiscountAccess(state.inAppInfo.productId, getAppPreferences(context));
	}

	/**
	 * The premium gate of a preference: without access to the screen's product a change or click
	 * opens the premium screen (request code req) instead, checked at that moment.
	 */
	public static void showSoundPicker(Preference pref, final BaseBillingFragment fragment, final Context context, SettingsActivity activity, final AppState state, final int req, final Preference.OnPreferenceChangeListener change, final Preference.OnPreferenceClickListener click) {
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if (!hasProductAccess(context, state)) {
					fragment.startActivityForClass(req, PremiumPreferenceActivity.class);
					return false;
				}
				return change == null || change.onPreferenceChange(preference, newValue);
			}
		});
		if (click != null) pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				if (!hasProductAccess(context, state)) {
					fragment.startActivityForClass(req, PremiumPreferenceActivity.class);
					return true;
				}
				return click.onPreferenceClick(preference);
			}
		});
	}

	// ---- settings and purchases ----

	public static void saveAppSettings(Context context, AppSettings settings) {
		SharedPreferences.Editor editor = getAppPreferences(context).edit();
		settings.save(editor);
		editor.apply();
	}

	/** After a purchase was recorded: keep the settings and show the unlocked state everywhere. */
	public static void finalizePurchase(Context context, AppSettings settings) {
		saveAppSettings(context, settings);
		refreshWidgets(context);
	}

	public static void logAnalyticsEvent(Context context, String event, String param, FirebaseAnalytics analytics) {
		Bundle bundle = new Bundle();
		bundle.putString("item", param);
		analytics.logEvent(event, bundle);
	}

	/** A product id as an analytics-safe key: letters, digits and '_' only. */
	public static String encodeFirebaseKey(String id) {
		return id.replaceAll("[^A-Za-z0-9_]", "_");
	}

	// ---- billing ----

	public static SkuDetails findSkuDetails(String productId, List<SkuDetails> skuDetails) {
		if (skuDetails != null) for (SkuDetails details : skuDetails) if (details.getSku().equals(productId)) return details;
		return null;
	}

	public static boolean isSubscription(SkuDetails details) {
		return BillingClient.SkuType.SUBS.equals(details.getType());
	}

	public static double getPriceAmount(SkuDetails details) {
		return details.getPriceAmountMicros() / 1000000.0;
	}

	static List<String> withDiscountIds(AppSettings settings, List<InAppInfo> products) {
		List<String> ids = new ArrayList<>();
		for (InAppInfo product : products) {
			ids.add(product.productId);
			ids.add(settings.toDiscountKey(product.productId));
		}
		return ids;
	}

	public static void querySubscriptions(BillingClient client, AppSettings settings, SkuDetailsResponseListener listener) {
		client.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(withDiscountIds(settings, settings.subscriptionProducts)).setType(BillingClient.SkuType.SUBS).build(), listener);
	}

	/** Details of every in-app product and bundle. */
	public static void queryNightDayProducts(BillingClient client, AppSettings settings, SkuDetailsResponseListener listener) {
		List<String> ids = withDiscountIds(settings, settings.allProducts);
		for (ProductBundle bundle : settings.allBundles) ids.add(bundle.bundleId);
		client.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(ids).setType(BillingClient.SkuType.INAPP).build(), listener);
	}

	public static void launchPurchaseFlow(BillingClient client, Activity activity, String productId, List skuDetails) {
		SkuDetails details = findSkuDetails(productId, skuDetails);
		if (details == null) {
			Logger2.ErrorLog.log("InApp", "no details for " + productId);
			return;
		}
		client.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(details).build());
	}

	/** Marks every owned purchase as unlocked. Returns true when the store could not be asked. */
	public static boolean restorePurchases(BillingClient client, AppSettings settings, Context context) {
		SharedPreferences.Editor editor = getAppPreferences(context).edit();
		for (String type : new String[]{BillingClient.SkuType.SUBS, BillingClient.SkuType.INAPP}) {
			Purchase.PurchasesResult result = client.queryPurchases(type);
			if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) return true;
			for (Purchase purchase : result.getPurchasesList())
				if (purchase.b() == Purchase.PurchaseState.PURCHASED) settings.setUnlocked(purchase.e(), editor, true);
		}
		editor.apply();
		return false;
	}

	/** The one free trial: unlocks the product for three days, once. */
	public static void unlockWithCallback(String productId, Context context, AppSettings settings, UnlockCallback callback) {
		if (settings.testExtensionTaken) return;
		SharedPreferences.Editor editor = getAppPreferences(context).edit();
		settings.setTestEndDate(productId, editor, System.currentTimeMillis() + TimeUnit.DAYS.toMillis(3));
		settings.testExtensionTaken = true;
		settings.save(editor);
		editor.apply();
		callback.onUnlocked();
	}
}
