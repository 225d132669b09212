/*
 * Static helpers called by the settings screens, the wake-up show, the workout pages, the
 * countdown widgets and the alarm receivers; none of them holds instance state. Persistent state
 * lives in the default SharedPreferences, where keys such as initialVersion, alarmStartedTime and
 * alarmScheduledTime are shared across calls. On the alarm path, setupAlarms picks the next
 * trigger, then rescheduleAlarms or acquireWakeLockAndStart acts on it, and saveAlarmList ties
 * every list edit to a reschedule. Premium gating goes through showSoundPicker and
 * hasProductAccess, checked at the moment a preference is used, and the billing helpers record
 * store purchases as unlocks in the same preferences.
 */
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
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import app.wakeup.ShowSettings;
import countdown.CountdownConfig;
import countdown.CountdownData;
import countdown.CountdownItem;
import countdown.ElapsedTime;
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
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import h2.ThemeConfig;
import android.content.DialogInterface;
import android.graphics.Color;
import android.preference.MultiSelectListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import java.util.Set;

/**
 * The app's static helpers, grouped by area.
 */
public class AppHelper {

	// ---- build switches: this is the full build ----

	public static boolean isProBuild() {
		// The build switches are constants in this build, so every branch that tests them for true
		// is never taken here.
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
	public static boolean isCrashReportingEnabled() {
		return true;
	}

	// ---- preferences, logging, system ----

	public static SharedPreferences getAppPreferences(Context context) {
		// The one preference file every helper here uses, so a key written by one helper is seen
		// by all the others.
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static void reportCrash(Context context, Exception e, String msg, boolean nonFatal) {
		// Writes to logcat and to Logger2's error log; context and nonFatal play no part in what
		// is recorded.
		Log.e("AppHelper", msg, e);
		Logger2.ErrorLog.logException(e);
	}

	public static int withMutableFlag(int flags) {
		// From Android 12 (API 31) on, a PendingIntent must state its mutability, so FLAG_MUTABLE
		// is added there. For example, FLAG_UPDATE_CURRENT stays as it is below API 31 and gains
		// FLAG_MUTABLE from it on.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? flags | PendingIntent.FLAG_MUTABLE : flags;
	}

	// ---- dialogs and links ----

	public static void showInfoDialog(String msg, Context context) {
		new AlertDialog.Builder(context).setMessage(msg).setPositiveButton(android.R.string.ok, null).show();
	}

	public static void openUrl(Context context, String url) {
		try {
			// FLAG_ACTIVITY_NEW_TASK lets this start from a non-activity context such as a
			// receiver. When no app handles the link, only a log line is written.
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
			// Each step casts the parent to View, so levels must not climb past the window's
			// topmost view, whose parent is not a View; that would throw ClassCastException.
			// levels 0 returns the view itself.
			ancestor = (View) ancestor.getParent();
		}
		return ancestor;
	}

	/** Removes the preference from whichever group of the fragment's screen holds it; null is ignored. */
	public static void removePreferenceFromTree(PreferenceFragment fragment, Preference preference) {
		if (preference == null) return;
		// The search starts at the screen root because a preference nested in a category is not a
		// direct child of the screen.
		removeFromGroup(fragment.getPreferenceScreen(), preference);
	}

	private static boolean removeFromGroup(PreferenceGroup group, Preference preference) {
		// Tries the group's direct children first, then recurses depth-first into child groups. It
		// stops at the first group that removed the preference; false means it was found nowhere.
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
			// entries and values are parallel arrays, and the first matching value wins. entries
			// must be at least as long as values.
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
		// For example, 15 looks up the entry whose value string is "15".
		return findStringEntryTitle(String.valueOf(value), list);
	}

	/** The entries of the selected values, in list order, joined with ", ". */
	public static String summarizeSelection(Set<String> selected, MultiSelectListPreference list) {
		String summary = "";
		CharSequence[] values = list.getEntryValues();
		for (int i = 0; i < values.length; i++) {
			// Walks the list's values rather than the set, so the summary follows list order
			// whatever order the set has. Selected values the list does not contain are left out.
			if (selected.contains(values[i].toString())) summary = AlarmUtils.appendItem(summary, list.getEntries()[i].toString());
		}
		return summary;
	}

	/** Takes the entry with {@code value} out of the multi-select list. */
	public static void removeEntryByValue(MultiSelectListPreference list, String value) {
		ArrayList<CharSequence> entries = new ArrayList<>(Arrays.asList(list.getEntries()));
		ArrayList<CharSequence> values = new ArrayList<>(Arrays.asList(list.getEntryValues()));
		// indexOf compares with equals. An absent value leaves the list unchanged. Otherwise the
		// entry and the value are removed at the same index, so the two arrays stay parallel.
		int index = values.indexOf(value);
		if (index < 0) return;
		entries.remove(index);
		values.remove(index);
		list.setEntries(entries.toArray(new CharSequence[0]));
		list.setEntryValues(values.toArray(new CharSequence[0]));
	}

	/** Takes the entry with {@code value} out of the list. */
	public static void removeEntryByValue(ListPreference list, String value) {
		// findIndexOfValue gives -1 for an unknown value, and the list is then left alone.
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
		// TYPE_CLASS_NUMBER alone allows only digits; the flags add a sign and a decimal point.
		// For example, signed plus decimal allows "-2.5".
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
							// After trimming, an empty or unparsable entry throws
							// NumberFormatException, which is logged, and the callback is not
							// called.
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
		// 8 dp converted to pixels and truncated; for example, density 2.75 gives 22 px on each
		// side.
		int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
		textView.setPadding(pad, pad, pad, pad);
		textView.setTextColor(Color.WHITE);
		textView.setBackgroundColor(Color.DKGRAY);
		// The popup is created focusable, and setOutsideTouchable lets a touch outside it dismiss
		// it.
		PopupWindow popup = new PopupWindow(textView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popup.setOutsideTouchable(true);
		popup.showAsDropDown(anchor, xOffset, 0, gravity);
	}

	// ---- settings screens ----

	/**
	 * The premium gate (showSoundPicker) for a given product instead of the screen's own: without access to that
	 * product a change opens the premium screen instead.
	 */
	public static void showSoundPicker(Preference pref, BaseBillingFragment fragment, Context context, SettingsActivity activity, AppState state, InAppInfo product, int req, Preference.OnPreferenceChangeListener change, Preference.OnPreferenceClickListener click) {
		// A throw-away AppState that shares the settings but names the given product. The gate
		// then checks that product, while the caller's state keeps its own.
		AppState productState = new AppState();
		productState.appSettings = state.appSettings;
		productState.inAppInfo = product;
		showSoundPicker(pref, fragment, context, activity, productState, req, change, click);
	}

	/** Analytics event for a tap on a locked or premium entry. */
	public static void logLockedPreference(Context context, Preference preference) {
		// A preference without a key becomes the text "null" through String.valueOf, which
		// encodeFirebaseKey leaves as it is.
		logAnalyticsEvent(context, "my_locked_preference", encodeFirebaseKey(String.valueOf(preference.getKey())), FirebaseAnalytics.getInstance(context));
	}

	/** Whether the "vote" entry is offered. */
	public static boolean surveyEligible = false;

	/** The version name, and with {@code withStatus} "Premium" when a subscription is unlocked. */
	public static String appVersionLabel(Context context, boolean withStatus, AppSettings settings) {
		String label;
		try {
			// If the package info cannot be found, the version part is empty and the label holds
			// only the status text, if any.
			label = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			label = "";
		}
		// Either of the two subscription products counts as premium.
		if (withStatus && (settings.isUnlocked(settings.subscriptionProduct.productId, getAppPreferences(context))
				|| settings.isUnlocked(settings.subscriptionOnlyProduct.productId, getAppPreferences(context)))) {
			label += " " + context.getString(R.string.premium);
		}
		return label;
	}

	/** Summary of the "get the full app" entry. */
	public static String getFullAppSummary(Context context) {
		return context.getString(R.string.settings_get_full_app_summary);
	}

	private static String storeLink(Context context) {
		// Built from the running package name, so every build links to its own store page.
		return "https://play.google.com/store/apps/details?id=" + context.getPackageName();
	}

	public static void openPlayStoreListing(Context context) {
		openUrl(context, storeLink(context));
	}

	public static void openPlayStoreApp(Context context) {
		// A market: link opens the store app directly; without an app that handles it, openUrl
		// only logs.
		openUrl(context, "market://details?id=" + context.getPackageName());
	}

	public static void rateApp(Context context) {
		openUrl(context, "market://details?id=" + context.getPackageName() + "&showAllReviews=true");
	}

	public static void openMoreApps(Context context) {
		openUrl(context, "https://play.google.com/store/apps/developer?id=example.developer");
	}

	public static void openVideoDemo(Context context) {
		openUrl(context, "https://video.example/gentle-wakeup-demo");
	}

	public static void openAmazonSkillsStore(Context context) {
		openUrl(context, "https://skills-store.example/gentle-wakeup-weather");
	}

	/** Share sheet with a short recommendation and the store link. */
	public static void recommendApp(Context context) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		// The recommendation and the web store link share one text extra, so apps that read only
		// the text still get the link.
		intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.recommend_text) + " " + storeLink(context));
		context.startActivity(Intent.createChooser(intent, context.getString(R.string.settings_share)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/** E-mail to support, with the settings and the alarms for diagnosis. */
	public static void sendFeedbackEmail(Context context, AlarmManagement alarms, AppSettings settings) {
		// The diagnostics start after two blank lines and a separator, leaving room above for the
		// user's message. The version label, the Android release, the settings' toString and each
		// alarm's toString follow.
		String body = "\n\n---\n" + appVersionLabel(context, true, settings) + " / Android " + Build.VERSION.RELEASE + "\n" + settings.toString();
		for (AlarmSettings alarm : alarms.alarmSettings) body += "\n" + alarm.toString();
		// ACTION_SENDTO with a bare mailto: URI matches only e-mail apps; recipient, subject and
		// body travel as extras.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@example.com"});
		intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.feedback) + " " + context.getString(R.string.app_name));
		intent.putExtra(Intent.EXTRA_TEXT, body);
		try {
			context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} catch (ActivityNotFoundException e) {
			Logger2.ErrorLog.log("AppHelper", "no e-mail app");
		}
	}

	/** The translation entry is offered where the device language is not English; elsewhere it is removed. */
	public static void setupTranslationPreference(PreferenceFragment fragment, final Context context, String key, PreferenceGroup parent) {
		Preference preference = fragment.findPreference(key);
		// Only the language code is compared, so every English variant, en_GB for example, counts
		// as English. The preference must be a direct child of parent for the removal to work.
		if (Locale.getDefault().getLanguage().equals(Locale.ENGLISH.getLanguage())) {
			parent.removePreference(preference);
		} else {
			preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference p) {
					openUrl(context, "https://translate.example/gentle-wakeup");
					return true;
				}
			});
		}
	}

	/** The subscriptions the store says are owned (never null). */
	public static List<Purchase> querySubscriptions(BillingClient billingClient) {
		return ownedPurchases(billingClient, BillingClient.SkuType.SUBS);
	}

	/** The one-time products the store says are owned (never null). */
	public static List<Purchase> queryInAppPurchases(BillingClient billingClient) {
		return ownedPurchases(billingClient, BillingClient.SkuType.INAPP);
	}

	private static List<Purchase> ownedPurchases(BillingClient billingClient, String skuType) {
		// queryPurchases answers synchronously. A null list becomes an empty one, so callers can
		// loop without a null check.
		List<Purchase> purchases = billingClient.queryPurchases(skuType).getPurchasesList();
		return purchases != null ? purchases : new ArrayList<Purchase>();
	}

	/** The product ids of the purchases. */
	public static List<String> purchaseNames(List<Purchase> purchases) {
		ArrayList<String> names = new ArrayList<>();
		for (Purchase purchase : purchases) names.add(purchase.e());
		return names;
	}

	/**
	 * Subscriptions unlocked here that the store no longer lists as owned are locked again; returns their titles
	 * ("" when none). Ownership alone decides, so the product details are not needed.
	 */
	public static String findExpiredPurchases(AppState state, SharedPreferences preferences, ArrayList<InAppInfo> subscriptionProducts, List<String> ownedSubscriptions, List<SkuDetails> skuDetails) {
		String expired = "";
		// One editor collects every re-lock and is applied once after the loop, even when nothing
		// expired.
		SharedPreferences.Editor editor = preferences.edit();
		for (InAppInfo product : subscriptionProducts) {
			// Only products that are unlocked here and missing from the owned list are touched. A
			// product the store still lists keeps its unlock, and one that was never unlocked is
			// ignored.
			if (state.appSettings.isUnlocked(product.productId, preferences) && !state.appSettings.listContainsProduct(ownedSubscriptions, product.productId)) {
				state.appSettings.setUnlocked(product.productId, editor, false);
				// For example, expired products with titles A and then B give "A, B".
				expired = AlarmUtils.appendItem(expired, product.title);
			}
		}
		editor.apply();
		return expired;
	}

	/** Every subscription the store lists as owned is unlocked here (bought on another install, say). */
	public static void checkSubscriptionState(BillingClient billingClient, AppSettings settings, Context context) {
		SharedPreferences.Editor editor = getAppPreferences(context).edit();
		for (Purchase purchase : querySubscriptions(billingClient)) {
			// Only purchases whose b() equals PurchaseState.PURCHASED are unlocked. Nothing is
			// locked here, so a lapsed subscription stays unlocked until findExpiredPurchases
			// runs.
			if (purchase.b() == Purchase.PurchaseState.PURCHASED) settings.setUnlocked(purchase.e(), editor, true);
		}
		editor.apply();
	}

	/** A preference whose lock the caller decides: unlocked it gets the listeners, locked the premium gate (showSoundPicker). */
	public static void setupLockablePreference(Preference preference, boolean locked, Context context, SettingsActivity activity, AppState state, int requestCode, Preference.OnPreferenceChangeListener changeListener, Preference.OnPreferenceClickListener clickListener) {
		// Unlocked, the caller's listeners are attached directly, and a null one leaves any
		// listener already there. Locked, the gate wraps them and rechecks access each time it
		// fires, so a later purchase takes effect without setting the preference up again.
		if (!locked) {
			if (changeListener != null) preference.setOnPreferenceChangeListener(changeListener);
			if (clickListener != null) preference.setOnPreferenceClickListener(clickListener);
		} else {
			showSoundPicker(preference, activity.settingsFragment, context, activity, state, requestCode, changeListener, clickListener);
		}
	}

	/** Sunrise and blue backgrounds are free; the others need a premium subscription. */
	public static boolean isLocked(Context context, ThemeConfig config) {
		// The two free themes return before any settings are built. Every other theme loads fresh
		// AppSettings and checks both subscription products.
		if (config.name.equals("sunrise") || config.name.equals("theme_blue")) return false;
		AppSettings settings = new AppSettings(context);
		SharedPreferences preferences = getAppPreferences(context);
		return !(settings.isUnlocked(settings.subscriptionProduct.productId, preferences) || settings.isUnlocked(settings.subscriptionOnlyProduct.productId, preferences));
	}

	public static void showLockedDialog(Context context) {
		showInfoDialog(context.getString(R.string.theme_locked), context);
	}

	public static void setPreferenceClickListener(Context context, Preference preference, Preference.OnPreferenceClickListener clickListener) {
		// context plays no part; the listener replaces any earlier one.
		preference.setOnPreferenceClickListener(clickListener);
	}

	/** The bitmap's shape painted in one colour. */
	public static Bitmap tintBitmap(int color, Bitmap source) {
		// SRC_IN keeps only the source's alpha and fills it with color, so transparent areas stay
		// transparent and the shape turns solid. The result is a new bitmap the size of source.
		Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
		new Canvas(result).drawBitmap(source, 0, 0, paint);
		return result;
	}

	// ---- weather ----

	/** "Now" as a calendar in the default time zone. */
	public static java.util.Calendar getCalendarInstance(Context context) {
		// context is not used; the calendar holds the current moment in the default zone and
		// locale.
		return java.util.Calendar.getInstance();
	}

	public static ArrayList<String> toStringList(String[] items) {
		return new ArrayList<>(Arrays.asList(items));
	}

	/** Which forecast resolutions are premium: every one but the first (time of day). */
	public static boolean isNonZero(int index) {
		// For example, index 0 gives false and every other index gives true.
		return index != 0;
	}

	// ---- countdowns ----

	/** The layout of a countdown style (a style value names its layout); unknown styles get the default style. */
	public static int getLayoutId(Context context, String style) {
		// getIdentifier returns 0 when no layout has that name, which selects the fallback layout.
		int id = context.getResources().getIdentifier(style, "layout", context.getPackageName());
		return id != 0 ? id : R.layout.countdown_beach_2_1;
	}

	/** Values of ShowSettings.countdownMode for the countdown pages. */
	public static final int defaultCountdownMode = 0;
	/** A picker: one candidate per page, a tap picks it. */
	public static final int modePickOnePerPage = 1;
	/** A picker: three candidates per page. */
	public static final int modePickThreePerPage = 2;
	/** A live preview of one countdown (buildMirrorCountdown). */
	public static final int modePreview = 3;
	/** The style picker of the countdown settings: one candidate per page. */
	public static final int askingMode = modePickOnePerPage;
	/**
	 * Inside drawCountdown, the parameter of the same name hides this field.
	 */
	public static final int countdownMode = defaultCountdownMode;

	/** A drawable by name (a countdown type's icon); unknown names get the year countdown icon. */
	public static int getDrawableId(Context context, String name) {
		// As in getLayoutId, 0 from getIdentifier means there is no such drawable.
		int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
		return id != 0 ? id : R.drawable.year_countdown;
	}

	/**
	 * The three id arrays and the unit values are indexed by the CountdownConfig.UNIT_* constants,
	 * so all four must keep seven entries in year-to-second order.
	 */
	private static final int[] COUNTDOWN_UNIT_VIEWS = {
			R.id.years, R.id.months, R.id.weeks,
			R.id.days, R.id.hours, R.id.minutes,
			R.id.seconds};
	private static final int[] COUNTDOWN_UNIT_LABEL_VIEWS = {
			R.id.yearsUnit, R.id.monthsUnit, R.id.weeksUnit,
			R.id.daysUnit, R.id.hoursUnit, R.id.minutesUnit,
			R.id.secondsUnit};
	private static final int[] COUNTDOWN_UNIT_NAMES = {
			R.string.years, R.string.months, R.string.weeks,
			R.string.days, R.string.hours, R.string.minutes,
			R.string.seconds};
	/** Unit values as the unit lists store them, in CountdownConfig.UNIT_* order. */
	private static final String[] COUNTDOWN_UNIT_VALUES = {"years", "months", "weeks", "days", "hours", "minutes", "seconds"};

	private static long elapsedIn(ElapsedTime et, int unit) {
		// The values are built in the same year-to-second order, so unit must be 0 to 6; anything
		// else throws ArrayIndexOutOfBoundsException.
		long[] values = {et.years, et.months, et.weeks, et.days, et.hours, et.minutes, et.seconds};
		return values[unit];
	}

	private static void showText(View root, int id, boolean visible, String text) {
		View v = root.findViewById(id);
		// Layouts differ in which views they contain, and a missing id is skipped, so one drawing
		// routine serves every style.
		if (v == null) return;
		v.setVisibility(visible ? View.VISIBLE : View.GONE);
		// Text is set only on a visible view, and any view with such an id must then be a
		// TextView.
		if (visible) ((TextView) v).setText(text);
	}

	/**
	 * Draws the countdown in its style's layout into a bitmap, hands it to the callback for the
	 * ImageView of R.layout.image_countdown, and reports when it should be drawn again (always
	 * later than now). Outside the app (widgets) no seconds are shown.
	 */
	public static Bitmap drawCountdown(Context context, java.util.Calendar now, CountdownConfig config, int widgetId, boolean inApp,
									   int countdownMode, CountdownCallback callback) {
		// Every change below is made to the clone cfg, never to the config passed in.
		CountdownConfig cfg = config.clone();
		if (!inApp) {
			cfg.clearUnit(CountdownConfig.UNIT_SECOND);
			// A single unit of seconds falls back to minutes outside the app; for example, a
			// widget set to seconds shows minutes.
			if ("seconds".equals(cfg.singleUnit)) cfg.singleUnit = "minutes";
		}
		View root = LayoutInflater.from(context).inflate(getLayoutId(context, cfg.style), null);
		// Every per-unit value shown comes from this ElapsedTime, and its nextUpdateTime is the
		// default redraw time.
		ElapsedTime et = cfg.computeElapsed(now);
		long nextUpdate = et.nextUpdateTime;

		showText(root, R.id.countdownText, true, cfg.text);

		// one view per unit
		int finest = cfg.getLargestUnit();
		for (int unit = CountdownConfig.UNIT_YEAR; unit <= CountdownConfig.UNIT_SECOND; unit++) {
			long value = elapsedIn(et, unit);
			// zeros are left out unless wanted; the finest selected unit always shows
			boolean visible = cfg.isUnitSelected(unit) && (value != 0 || cfg.showZeros || unit == finest);
			showText(root, COUNTDOWN_UNIT_VIEWS[unit], visible, String.valueOf(value));
			// A unit label also needs showUnits, and a hidden value always hides its label.
			showText(root, COUNTDOWN_UNIT_LABEL_VIEWS[unit], visible && cfg.showUnits, context.getString(COUNTDOWN_UNIT_NAMES[unit]));
		}

		// one value in one unit: the chosen one, or the largest that is not zero
		if (root.findViewById(R.id.countdownSingleValue) != null) {
			int unit = Arrays.asList(COUNTDOWN_UNIT_VALUES).indexOf(cfg.singleUnit);
			// An unknown or null singleUnit gives -1 from indexOf and falls back to days.
			if (unit < 0) unit = CountdownConfig.UNIT_DAY;
			if (cfg.autoUnit) {
				CountdownConfig all = cfg.clone();
				// multiUnit is cleared before units are added back: years to seconds in the app,
				// years to minutes outside it. The first unit with a non-zero value is picked; for
				// example, 0 years, 0 months and 3 weeks picks weeks. The loop ends at seconds
				// whatever its value.
				all.multiUnit = 0;
				for (int u = CountdownConfig.UNIT_YEAR; u <= (inApp ? CountdownConfig.UNIT_SECOND : CountdownConfig.UNIT_MINUTE); u++) all.addUnit(u);
				ElapsedTime allEt = all.computeElapsed(now);
				for (int u = CountdownConfig.UNIT_YEAR; u <= CountdownConfig.UNIT_SECOND; u++) {
					if (elapsedIn(allEt, u) != 0 || u == CountdownConfig.UNIT_SECOND) { unit = u; break; }
				}
			}
			CountdownConfig single = cfg.clone();
			// The value is computed again with only the chosen unit selected.
			single.selectOnlyUnit(unit);
			ElapsedTime singleEt = single.computeElapsed(now);
			// A layout without the years view shows only the single value, so its redraw time
			// comes from the single-unit computation.
			if (root.findViewById(R.id.years) == null) nextUpdate = singleEt.nextUpdateTime;
			String unitName = context.getString(COUNTDOWN_UNIT_NAMES[unit]);
			showText(root, R.id.countdownSingleValue, true, String.valueOf(elapsedIn(singleEt, unit)));
			showText(root, R.id.countdownSingleUnitShort, cfg.showUnits, unitName);
			showText(root, R.id.countdownSingleUnitLong, cfg.showUnits, unitName);
		}

		showText(root, R.id.countdownTargetShort, cfg.showDate, cfg.formatDate(context, now));
		showText(root, R.id.countdownTargetLong, cfg.showDate, cfg.formatDateTime(context, now, true));

		// arrow down while the target is ahead, arrow up once it has passed and is counted up
		boolean passed = now.getTimeInMillis() > cfg.nextOccurrence(now).getTimeInMillis();
		boolean arrow = passed ? cfg.arrowUp && cfg.forward : cfg.arrowDown;
		showText(root, R.id.countdownArrow, arrow, passed ? "\u25B2" : "\u25BC");

		// UNSPECIFIED specs let the layout take its natural size. Width and height are kept at
		// least 1 because Bitmap.createBitmap rejects a zero size.
		root.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		int width = Math.max(1, root.getMeasuredWidth());
		int height = Math.max(1, root.getMeasuredHeight());
		root.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		// The bitmap goes to the callback before the redraw time is reported, and the same bitmap
		// is returned.
		callback.onImage(R.id.countdownImage, bitmap);

		// nothing changes before the next unit boundary; with none (no unit, or a passed target
		// that is not counted up) the next redraw is at midnight
		if (nextUpdate <= now.getTimeInMillis()) {
			java.util.Calendar midnight = (java.util.Calendar) now.clone();
			midnight.add(java.util.Calendar.DAY_OF_MONTH, 1);
			midnight.set(java.util.Calendar.HOUR_OF_DAY, 0);
			midnight.set(java.util.Calendar.MINUTE, 0);
			midnight.set(java.util.Calendar.SECOND, 0);
			midnight.set(java.util.Calendar.MILLISECOND, 1);
			nextUpdate = midnight.getTimeInMillis();
		}
		callback.onNextUpdate(nextUpdate);
		return bitmap;
	}

	/** Signature of a shared countdown link: CRC32 of the link without its "c" parameter. */
	public static long computeUriChecksum(Uri uri) {
		java.util.zip.CRC32 crc = new java.util.zip.CRC32();
		// The hashed text is "countdown:" followed by the URI string in UTF-8. CRC32 values run
		// from 0 to 4294967295, and handleCountdownLink compares their decimal form.
		crc.update(("countdown:" + uri.toString()).getBytes(java.nio.charset.StandardCharsets.UTF_8));
		return crc.getValue();
	}

	/** A link to hand out for a signed countdown link; the countdown travels in its "link" parameter. */
	public static ShortLink buildShortLink(Uri countdownUri) {
		// The whole countdown link becomes one query parameter, which Uri.Builder percent-encodes.
		return new ShortLink(new Uri.Builder().scheme("https").authority("www.app-vendor.example")
				.appendPath("gentlewakeup").appendPath("countdown")
				.appendQueryParameter("link", countdownUri.toString()).build());
	}

	/**
	 * Reads a shared countdown link (as CountdownEasyActivity builds it) into config. False, with
	 * config unchanged, when the version or the signature does not match. Widget countdowns
	 * (mode not 0) get no seconds.
	 */
	public static boolean handleCountdownLink(Context context, int mode, CountdownConfig config, Uri uri, boolean unused) {
		String signature = uri.getQueryParameter("c");
		// Links of any version other than "1", or without a signature, are refused before anything
		// is read.
		if (!"1".equals(uri.getQueryParameter("v")) || signature == null) return false;
		// clearQuery keeps the scheme, authority and path. The parameters are then added back
		// without "c", in the order getQueryParameterNames gives, and the checksum matches only
		// when this rebuilt string equals the one that was signed.
		Uri.Builder unsigned = uri.buildUpon().clearQuery();
		for (String name : uri.getQueryParameterNames()) {
			// getQueryParameter returns the first value of a name, so a repeated parameter is
			// rebuilt only once.
			if (!name.equals("c")) unsigned.appendQueryParameter(name, uri.getQueryParameter(name));
		}
		if (!signature.equals(String.valueOf(computeUriChecksum(unsigned.build())))) return false;

		config.setStyle(uri.getQueryParameter("st"));
		String fixedTime = uri.getQueryParameter("ft");
		// A fixed time ("ft", in epoch milliseconds) sets date and time together. Without it, the
		// repeat start date and the wake-up time fields are read instead.
		if (fixedTime != null) {
			java.util.Calendar target = java.util.Calendar.getInstance();
			target.setTimeInMillis(Long.parseLong(fixedTime));
			config.setDate(target);
			config.setTime(target);
		} else {
			// Integer.parseInt throws NumberFormatException on a missing or non-numeric value, and
			// nothing here catches it.
			config.repeatStartDay = Integer.parseInt(uri.getQueryParameter("rd"));
			config.repeatStartMonth = Integer.parseInt(uri.getQueryParameter("rm"));
			config.repeatStartYear = Integer.parseInt(uri.getQueryParameter("ry"));
			config.wakeUpHour = Integer.parseInt(uri.getQueryParameter("wh"));
			config.wakeUpMinute = Integer.parseInt(uri.getQueryParameter("wm"));
		}
		config.text = uri.getQueryParameter("te");
		config.singleUnit = uri.getQueryParameter("si");
		// A flag is on only for "1"; any other value, or none, means off.
		config.showZeros = "1".equals(uri.getQueryParameter("sz"));
		config.showDate = "1".equals(uri.getQueryParameter("sd"));
		config.arrowUp = "1".equals(uri.getQueryParameter("up"));
		config.arrowDown = "1".equals(uri.getQueryParameter("do"));
		config.forward = "1".equals(uri.getQueryParameter("fo"));
		config.showUnits = "1".equals(uri.getQueryParameter("sh"));
		config.autoUnit = "1".equals(uri.getQueryParameter("au"));
		config.repeat = uri.getQueryParameter("re");
		config.multiUnit = Integer.parseInt(uri.getQueryParameter("mu"));
		config.memorial = Integer.parseInt(uri.getQueryParameter("me"));
		// Mode 0 keeps seconds. Any other mode drops them, the same way drawCountdown does outside
		// the app.
		if (mode != 0) {
			config.clearUnit(CountdownConfig.UNIT_SECOND);
			if ("seconds".equals(config.singleUnit)) config.singleUnit = "minutes";
		}
		return true;
	}

	/** The app's name in English, for texts that go to other people. */
	public static String getDefaultLocaleName(Context context) {
		// A copy of the configuration is set to English, so the current context and its resources
		// stay as they are.
		android.content.res.Configuration conf = new android.content.res.Configuration(context.getResources().getConfiguration());
		conf.setLocale(Locale.ENGLISH);
		return context.createConfigurationContext(conf).getString(R.string.app_name);
	}

	public static void shareText(Context context, String text, String chooserTitle, String subject) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_TEXT, text);
		send.putExtra(Intent.EXTRA_SUBJECT, subject);
		// No FLAG_ACTIVITY_NEW_TASK is added, so context must be an Activity.
		context.startActivity(Intent.createChooser(send, chooserTitle));
	}

	/** Shares the bitmap as a PNG (through the app's FileProvider) with the text. */
	public static void shareBitmap(Context context, String text, Bitmap bitmap, String chooserTitle, String subject) {
		try {
			java.io.File dir = new java.io.File(context.getCacheDir(), "shared");
			// The file lives in the cache under shared/ and is overwritten on every share, so only
			// the latest image is kept.
			dir.mkdirs();
			java.io.File file = new java.io.File(dir, "countdown.png");
			try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
				// PNG is lossless, so the encoder ignores the quality value.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			// The authority is the package name plus ".fileprovider". A FileProvider with that
			// authority must be declared, and its paths must cover cache/shared.
			Uri uri = androidx.core.content.FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
			Intent send = new Intent(Intent.ACTION_SEND);
			send.setType("image/png");
			send.putExtra(Intent.EXTRA_STREAM, uri);
			send.putExtra(Intent.EXTRA_TEXT, text);
			send.putExtra(Intent.EXTRA_SUBJECT, subject);
			// The read grant lets the receiving app open the content URI without any storage
			// permission.
			send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			context.startActivity(Intent.createChooser(send, chooserTitle));
		} catch (java.io.IOException e) {
			Logger2.ErrorLog.logException(e);
		}
	}

	public static void logArticleOpen(Context context, String topic) {
		Bundle params = new Bundle();
		params.putString("topic", topic);
		FirebaseAnalytics.getInstance(context).logEvent("my_open_article", params);
	}

	/**
	 * The intent of the show (WakeupShow) with the given show settings (ShowSettings' keys);
	 * startActivityForResultWith sets its class. saveCompact makes the compact toggle save
	 * (request code 4).
	 */
	public static Intent createLaunchIntent(boolean showClothesSymbols, boolean weatherAnimation, int clothIndex, boolean autoSlide,
											boolean weatherCompact, boolean showGoodMorning, boolean showWorkout, int weatherDuration,
											boolean autoStartWorkout, String goodMorningText, int goodMorningDuration,
											boolean showCountdowns, int countdownsDuration, float brightness, int countdownMode,
											String currentCountdown, CountdownData countdownList, boolean countdownCompact,
											int workoutDuration, boolean saveCompact, InAppInfo inAppInfo) {
		ShowSettings show = new ShowSettings();
		show.showClothesSymbols = showClothesSymbols;
		show.weatherAnimation = weatherAnimation;
		show.clothIndex = clothIndex;
		show.autoSlide = autoSlide;
		show.weatherCompact = weatherCompact;
		show.showGoodMorning = showGoodMorning;
		show.showWorkout = showWorkout;
		show.weatherDuration = weatherDuration;
		show.autoStartWorkout = autoStartWorkout;
		show.goodMorningText = goodMorningText;
		show.goodMorningDuration = goodMorningDuration;
		show.showCountdowns = showCountdowns;
		show.countdownsDuration = countdownsDuration;
		show.brightness = brightness;
		show.countdownMode = countdownMode;
		show.currentCountdown = currentCountdown;
		show.countdownList = countdownList;
		show.countdownCompact = countdownCompact;
		show.workoutDuration = workoutDuration;
		show.requestCode = saveCompact ? 4 : 0;
		show.inAppInfo = inAppInfo;
		Intent intent = new Intent();
		show.writeToIntent(intent);
		return intent;
	}

	/** Starts the show with the intent of createLaunchIntent and the app settings it reads. */
	public static void startActivityForResultWith(Activity activity, int requestCode, AppSettings appSettings, Intent intent) {
		// The show class is named by a string, so renaming or moving it fails only at run time.
		// The app settings go along as an extra.
		intent.setClassName(activity, "com.gallatra.gentlewakeup.WakeupShow.WakeupShow");
		intent.putExtra("appSettings", appSettings);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Makes pref the purchase entry of product (e.g. no ads): a click opens the premium screen
	 * (request code req) for that product; the screen's own product stays in state.
	 */
	public static void setupRemoveAds(Preference pref, final BaseBillingFragment fragment, Context context, SettingsActivity activity,
									  final AppState state, final InAppInfo product, final int req,
									  Preference.OnPreferenceChangeListener change, Preference.OnPreferenceClickListener click) {
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The product is swapped only for the duration of startActivityForClass, so that
				// call must read state.inAppInfo while it runs; right after it, the screen's own
				// product is back.
				InAppInfo screenProduct = state.inAppInfo;
				state.inAppInfo = product;
				fragment.startActivityForClass(req, PremiumPreferenceActivity.class);
				state.inAppInfo = screenProduct;
				return true;
			}
		});
	}

	/** Full-screen live preview of the item's countdown. */
	public static void buildMirrorCountdown(Activity activity, int requestCode, AppState appState, CountdownItem item) {
		CountdownData preview = new CountdownData();
		preview.countdowns.add(item.config);
		AppSettings appSettings = appState.appSettings;
		// A one-page show: only countdowns are on, the list holds just this item's config, the
		// item's style is passed as the current countdown and the mode is modePreview. Request
		// code 0 means nothing is saved on return, and no product is attached.
		startActivityForResultWith(activity, requestCode, appSettings, createLaunchIntent(false, false, 0, false,
				false, false, false, 0, false, "", 0, true, 0, appSettings.infoAlphaWakeupShow,
				modePreview, item.config.style, preview, false, 0, false, null));
	}

	// ---- page layout, demo mode, full-app dialog, analytics (shared by the pages) ----

	/** Demo/screenshot mode: no ads, canned content. Off in normal runs. */
	public static boolean hideCountdownText = false;

	/** Layouts are made for a phone whose smaller side is 360 dp; larger screens scale them up. */
	public static float screenScale(android.util.DisplayMetrics metrics) {
		// For example, 1080 x 2340 px at density 3 is 360 dp wide and gives scale 1.0; 1600 x 2560
		// px at density 2 is 800 dp and gives about 2.22.
		return Math.min(metrics.widthPixels, metrics.heightPixels) / metrics.density / 360f;
	}

	/**
	 * Multiplies fixed sizes (LayoutParams above 0), margins, padding and text sizes of the tree
	 * by scale. Each view must be scaled only once.
	 */
	public static void scaleViewTree(View view, float scale) {
		android.view.ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params != null) {
			// Only fixed sizes are scaled; MATCH_PARENT and WRAP_CONTENT are negative and stay as
			// they are. For example, 100 px at scale 1.5 becomes 150.
			if (params.width > 0) params.width = Math.round(params.width * scale);
			if (params.height > 0) params.height = Math.round(params.height * scale);
			if (params instanceof android.view.ViewGroup.MarginLayoutParams) {
				android.view.ViewGroup.MarginLayoutParams m = (android.view.ViewGroup.MarginLayoutParams) params;
				m.setMargins(Math.round(m.leftMargin * scale), Math.round(m.topMargin * scale),
						Math.round(m.rightMargin * scale), Math.round(m.bottomMargin * scale));
			}
			// setLayoutParams makes the view request a new layout with the changed sizes.
			view.setLayoutParams(params);
		}
		view.setPadding(Math.round(view.getPaddingLeft() * scale), Math.round(view.getPaddingTop() * scale),
				Math.round(view.getPaddingRight() * scale), Math.round(view.getPaddingBottom() * scale));
		if (view instanceof android.widget.TextView) {
			android.widget.TextView text = (android.widget.TextView) view;
			// getTextSize returns pixels, so the new size is set in pixels too, avoiding a second
			// density conversion.
			text.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, text.getTextSize() * scale);
		}
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				// The recursion reaches every descendant. Calling this twice on the same tree
				// compounds the scale; for example, 1.5 twice gives 2.25.
				scaleViewTree(group.getChildAt(i), scale);
			}
		}
	}

	/** Pro builds: the message and a button to the full app's store page. */
	public static void showFullAppDialog(final Context context, String message) {
		// OK opens the web store page of the running package; Cancel only closes the dialog.
		new AlertDialog.Builder(context)
				.setMessage(message)
				.setPositiveButton(R.string.ok, (dialog, which) ->
						openUrl(context, "https://play.google.com/store/apps/details?id=" + context.getPackageName()))
				.setNegativeButton(R.string.cancel, null)
				.show();
	}

	public static String premiumFreeMessage(Context context) {
		return context.getString(R.string.premium_free_message);
	}

	/** Parameters every analytics event carries. */
	public static Bundle buildAnalyticsBundle(Context context) {
		Bundle params = new Bundle();
		// initialVersion is 0 when it was never stored; locale is the default locale's string
		// form, such as "de_DE".
		params.putInt("initialVersion", getInitialVersion(getAppPreferences(context)));
		params.putString("locale", java.util.Locale.getDefault().toString());
		return params;
	}

	// ---- show ----

	/** ShowSettings.countdownMode of the wake-up show after an alarm: a read-only list that advances by itself. */
	public static final int modeList = 4;

	/** Text of the "get the full app" dialog. */
	public static String needMoreFeaturesMessage(Context context) {
		return context.getString(R.string.need_more_features);
	}

	/**
	 * The show state of the standalone show (countdowns, editable): the user's countdowns, the
	 * weather page options, toggles that persist (request code 4), the countdowns product (the
	 * settings icon's on other than weather and workout pages); no auto-advance.
	 */
	public static ShowSettings createShowSettings(AppSettings appSettings) {
		ShowSettings show = new ShowSettings();
		// Brightness and the weather options come from the app-wide settings; startWakeupShow
		// replaces them with the alarm's own.
		show.brightness = appSettings.infoAlphaWakeupShow;
		show.showClothesSymbols = appSettings.regionSettings.showClothesSymbols;
		show.clothIndex = appSettings.regionSettings.clothIndex;
		show.weatherCompact = appSettings.regionSettings.compactView;
		show.forecastResolution = appSettings.regionSettings.forecastResolution;
		show.showCountdowns = true;
		show.countdownMode = defaultCountdownMode;
		show.countdownList = appSettings.purchaseSettings;
		show.countdownCompact = appSettings.purchaseSettings.enabled;
		show.currentCountdown = "";
		// Request code 4 makes the show save its compact toggle, the same effect as
		// createLaunchIntent's saveCompact.
		show.requestCode = 4;
		show.autoSlide = false;
		show.inAppInfo = appSettings.countdownsProduct;
		return show;
	}

	/**
	 * Opens the wake-up show after the alarm when the alarm shows any of its pages: its own page
	 * options and durations, today's countdowns as a list. Returns whether the show was started.
	 */
	public static boolean startWakeupShow(Context context, AppSettings appSettings, AlarmSettings alarm) {
		// An alarm with none of its four pages switched on returns false without starting
		// anything.
		if (!alarm.showGoodMorning && !alarm.weatherAnimation && !alarm.showWorkout && !alarm.showCountdowns) return false;
		ShowSettings show = createShowSettings(appSettings);
		show.brightness = alarm.infoAlphaWakeupShow;
		show.weatherAnimation = alarm.weatherAnimation;
		show.showClothesSymbols = alarm.showClothesSymbols;
		show.clothIndex = alarm.clothIndex;
		show.weatherCompact = alarm.weatherCompactView;
		show.forecastResolution = alarm.forecastResolution;
		show.weatherDuration = alarm.weatherPresentDuration;
		show.showGoodMorning = alarm.showGoodMorning;
		show.goodMorningText = alarm.goodMorningText;
		show.goodMorningDuration = alarm.goodMorningPresentDuration;
		show.showWorkout = alarm.showWorkout;
		show.workoutDuration = alarm.workoutPresentDuration;
		show.autoStartWorkout = alarm.autoStartWorkout;
		show.showCountdowns = alarm.showCountdowns;
		show.countdownsDuration = alarm.countdownsPresentDuration;
		show.countdownCompact = alarm.countdownCompactView;
		// modeList replaces the editable mode of createShowSettings, and the countdown list the
		// base state carries is emptied.
		show.countdownMode = modeList;
		show.countdownList.clear();
		show.autoSlide = alarm.autoSlide;
		// No FLAG_ACTIVITY_NEW_TASK is set, so context must be an Activity. The show is started
		// without a request for a result.
		Intent intent = new Intent(context, com.gallatra.gentlewakeup.WakeupShow.WakeupShow.class);
		show.writeToIntent(intent);
		intent.putExtra("appSettings", appSettings);
		context.startActivity(intent);
		return true;
	}

	/** One-time move of old preferences before the settings load: records the first version. */
	public static void migratePreferences(Context context, Activity activity) {
		// activity is not used; the only step is recording the first-run version.
		storeInitialVersion(context);
	}

	/** Saves the settings loaded (and defaulted) from older preferences; then runs done, if given. */
	public static void migrateSettings(Context context, SharedPreferences prefs, AppSettings settings, ActionCallback done) {
		SharedPreferences.Editor editor = prefs.edit();
		// Settings that were loaded with defaults become stored values. done runs once apply has
		// queued the write, which may reach disk later.
		settings.save(editor);
		editor.apply();
		if (done != null) done.run();
	}

	/** Asks the store for owned purchases and unlocks them; onChange runs only when an unlock changed. */
	public static void syncPurchases(final Context context, Activity activity, final AppSettings settings, final ActionCallback onChange) {
		// The purchase listener does nothing, because this client only reads existing purchases.
		final BillingClient client = BillingClient.newBuilder(context).setListener(new com.android.billingclient.api.PurchasesUpdatedListener() {
			@Override
			public void onPurchasesUpdated(com.android.billingclient.api.BillingResult result, List<Purchase> purchases) {
			}
		}).enablePendingPurchases().build();
		client.startConnection(new com.android.billingclient.api.BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(com.android.billingclient.api.BillingResult result) {
				// A failed setup returns without a word, and onChange never runs.
				if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) return;
				SharedPreferences prefs = getAppPreferences(context);
				ArrayList<String> before = new ArrayList<>();
				// The unlocked ids are gathered in allProducts order before and after the restore,
				// so only a change in which products are unlocked counts. For example, before [a]
				// and after [a, b] runs onChange.
				for (InAppInfo product : settings.allProducts) if (settings.isUnlocked(product.productId, prefs)) before.add(product.productId);
				// apply in restorePurchases updates the in-memory preferences at once, so the
				// second snapshot already sees the new unlocks. The boolean that restorePurchases
				// returns is not used.
				restorePurchases(client, settings, context);
				ArrayList<String> after = new ArrayList<>();
				for (InAppInfo product : settings.allProducts) if (settings.isUnlocked(product.productId, prefs)) after.add(product.productId);
				if (!before.equals(after)) onChange.run();
			}

			@Override
			public void onBillingServiceDisconnected() {
			}
		});
	}

	/**
	 * Licence check of the pro build (the standalone countdowns show): without access to the
	 * countdowns product the premium screen opens for it (request 0: the show reloads on return);
	 * with access, then runs, if given.
	 */
	public static void ensureProPurchase(Context context, Activity activity, SharedPreferences prefs, AppSettings settings, ActionCallback then) {
		// hasAnyAccess decides. Without access, the premium screen opens with request code 0, and
		// then is never run on that path.
		if (!settings.hasAnyAccess(settings.countdownsProduct.productId, prefs)) {
			AppState state = new AppState();
			state.appSettings = settings;
			state.inAppInfo = settings.countdownsProduct;
			BaseBillingFragment.startActivityWithHelper(activity, state, 0, PremiumPreferenceActivity.class);
		} else if (then != null) then.run();
	}

	// ---- workouts ----

	/**
	 * Free workout categories: the first and the last four of workoutCategoryValues, which
	 * non-pro builds list first. The others need the workouts product.
	 */
	static final String[] freeWorkoutCategories = {"workout_my_activities", "workout_neck",
			"workout_quick", "workout_stretch", "workout_stretch_bed"};

	public static String formatMinutes(int minutes) {
		// For example, 25 gives "25 min"; the unit text is fixed, not localised.
		return minutes + " min";
	}

	/**
	 * The workouts of a category, in list order: favorites, the plans of workout_28_days (or the
	 * chosen plan's workouts once one is chosen), else the ids listed in the string-array
	 * "&lt;categoryValue&gt;Values", detailed from the catalogue.
	 */
	public static java.util.ArrayList<i2.WorkoutItem> getWorkouts(Context context, String categoryValue, String categoryEntry, AppSettings settings) {
		java.util.ArrayList<i2.WorkoutItem> items = new java.util.ArrayList<>();
		// Favorites come from the settings, each cloned, and skip the resource lookup.
		if (categoryValue.equals("workout_favorites")) {
			for (i2.WorkoutItem w : settings.workoutSettings.favorites) {
				items.add(w.clone());
			}
			return items;
		}
		// With a chosen plan, that plan's array is read, but every item still carries
		// categoryValue, so the rows stay in the 28-day category.
		String list = isCategoryActive(categoryValue, settings) ? settings.workoutSettings.workout28DaysCategory : categoryValue;
		// The array is looked up by name; for example, workout_neck reads "workout_neckValues". A
		// name without an array gives 0 from getIdentifier, and getStringArray then throws
		// Resources.NotFoundException.
		String[] ids = context.getResources().getStringArray(
				context.getResources().getIdentifier(list + "Values", "array", context.getPackageName()));
		for (int i = 0; i < ids.length; i++) {
			// i, the item's position in the array, is stored in each item.
			items.add(new i2.WorkoutItem(ids[i], categoryValue, categoryEntry, i));
		}
		return items;
	}

	/**
	 * The chosen plan's workouts due on the current plan day, in the order CategoryWorkouts lists
	 * them: performed bit i is the i-th of these.
	 */
	public static java.util.ArrayList<i2.WorkoutItem> getLast28Workouts(Context context, AppSettings settings) {
		// The category's display name comes from the parallel category arrays, or "" when the
		// value is not among them.
		String entry = lookupEntryByValue("workout_28_days",
				context.getResources().getStringArray(R.array.workoutCategoryEntries),
				context.getResources().getStringArray(R.array.workoutCategoryValues));
		java.util.ArrayList<i2.WorkoutItem> due = new java.util.ArrayList<>();
		for (i2.WorkoutItem w : getWorkouts(context, "workout_28_days", entry, settings)) {
			// Items are filtered by the current plan day but keep the array order, which the
			// performed bits depend on.
			if (w.isDueOnDay(settings.workoutSettings.workout28DaysCurrentDay)) {
				due.add(w);
			}
		}
		return due;
	}

	/** A 28-day plan is chosen: its workouts are listed. */
	public static boolean isCategoryActive(String categoryValue, AppSettings settings) {
		return "workout_28_days".equals(categoryValue) && settings.workoutSettings.hasCategory();
	}

	/**
	 * No 28-day plan chosen yet: the rows are plans. A tap chooses the plan, and the rows show
	 * "28 days" without chart or favorite star.
	 */
	public static boolean isLocked(String categoryValue, AppSettings settings) {
		return "workout_28_days".equals(categoryValue) && !settings.workoutSettings.hasCategory();
	}

	/**
	 * The last plan day was finished today (Done moves to the next day at once), so the open plan
	 * rows are for tomorrow.
	 */
	public static boolean isTomorrowAvailable(Context context, AppSettings settings) {
		com.gallatra.gentlewakeup.SettingsStuff.Workouts.WorkoutSettings ws = settings.workoutSettings;
		// No plan day reached yet, or any bit already set for the current day, means tomorrow is
		// not open.
		if (ws.workout28DaysCurrentDay == 0 || ws.workout28DaysCurrentDayPerformed != 0) {
			return false;
		}
		// Any workout of the 28-day category returned for the current time shows that the last
		// plan day was just done.
		for (i2.WorkoutItem w : ws.getWorkoutsOn(System.currentTimeMillis(), null)) {
			if (w.category.equals("workout_28_days")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The 28-day strip: one cell a plan day, done days green, the current day amber, the rest
	 * grey. Hidden unless the category has an active plan.
	 */
	public static void bindWorkoutProgress(String categoryValue, View layout, AppSettings settings, Context context) {
		android.widget.LinearLayout strip = (android.widget.LinearLayout) layout;
		// The old cells are removed first, so binding the same strip again never adds a second set
		// of 28.
		strip.removeAllViews();
		boolean active = isCategoryActive(categoryValue, settings);
		setVisible(strip, active);
		if (!active) {
			return;
		}
		int current = settings.workoutSettings.workout28DaysCurrentDay;
		for (int day = 0; day < 28; day++) {
			View cell = new View(context);
			// For example, with current day 5, days 0 to 4 get the done colour, day 5 the current
			// colour and days 6 to 27 the remaining colour.
			cell.setBackgroundColor(day < current ? 0xFF4CAF50 : day == current ? 0xFFFFC107 : 0xFFE0E0E0);
			// Width 0 with weight 1 gives every cell an equal share of the strip, and the 1 px
			// side margins leave a gap between cells.
			android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(
					0, android.view.ViewGroup.LayoutParams.MATCH_PARENT, 1f);
			params.setMargins(1, 0, 1, 0);
			strip.addView(cell, params);
		}
	}

	/** Asks before a workout starts, unless the "quicker start" setting is on. */
	public static void checkWorkoutAccess(SharedPreferences preferences, Context context, final BooleanCallback callback) {
		// The stored "quickerStart" preference, off by default, skips the question and answers
		// true at once.
		if (preferences.getBoolean("quickerStart", false)) {
			callback.onResult(true);
			return;
		}
		// Dismissing the dialog any other way, such as with Back, calls neither branch, so the
		// callback may never run.
		new AlertDialog.Builder(context)
				.setMessage(R.string.start_workout_now)
				.setPositiveButton(R.string.yes, (dialog, which) -> callback.onResult(true))
				.setNegativeButton(R.string.no, (dialog, which) -> callback.onResult(false))
				.show();
	}

	/**
	 * A timed workout has started: it becomes the quick-start ("last") workout. The history gets
	 * it only when WorkoutFinished's Done is pressed.
	 */
	public static void recordWorkout(Context context, i2.WorkoutItem item, AppSettings settings) {
		settings.workoutSettings.quickStartWorkout = item;
		// The whole settings object is saved at once, and the log event carries the item's id.
		saveAppSettings(context, settings);
		Logger2.ErrorLog.logEvent("workout", "start " + item.id);
	}

	/** Done is locked in the paid categories until the workouts product (or its trial) is owned. */
	public static boolean isWorkoutLocked(String categoryValue, AppSettings settings, SharedPreferences preferences) {
		// The free categories are never locked; for every other category, hasDiscountAccess on the
		// workouts product decides.
		return !java.util.Arrays.asList(freeWorkoutCategories).contains(categoryValue)
				&& !settings.hasDiscountAccess(settings.workoutsProduct.productId, preferences);
	}

	/** Favorites, quick start and plan state (in the settings) and the history store. */
	public static void saveWorkouts(Context context, AppSettings settings) {
		saveAppSettings(context, settings);
		// Two stores are written: the settings through the shared preferences, and the workout
		// settings through their own save.
		settings.workoutSettings.saveToPreferences(context);
	}

	public static void showBronzeAward(android.widget.ImageView image, android.widget.TextView text) {
		image.setImageResource(R.drawable.medal_bronze);
		text.setText(R.string.medal_bronze_text);
	}

	public static void showSilverAward(android.widget.ImageView image, android.widget.TextView text) {
		image.setImageResource(R.drawable.medal_silver);
		text.setText(R.string.medal_silver_text);
	}

	public static void showGoldAward(android.widget.ImageView image, android.widget.TextView text) {
		image.setImageResource(R.drawable.medal_gold);
		text.setText(R.string.medal_gold_text);
	}

	/** width and height are pixels on a 3x screen, scaled to this one. */
	public static void showLockIcon(Context context, android.widget.Button button, int drawableRes, int width, int height, android.util.DisplayMetrics metrics) {
		android.graphics.drawable.Drawable icon = context.getResources().getDrawable(drawableRes, null);
		// The bounds are width and height times density divided by 3, truncated; for example, 72
		// px at density 2 gives 48 px. setCompoundDrawables uses these bounds as given.
		icon.setBounds(0, 0, (int) (width * metrics.density / 3), (int) (height * metrics.density / 3));
		button.setCompoundDrawables(icon, null, null, null);
	}

	public static void hideLockIcon(android.widget.Button button) {
		button.setCompoundDrawables(null, null, null, null);
	}

	/** Full height is the weekly target of 700 in a slot. */
	public static void styleChart(Context context, com.github.mikephil.charting.charts.BarChart chart) {
		chart.setMaximum(700);
		chart.setColors(0xFF4CAF50, 0xFFFFC107, 0xFF9E9E9E);
	}

	/** The week's 8 slots; with the second set, what the workout adds is drawn on top. */
	public static void drawChart(com.github.mikephil.charting.charts.BarChart chart, i2.ChartData week, i2.ChartData weekWithWorkout) {
		float[] values = new float[week.values.length];
		float[] extra = new float[week.values.length];
		for (int i = 0; i < values.length; i++) {
			values[i] = week.values[i];
			if (weekWithWorkout != null) {
				// Each extra value is what the workout adds to its slot; for example, 300 without
				// and 420 with gives 120 drawn on top of 300. weekWithWorkout must have at least
				// as many values as week.
				extra[i] = weekWithWorkout.values[i] - week.values[i];
			}
		}
		// A null second series leaves only the base bars.
		chart.setData(values, weekWithWorkout == null ? null : extra);
	}

	/** Shares a picture of card (the week or the calendar). */
	public static void setupShareButton(android.widget.ImageView button, View root, final Context context, final View card, AppSettings settings) {
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareViewImage(context, card);
			}
		});
	}

	static void shareViewImage(Context context, View card) {
		// The card must already be laid out: a width or height of 0 makes createBitmap throw
		// IllegalArgumentException.
		Bitmap bitmap = Bitmap.createBitmap(card.getWidth(), card.getHeight(), Bitmap.Config.ARGB_8888);
		card.draw(new android.graphics.Canvas(bitmap));
		String text = context.getString(R.string.workout_share_text);
		// The same text serves as both the message and the subject.
		shareBitmap(context, text, bitmap, context.getString(R.string.share), text);
	}

	/** A notification on the channel of its kind (2: reminders) that opens target. */
	public static androidx.core.app.NotificationCompat.Builder createNotification(Context context, String text, int kind, NotificationManager manager, Class<?> target) {
		// Each kind has its own channel id; for example, kind 2 uses "channel2", named after the
		// app. Creating a channel that already exists again updates its name.
		String channel = "channel" + kind;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null) {
			manager.createNotificationChannel(new NotificationChannel(channel, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
		}
		// kind is also the request code, so each kind keeps its own PendingIntent, and
		// FLAG_UPDATE_CURRENT refreshes it.
		PendingIntent content = PendingIntent.getActivity(context, kind, new Intent(context, target),
				withMutableFlag(PendingIntent.FLAG_UPDATE_CURRENT));
		return new androidx.core.app.NotificationCompat.Builder(context, channel)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(text)
				.setContentIntent(content);
	}

	// ---- sleep ----

	/** Minutes before the end, e.g. "5 min". */
	public static String formatAtEndLabel(Context context, int minutes) {
		// context is not used, and the unit text is fixed.
		return minutes + " min";
	}

	/** "No" while the option is off; on, the minutes when it starts, or "yes" when it starts at once. */
	public static void updateOptionSummary(Context context, Preference preference, boolean active, int startMinutes) {
		// For example, active with 10 minutes puts "+10 min" into the decrement text, and active
		// with 0 shows yes.
		if (!active) preference.setSummary(R.string.no);
		else if (startMinutes != 0) preference.setSummary(String.format(context.getString(R.string.decrement_gently_time), formatStartMinutes(context, startMinutes)));
		else preference.setSummary(R.string.yes);
	}

	/** "No" unless the quick sleep aid is on, else its breathing rate from start to end. */
	public static void updateQuickSummary(Context context, Preference preference, breath.BreathSettings settings) {
		// For example, rates of 12 and 6 show as "12 - 6" followed by the localised unit.
		if (!settings.sleepAidActive) preference.setSummary(R.string.no);
		else preference.setSummary(settings.quickStartBreathsPerMinute + " - " + settings.quickEndBreathsPerMinute + " " + context.getString(R.string.breaths_per_minute));
	}

	/** Opens a fall-asleep screen (a FallSettingsBaseActivity) on a copy of the settings; the edited copy comes back with the result. */
	public static void startFallSettings(PreferenceFragment fragment, AppState state, breath.BreathSettings settings, int requestCode, Class<?> cls) {
		sleep.FallSettingsData reader = new sleep.FallSettingsData();
		reader.fallSettings = settings;
		com.gallatra.gentlewakeup.SettingsStuff.FallSettings.FallSettingsBaseFragment.startSettingsForResult(fragment, state, reader, requestCode, cls);
	}

	// ---- first run ----

	/** Stores the version code of the first run once. */
	public static void storeInitialVersion(Context context) {
		SharedPreferences prefs = getAppPreferences(context);
		// Once the key exists it is never overwritten, so it keeps the first run's version. A
		// failed lookup is logged, the key stays missing, and the next call tries again.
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
		// 0 means no version was stored.
		return prefs.getInt("initialVersion", 0);
	}

	// ---- alarms ----

	/**
	 * Fills state with the next active alarm: the earliest trigger from now. Only the alarm that was
	 * scheduled ("alarmScheduledTime") counts while its wake-up window still runs, as it is ringing or the
	 * device was off, unless it was started already (its trigger time is stored as "alarmStartedTime").
	 */
	public static void setupAlarms(Context context, AlarmManagement am, AlarmState state, AppSettings settings) {
		long now = System.currentTimeMillis();
		// The state is cleared first, so any early return leaves no alarm and alarmActive false.
		state.alarm = null;
		state.alarmActive = false;
		long started = getAppPreferences(context).getLong("alarmStartedTime", 0);
		long scheduled = getAppPreferences(context).getLong("alarmScheduledTime", 0);
		// While a scheduled trigger is in the past and newer than the last start, the search
		// begins 1 ms before it, so the same alarm is found again. Otherwise it begins after both
		// now and the last started trigger. For example, scheduled 7:00, last start earlier and
		// now 7:05 gives 6:59:59.999; once a start at 7:00 is stored, it gives 7:05.
		long from = scheduled > started && scheduled <= now ? scheduled - 1 : Math.max(now, started + 1);
		state.alarmIndex = am.findNextAlarm(from, false, -1, 0);
		// A negative index leaves the state cleared.
		if (state.alarmIndex < 0) return;
		AlarmSettings alarm = am.alarmSettings.get(state.alarmIndex);
		// skipTimeStamp moves the trigger search later when it lies after from, and shiftMinutes
		// is passed through unchanged.
		long trigger = alarm.getTriggerTime(Math.max(from, settings.skipTimeStamp), settings.shiftMinutes);
		// past, and not the scheduled alarm or its window is over: the earliest trigger from now
		if (trigger < now && (trigger != scheduled || now >= trigger + TimeUnit.MINUTES.toMillis(alarm.maxWakeUpMinutes))) {
			from = Math.max(now, started + 1);
			state.alarmIndex = am.findNextAlarm(from, false, -1, 0);
			alarm = am.alarmSettings.get(state.alarmIndex);
			trigger = alarm.getTriggerTime(Math.max(from, settings.skipTimeStamp), settings.shiftMinutes);
		}
		state.alarm = alarm;
		state.alarmActive = true;
		state.triggerTime = trigger;
		state.startMinutes = alarm.getMinStartOffset();
		// alarmTime is the trigger minus startMinutes minutes; for example, 15 gives a quarter of
		// an hour before the trigger, and a negative offset gives a later time.
		state.alarmTime = trigger - TimeUnit.MINUTES.toMillis(state.startMinutes);
	}

	public static boolean isAlarmActive(AlarmState state) {
		return state.alarmActive && state.alarm != null;
	}

	/** The alarm's first channel has started. */
	public static boolean isAlarmPassed(long now, AlarmState state) {
		// A trigger equal to now already counts as passed.
		return state.triggerTime <= now;
	}

	/** True once the alarm's wake-up window is over, so it is not started any more. */
	public static boolean isWakeupWindowOver(long now, AlarmState state) {
		// For example, a 7:00 trigger with maxWakeUpMinutes 30 is over from 7:30:00 on.
		// state.alarm must be set.
		return now >= state.triggerTime + TimeUnit.MINUTES.toMillis(state.alarm.maxWakeUpMinutes);
	}

	public static String formatAlarmTime(Context context, long time, AppSettings settings) {
		// The weekday pattern EEE goes before the app's time pattern, giving for example "Mon
		// 07:00" with a 24 h pattern.
		return new SimpleDateFormat("EEE " + settings.getTimeFormat(), Locale.getDefault()).format(new Date(time));
	}

	public static String formatStartMinutes(Context context, int minutes) {
		// For example, 5 gives "+5 min", -5 gives "-5 min" and 0 gives "0 min".
		return (minutes > 0 ? "+" : "") + minutes + " min";
	}

	public static Intent buildStartAppIntent(Context context) {
		return new Intent(context, WakeupActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	/** Keeps the device awake, marks the next alarm as started and opens the wake-up screen. */
	public static void acquireWakeLockAndStart(Context context, BroadcastReceiver receiver) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// The wake lock gets a 60 s timeout, so it releases itself; no reference to it is kept.
		pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "gentlewakeup:alarm").acquire(60 * 1000L);
		SharedPreferences prefs = getAppPreferences(context);
		// Settings and alarms are loaded fresh from preferences, since nothing else is passed in,
		// and resetDefaultAlarm runs before loadAlarms.
		AppSettings settings = new AppSettings(context);
		settings.load(prefs);
		AlarmManagement am = new AlarmManagement();
		am.resetDefaultAlarm(context);
		am.loadAlarms(prefs, context);
		AlarmState state = new AlarmState();
		setupAlarms(context, am, state, settings);
		if (!isAlarmActive(state)) return;
		// The started trigger is stored before the screen opens, so the next setupAlarms skips
		// this alarm instead of starting it again.
		prefs.edit().putLong("alarmStartedTime", state.triggerTime).apply();
		Intent intent = new Intent(context, WakeupActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("alarmState", state);
		context.startActivity(intent);
	}

	/** Cancels the scheduled alarm, schedules the next active one and refreshes the widgets. */
	public static void rescheduleAlarms(Context context, boolean cancelFirst, boolean showIndicator, AlarmManagement am, AppSettings settings, AlarmState state, boolean timeChanged) {
		// cancelFirst clears the pending alarm before the next one is worked out.
		if (cancelFirst) am.cancelAlarm(context);
		setupAlarms(context, am, state, settings);
		// Scheduling begins after both now and the last started trigger. The indicator needs both
		// showIndicator and the osNotification setting. With no active alarm, the upcoming-alarm
		// notification is removed instead.
		if (isAlarmActive(state))
			am.scheduleNextAlarm(context, Math.max(System.currentTimeMillis(), getAppPreferences(context).getLong("alarmStartedTime", 0) + 1), state.alarm, showIndicator && settings.osNotification, settings, state);
		else
			((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(ALARM_NOTIFICATION_ID);
		refreshWidgets(context);
	}

	/**
	 * Id 1 is the upcoming-alarm notification, and notifyOverlayPermission uses 2, so neither
	 * replaces the other.
	 */
	static final int ALARM_NOTIFICATION_ID = 1;

	/** Shows the upcoming alarm in a notification that opens the app. */
	public static void scheduleWakeupFollowUp(Context context, AppSettings settings, AlarmState state) {
		if (!settings.osNotification || !isAlarmActive(state)) return;
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// setOngoing follows the sticky setting, so a sticky notification cannot be swiped away.
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent.
		Notification.Builder builder = newNotificationBuilder(context, nm)
				.setSmallIcon(R.drawable.alarm)
				.setContentTitle(context.getString(R.string.next_alarm, formatAlarmTime(context, state.alarmTime, settings)))
				.setContentText(formatStartMinutes(context, state.startMinutes))
				.setOngoing(settings.osNotificationSticky)
				.setContentIntent(PendingIntent.getActivity(context, 0, buildStartAppIntent(context), withMutableFlag(PendingIntent.FLAG_UPDATE_CURRENT)));
		nm.notify(ALARM_NOTIFICATION_ID, builder.build());
	}

	static Notification.Builder newNotificationBuilder(Context context, NotificationManager nm) {
		// Below Android 8.0 there are no channels. From 8.0 on, the low-importance "alarm" channel
		// is created, or refreshed, before each builder.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return new Notification.Builder(context);
		nm.createNotificationChannel(new NotificationChannel("alarm", context.getString(R.string.alarms), NotificationManager.IMPORTANCE_LOW));
		return new Notification.Builder(context, "alarm");
	}

	/** Asks for "display over other apps", which starting the wake-up screen from the background needs. */
	public static void notifyOverlayPermission(Context context) {
		// Below Android 6.0, or when the permission is already granted, no notification is shown.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context)) return;
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// setAutoCancel removes the notification once it is tapped. Its PendingIntent uses request
		// code 1, apart from the alarm notification's 0.
		nm.notify(ALARM_NOTIFICATION_ID + 1, newNotificationBuilder(context, nm)
				.setSmallIcon(R.drawable.alarm)
				.setContentTitle(context.getString(R.string.overlay_permission))
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(context, 1, intent, withMutableFlag(PendingIntent.FLAG_UPDATE_CURRENT)))
				.build());
	}

	public static void refreshWidgets(Context context) {
		for (Class<?> cls : new Class<?>[]{NextAlarmWidget.class, NextAlarmDarkWidget.class}) {
			// Each provider class gets an explicit ACTION_APPWIDGET_UPDATE with its own ids, so
			// both widget classes redraw; a class with no widgets gets an empty array.
			int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, cls));
			context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, context, cls).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
		}
	}

	// ---- alarm screens ----

	/** The alarm's wake-up time in the app's time format (24 h or am/pm). */
	public static String formatWakeupTime(AlarmSettings alarm, AppSettings settings) {
		java.util.Calendar c = java.util.Calendar.getInstance();
		// Only the hour and minute are set, on today's date.
		c.set(java.util.Calendar.HOUR_OF_DAY, alarm.wakeUpHour);
		c.set(java.util.Calendar.MINUTE, alarm.wakeUpMinute);
		return new SimpleDateFormat(settings.getTimeFormat(), Locale.getDefault()).format(c.getTime());
	}

	/** An alarm's title in lists: its wake-up time, then its name when it has one. */
	public static String alarmTitle(Context context, AlarmSettings alarm, AppSettings settings) {
		String title = formatWakeupTime(alarm, settings);
		// An empty name gives the time alone, for example "07:00"; otherwise the name follows
		// after a space.
		return alarm.name.isEmpty() ? title : title + " " + alarm.name;
	}

	/** The repeat rule in words: the repeat profile, and the chosen days where the user picks them. */
	public static String alarmSummary(Context context, AlarmSettings alarm) {
		String summary = lookupEntryByValue(alarm.repeatProfile, context.getResources().getStringArray(R.array.repeatProfileEntries),
				context.getResources().getStringArray(R.array.repeatProfileValues));
		// Only these four profiles list days, and only with a weekly or monthly frequency; every
		// other combination shows the profile's entry alone.
		boolean pickedDays = alarm.repeatProfile.equals("individualWeekdays") || alarm.repeatProfile.equals("individualDaysEverySecondWeek")
				|| alarm.repeatProfile.equals("individualDaysOfMonth") || alarm.repeatProfile.equals("customRepeat");
		if (pickedDays && alarm.repeatFrequency.equals("weekly")) summary += ": " + describeWeekdays(context, alarm);
		if (pickedDays && alarm.repeatFrequency.equals("monthly")) summary += ": " + describeMonthDays(context, alarm);
		return summary;
	}

	/**
	 * Calendar numbers Sunday 1 through Saturday 7. This array orders the days from Monday so that
	 * index i matches the i-th weekday name.
	 */
	static final int[] WEEKDAYS_FROM_MONDAY = {java.util.Calendar.MONDAY, java.util.Calendar.TUESDAY, java.util.Calendar.WEDNESDAY,
			java.util.Calendar.THURSDAY, java.util.Calendar.FRIDAY, java.util.Calendar.SATURDAY, java.util.Calendar.SUNDAY};

	/** The chosen weekdays from Monday on; no day or all days both mean every day. */
	public static String describeWeekdays(Context context, AlarmSettings alarm) {
		if (alarm.isAllWeekdays()) return context.getString(R.string.every_day);
		String[] names = context.getResources().getStringArray(R.array.repeatWeekdaysEntries);
		String text = "";
		for (int i = 0; i < WEEKDAYS_FROM_MONDAY.length; i++) {
			// Bit n stands for Calendar day n. For example, Monday and Friday are (1 << 2) | (1 <<
			// 6) = 68, giving the Monday and Friday names joined by a comma.
			if ((alarm.repeatWeekdaysBits & (1 << WEEKDAYS_FROM_MONDAY[i])) != 0) text = AlarmUtils.appendItem(text, names[i]);
		}
		return text;
	}

	/** The chosen days of the month; no day or all days both mean every day. */
	public static String describeMonthDays(Context context, AlarmSettings alarm) {
		if (alarm.isAllMonthDays()) return context.getString(R.string.every_day);
		String text = "";
		for (int day = 1; day <= 31; day++) {
			// Day d uses bit d - 1; for example, bits 0 and 14 (value 16385) give "1, 15".
			if ((alarm.repeatMonthDaysBits & (1 << (day - 1))) != 0) text = AlarmUtils.appendItem(text, String.valueOf(day));
		}
		return text;
	}

	/** A ramp's length and when it reaches full strength, counted from the wake-up time. */
	public static String formatRampSummary(Context context, int startMinutes, int rampMinutes) {
		// Full strength comes start plus ramp minutes after the wake-up time; for example, start
		// -10 with ramp 15 gives "+5 min".
		return context.getString(R.string.ramp_summary, rampMinutes, formatStartMinutes(context, startMinutes + rampMinutes));
	}

	public static int roundToInt(float value) {
		return Math.round(value);
	}

	/** Fills the list with the activities of the clothes recommendations; the values are their indexes. */
	public static void setupClothesProfiles(ListPreference list, AppSettings settings) {
		CharSequence[] entries = new CharSequence[settings.regionSettings.clothSettings.length];
		CharSequence[] values = new CharSequence[entries.length];
		// The values are the index strings "0", "1" and so on, so a chosen value parses back to
		// its clothSettings slot.
		for (int i = 0; i < entries.length; i++) {
			entries[i] = settings.regionSettings.clothSettings[i].activity;
			values[i] = String.valueOf(i);
		}
		list.setEntries(entries);
		list.setEntryValues(values);
	}

	/** Lists the launchable apps; the one picked is started after the alarm (this switches it on), then the callback runs. */
	public static void chooseAppToStart(Context context, final AlarmSettings alarm, final ActionCallback callback) {
		final android.content.pm.PackageManager pm = context.getPackageManager();
		final List<android.content.pm.ResolveInfo> apps = pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0);
		// Apps are sorted by display name before the labels are built, so which indexes apps in
		// the same order.
		java.util.Collections.sort(apps, new android.content.pm.ResolveInfo.DisplayNameComparator(pm));
		CharSequence[] labels = new CharSequence[apps.size()];
		for (int i = 0; i < labels.length; i++) labels[i] = apps.get(i).loadLabel(pm);
		new AlertDialog.Builder(context).setTitle(R.string.make_selection).setItems(labels, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only the package name is kept, not the activity.
				alarm.startApp = apps.get(which).activityInfo.packageName;
				alarm.startAppEnabled = true;
				callback.run();
			}
		}).show();
	}

	/**
	 * An alarm can only ring on time while exact alarms are allowed (Android 12 on lets the user withdraw it). Without
	 * it a dialog offers the system setting and the answer is "refused"; with it the answer is "not refused" at once.
	 */
	public static void checkAlarmAllowed(Context context, AlarmManagement am, AppSettings settings, final app.intent.IntentLauncher launcher, final BooleanCallback callback) {
		// Below Android 12, exact alarms need no permission. There, or when scheduling exact
		// alarms is allowed, the callback gets false at once.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ((android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).canScheduleExactAlarms()) {
			callback.onResult(false);
			return;
		}
		final Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + context.getPackageName()));
		// setCancelable(false) means one of the two buttons must close the dialog, so this path
		// always answers true. The callback runs before the settings screen opens, and no result
		// is awaited.
		new AlertDialog.Builder(context).setMessage(R.string.exact_alarm_needed).setCancelable(false)
				.setPositiveButton(R.string.open_settings, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.onResult(true);
						launcher.startForResult(intent, null);
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.onResult(true);
					}
				})
				.show();
	}

	/** Puts the edited alarm at its place in the alarm list, saves the list and schedules the next alarm. An alarm without a place (index below 0) is not kept in the list. */
	public static void persistAlarm(Context context, AppState state, alarm.AlarmEditData data) {
		// An index below 0 returns before anything is saved or rescheduled.
		if (data.index < 0) return;
		// set replaces the alarm at its place, so the index must lie within the list.
		state.alarmManagement.alarmSettings.set(data.index, data.alarm);
		saveAlarmList(context, state);
	}

	/** Takes the alarm at the edited place out of the list, saves the list and schedules the next alarm. */
	public static void deleteAlarm(Context context, AppState state, alarm.AlarmEditData data) {
		if (data.index < 0) return;
		// remove shifts every later alarm down by one, so any stored index above this one now
		// points to the next alarm.
		state.alarmManagement.alarmSettings.remove(data.index);
		saveAlarmList(context, state);
	}

	static void saveAlarmList(Context context, AppState state) {
		SharedPreferences.Editor editor = getAppPreferences(context).edit();
		state.alarmManagement.saveAlarms(editor);
		editor.apply();
		// Every list save cancels the pending alarm and schedules again with a fresh AlarmState,
		// with the indicator allowed.
		rescheduleAlarms(context, true, true, state.alarmManagement, state.appSettings, new AlarmState(), false);
	}

	/**
	 * The extras key under which a gated preference keeps the name of its lock icon.
	 */
	static final String LOCK_ICON = "lockIcon";

	/** The premium gate (showSoundPicker) of a playlist; lockIcon names the icon it shows while locked. */
	public static void setupPlaylistFeaturePreference(Preference pref, BaseBillingFragment fragment, Context context, SettingsActivity activity, AppState state, int req, String lockIcon, Preference.OnPreferenceChangeListener change, Preference.OnPreferenceClickListener click) {
		// The order matters: showSoundPicker stores "lock" under the key first, and the given icon
		// name then replaces it.
		showSoundPicker(pref, fragment, context, activity, state, req, change, click);
		pref.getExtras().putString(LOCK_ICON, lockIcon);
	}

	/** While the screen's product is locked, every gated preference on it shows its lock icon. */
	public static void updateFeaturePreferences(BaseBillingFragment fragment, Context context, AppState state) {
		// Icons are only set while the product is locked; nothing here removes them once access
		// exists.
		if (!hasProductAccess(context, state)) showLockIcons(fragment.getPreferenceScreen(), context);
	}

	static void showLockIcons(PreferenceGroup group, Context context) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference pref = group.getPreference(i);
			Bundle extras = pref.peekExtras();
			if (extras != null && extras.containsKey(LOCK_ICON)) {
				// A name with no drawable gives 0, which falls back to the lock drawable. Nested
				// groups are searched too.
				int id = context.getResources().getIdentifier(extras.getString(LOCK_ICON), "drawable", context.getPackageName());
				pref.setIcon(id != 0 ? id : R.drawable.lock);
			}
			if (pref instanceof PreferenceGroup) showLockIcons((PreferenceGroup) pref, context);
		}
	}

	// ---- sounds ----

	/** The raw resource id of a built-in sound, 0 if there is none. */
	public static int getRawResourceId(Context context, String soundName) {
		// 0 means there is no raw resource of that name.
		return context.getResources().getIdentifier(soundName, "raw", context.getPackageName());
	}

	/** The sound for a value chosen in a sound list: a playlist, an own sound, or a built-in sound. */
	public static SoundProvider resolveSound(Context context, SoundRecord record, String value, ListPreference list) {
		String title = lookupEntryByValue(value, list.getEntries(), list.getEntryValues());
		// Values starting with "playlist" become playlists, and "select" and "selectByString"
		// become an ExternalSound created with an empty first argument. Every other value is a
		// built-in sound.
		if (value.startsWith("playlist")) return new Playlist(value, title, context);
		if (value.equals("select") || value.equals("selectByString")) return new ExternalSound("", title, value);
		return new InternalSound(value, title);
	}

	/** Takes the chosen sound into the record (keeping its category) and refreshes the list. */
	public static void saveSoundSelection(Context context, SoundRecord record, SoundProvider provider, SettingsActivity activity, ListPreference list, BaseBillingFragment fragment, AppState state, boolean useCategory, String category) {
		// The category is saved before assignFrom and put back after it, so a new choice never
		// changes the category.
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
		// For example, with useCategory true, an empty record category and the category
		// "soundNaturalSleep", that category is listed. Otherwise the record's own category is
		// used, and a null one lists every built-in sound.
		String cat = useCategory && (record.category == null || record.category.isEmpty()) ? category : record.category;
		ArrayList<CharSequence> entries = new ArrayList<>();
		ArrayList<CharSequence> values = new ArrayList<>();
		addSoundsFromCategory(context, activity, false, cat, entries, values);
		list.setEntries(entries.toArray(new CharSequence[0]));
		list.setEntryValues(values.toArray(new CharSequence[0]));
		// A sound missing from the rebuilt list leaves the list's value as it was; the summary
		// shows the record's name either way.
		if (values.contains(record.soundName)) list.setValue(record.soundName);
		list.setSummary(record.displayName);
	}

	/**
	 * The categories used for a null category or "soundAll"; their order here is the order in
	 * which the sounds are listed.
	 */
	static final String[] BUILT_IN_SOUND_CATEGORIES = {"soundNaturalWakeup", "soundInstrumentalWakeup", "soundNaturalSleep", "soundHomeSleep", "soundTravelingSleep"};

	/** Adds the sounds of a category (arrays "<category>Entries"/"<category>Values"); "soundAll" adds every built-in category. */
	public static void addSoundsFromCategory(Context context, Activity activity, boolean unused, String category, ArrayList<CharSequence> entries, ArrayList<CharSequence> values) {
		// Categories without both arrays are skipped. Entries and values are appended in parallel,
		// so each pair of arrays must be the same length.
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
		// Every value not in FREE_SOUNDS counts as premium, whatever kind of sound it is.
		return !FREE_SOUNDS.contains(value);
	}

	/** Copies a sound list as strings; without access, premium sounds are marked. */
	public static void fillSoundList(AppState state, CharSequence[] entries, CharSequence[] values, ArrayList<CharSequence> outEntries, ArrayList<CharSequence> outValues, boolean unused, Context context) {
		boolean access = hasProductAccess(context, state);
		for (int i = 0; i < values.length; i++) {
			String label = entries[i].toString();
			// Without access, premium sounds get the premium string in parentheses. Values stay
			// unchanged, so a selection still matches.
			if (!access && isSoundPremium(values[i].toString(), false)) label += " (" + context.getString(R.string.premium) + ")";
			outEntries.add(label);
			outValues.add(values[i].toString());
		}
	}

	public static ListEntries buildSoundEntries(String[] values, String[] entries) {
		// The argument order flips: ListEntries receives entries first, then values.
		return new ListEntries(entries, values);
	}

	public static String describePlaylist(Context context, SoundProvider provider) {
		return provider.getDisplayName();
	}

	/** Access to the product the screen was opened for; a screen without a product is free. */
	static boolean hasProductAccess(Context context, AppState state) {
		// Checked against the stored preferences at call time, so a purchase made meanwhile counts
		// at once.
		return state.inAppInfo == null || state.appSettings.hasDiscountAccess(state.inAppInfo.productId, getAppPreferences(context));
	}

	/**
	 * The premium gate of a preference: without access to the screen's product a change or click
	 * opens the premium screen (request code req) instead, checked at that moment.
	 */
	public static void showSoundPicker(Preference pref, final BaseBillingFragment fragment, final Context context, SettingsActivity activity, final AppState state, final int req, final Preference.OnPreferenceChangeListener change, final Preference.OnPreferenceClickListener click) {
		// Every gated preference gets the default lock icon name here; callers may replace it
		// afterwards.
		pref.getExtras().putString(LOCK_ICON, "lock"); // shown by updateFeaturePreferences while locked
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if (!hasProductAccess(context, state)) {
					// Returning false rejects the change, so the new value is not stored while the
					// premium screen opens.
					fragment.startActivityForClass(req, PremiumPreferenceActivity.class);
					return false;
				}
				// With access, the caller's listener decides; with no listener, the change is
				// accepted.
				return change == null || change.onPreferenceChange(preference, newValue);
			}
		});
		// Only a non-null click listener is wrapped; without one, the preference's click handling
		// is left as it was.
		if (click != null) pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				if (!hasProductAccess(context, state)) {
					fragment.startActivityForClass(req, PremiumPreferenceActivity.class);
					// true marks the click as handled, and the caller's listener does not run.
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
		// The widgets redraw after the save, so they show the stored state.
		saveAppSettings(context, settings);
		refreshWidgets(context);
	}

	public static void logAnalyticsEvent(Context context, String event, String param, FirebaseAnalytics analytics) {
		Bundle bundle = new Bundle();
		// Every event carries its value under the single parameter name "item".
		bundle.putString("item", param);
		analytics.logEvent(event, bundle);
	}

	/** A product id as an analytics-safe key: letters, digits and '_' only. */
	public static String encodeFirebaseKey(String id) {
		// For example, "premium.year-1" becomes "premium_year_1"; a null id throws
		// NullPointerException.
		return id.replaceAll("[^A-Za-z0-9_]", "_");
	}

	// ---- billing ----

	public static SkuDetails findSkuDetails(String productId, List<SkuDetails> skuDetails) {
		// A null list, or an id without details, gives null; the first match wins.
		if (skuDetails != null) for (SkuDetails details : skuDetails) if (details.getSku().equals(productId)) return details;
		return null;
	}

	public static boolean isSubscription(SkuDetails details) {
		return BillingClient.SkuType.SUBS.equals(details.getType());
	}

	public static double getPriceAmount(SkuDetails details) {
		// Prices come in micro-units; for example, 4990000 gives 4.99.
		return details.getPriceAmountMicros() / 1000000.0;
	}

	static List<String> withDiscountIds(AppSettings settings, List<InAppInfo> products) {
		List<String> ids = new ArrayList<>();
		for (InAppInfo product : products) {
			// Every product adds two ids, its own and its discount key, so n products query 2n
			// ids.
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
		// Bundle ids follow the product ids, one each, and the whole list is queried as in-app
		// products.
		for (ProductBundle bundle : settings.allBundles) ids.add(bundle.bundleId);
		client.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(ids).setType(BillingClient.SkuType.INAPP).build(), listener);
	}

	public static void launchPurchaseFlow(BillingClient client, Activity activity, String productId, List skuDetails) {
		SkuDetails details = findSkuDetails(productId, skuDetails);
		// Without details for the id, only a log line is written and no purchase screen opens.
		if (details == null) {
			Logger2.ErrorLog.log("InApp", "no details for " + productId);
			return;
		}
		client.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(details).build());
	}

	/** Marks every owned purchase as unlocked. Returns true when the store could not be asked. */
	public static boolean restorePurchases(BillingClient client, AppSettings settings, Context context) {
		SharedPreferences.Editor editor = getAppPreferences(context).edit();
		// Subscriptions are queried first, then in-app products, both into one editor.
		for (String type : new String[]{BillingClient.SkuType.SUBS, BillingClient.SkuType.INAPP}) {
			Purchase.PurchasesResult result = client.queryPurchases(type);
			// A failed query returns true before apply, so any unlocks already gathered from an
			// earlier type are not written either.
			if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) return true;
			for (Purchase purchase : result.getPurchasesList())
				if (purchase.b() == Purchase.PurchaseState.PURCHASED) settings.setUnlocked(purchase.e(), editor, true);
		}
		editor.apply();
		return false;
	}

	/** The one free trial: unlocks the product for three days, once. */
	public static void unlockWithCallback(String productId, Context context, AppSettings settings, UnlockCallback callback) {
		// A trial that was already taken returns without calling the callback.
		if (settings.testExtensionTaken) return;
		SharedPreferences.Editor editor = getAppPreferences(context).edit();
		// The trial ends exactly 72 hours after this moment, and the taken flag is saved in the
		// same write.
		settings.setTestEndDate(productId, editor, System.currentTimeMillis() + TimeUnit.DAYS.toMillis(3));
		settings.testExtensionTaken = true;
		settings.save(editor);
		editor.apply();
		callback.onUnlocked();
	}

	// ---- extras: breath measurement, install referrer, sunrise shortcut, sun and time shift screens ----

	/** Window setup of a full-screen tool screen: the screen stays on while it is shown. */
	public static void setupActivity(Activity activity) {
		// FLAG_KEEP_SCREEN_ON holds only while this window is visible.
		activity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/** The parameters of a query string ("a=1&b=x%20y"), URL-decoded. */
	public static java.util.Map<String, String> parseQueryParams(String query) throws java.io.UnsupportedEncodingException {
		java.util.Map<String, String> params = new java.util.LinkedHashMap<>();
		for (String pair : query.split("&")) {
			// Only the first '=' splits; for example, "k=a=b" gives k mapped to "a=b". Pairs
			// without '=' or with an empty name are skipped, and URLDecoder also turns '+' into a
			// space.
			int eq = pair.indexOf('=');
			if (eq <= 0) continue;
			// A repeated name keeps its first position in the map but takes its last value.
			params.put(java.net.URLDecoder.decode(pair.substring(0, eq), "UTF-8"), java.net.URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return params;
	}

	/** Asks the launcher to pin a shortcut that opens the app with the given action. */
	public static void createSunriseShortcut(Context context, String id, int icon, int shortLabel, int longLabel, String action) {
		// the alarm that the calling screen edits, by its place in the alarm list
		Intent intent = new Intent(context, WakeupActivity.class).setAction(action).putExtra("editIndex", ((Activity) context).getIntent().getIntExtra("editIndex", 0));
		// context must be an Activity for the cast above. Its intent's editIndex, 0 when missing,
		// is carried in the shortcut's intent.
		androidx.core.content.pm.ShortcutInfoCompat shortcut = new androidx.core.content.pm.ShortcutInfoCompat.Builder(context, id)
				.setIcon(androidx.core.graphics.drawable.IconCompat.createWithResource(context, icon))
				.setShortLabel(context.getString(shortLabel))
				.setLongLabel(context.getString(longLabel))
				.setIntent(intent)
				.build();
		// The result of requestPinShortcut is not checked; a launcher without pinning support
		// makes it return false without pinning anything.
		androidx.core.content.pm.ShortcutManagerCompat.requestPinShortcut(context, shortcut, null);
	}

	/** Picks a time zone in two lists: the main region (the part of the zone id before "/"), then its zones. */
	public static void showRegionPicker(final Context context, String title, final java.util.function.Consumer<String> callback) {
		final String[] ids = java.util.TimeZone.getAvailableIDs();
		java.util.TreeSet<String> regionSet = new java.util.TreeSet<>();
		for (String id : ids) {
			// A region is the part before the first '/'; for example,
			// "America/Argentina/Buenos_Aires" adds "America". Ids without '/' and the Etc/ and
			// SystemV/ groups are left out, and the TreeSet sorts the regions and drops
			// duplicates.
			if (id.indexOf('/') > 0 && !id.startsWith("Etc/") && !id.startsWith("SystemV/")) regionSet.add(id.substring(0, id.indexOf('/')));
		}
		final String[] regions = regionSet.toArray(new String[0]);
		new AlertDialog.Builder(context).setTitle(title).setItems(regions, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				java.util.TreeSet<String> zoneSet = new java.util.TreeSet<>();
				for (String id : ids) {
					// The zones are the full ids under the region prefix, deeper levels included.
					if (id.startsWith(regions[which] + "/")) zoneSet.add(id);
				}
				final String[] zones = zoneSet.toArray(new String[0]);
				new AlertDialog.Builder(context).setTitle(regions[which]).setItems(zones, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The inner which hides the outer one and indexes zones.
						callback.accept(zones[which]);
					}
				}).show();
			}
		}).show();
	}

	/** The zone's label with its offset from GMT at the given time, e.g. "Asia/Tokyo (GMT+09:00)". */
	public static String formatTimeZone(String zoneId, String label, long time) {
		java.util.TimeZone zone = java.util.TimeZone.getTimeZone(zoneId);
		// Daylight time is judged at the given instant, so the same zone can show different
		// offsets over the year.
		return label + " (" + zone.getDisplayName(zone.inDaylightTime(new Date(time)), java.util.TimeZone.SHORT) + ")";
	}

	/**
	 * Picks a place: by name from the city file (each found city shown with today's sunrise there, from sunCalc), or
	 * detected by the device ("Detect").
	 */
	public static void showLocationPicker(final Context context, final Activity activity, PreferenceFragment fragment, final permissions.PermissionRequester options, final org.shredzone.commons.suncalc.SunTimes.Parameters sunCalc, app.location.SavedLocation current, final app.location.LocationPickerCallback callback) {
		final EditText text = new EditText(context);
		// The search text is prefilled with the current place's name up to the first comma.
		if (current != null) text.setText(current.displayName.split(",")[0]);
		new AlertDialog.Builder(context).setMessage(R.string.enter_city).setView(text)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						final app.showweather.CityResult[] cities = app.showweather.CitySearch.search(text.getText().toString(),
								context.getResources().openRawResource(getRawResourceId(context, "city")), 300);
						// With no match, a notice is shown and the picker ends.
						if (cities.length == 0) {
							showInfoDialog(context.getString(R.string.no_city_found), context);
							return;
						}
						CharSequence[] labels = new CharSequence[cities.length];
						SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.getDefault());
						for (int i = 0; i < cities.length; i++) {
							// Sunrise is computed for today at each city. A null rise leaves the
							// label without a time, and the time is formatted as HH:mm in the
							// device's zone.
							java.time.ZonedDateTime rise = sunCalc.at(cities[i].latitude, cities[i].longitude).today().oneDay().execute().getRise();
							labels[i] = cities[i].toString() + (rise != null ? " (" + String.format(context.getString(R.string.sunrise_at), format.format(new Date(rise.toInstant().toEpochMilli()))) + ")" : "");
						}
						new AlertDialog.Builder(context).setTitle(R.string.make_selection).setItems(labels, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// A place found by name is passed with takeTimeZone false, and
								// only its coordinates and display name are filled in.
								app.location.SavedLocation picked = new app.location.SavedLocation("city");
								picked.location.setLatitude(cities[which].latitude);
								picked.location.setLongitude(cities[which].longitude);
								picked.displayName = cities[which].toString();
								callback.onLocationPicked(picked, false, false);
							}
						}).show();
					}
				})
				.setNeutralButton(R.string.detect, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new app.showweather.LocationFinder().findLocation(new app.location.LocationCallback() {
							@Override
							public void onLocationFound(app.location.SavedLocation result) {
								// A null result shows a notice; a detected place is passed with
								// takeTimeZone true.
								if (result == null) showInfoDialog(context.getString(R.string.could_not_detect) + "\n\n" + context.getString(R.string.gps_only), context);
								else callback.onLocationPicked(result, true, false);
							}
						}, activity, context, options, getAppPreferences(context), true, false);
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
	}

	/** Asks whether to use the place; yes runs onConfirm. */
	public static void confirmLocation(Context context, app.location.SavedLocation location, final Runnable onConfirm) {
		new AlertDialog.Builder(context).setMessage(String.format(context.getString(R.string.use_location), location.displayName))
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onConfirm.run();
					}
				})
				.setNegativeButton(R.string.no, null)
				.show();
	}

	/** "Sunrise +10 min, <day of the next wake-up>, <place>"; "" while the alarm has no place. */
	public static String describeSunDetail(Context context, AlarmSettings alarm) {
		// Alarms without a sundial give "" before any string is built.
		if (!alarm.usesSundial()) return "";
		String sun = context.getString(alarm.shiftType == AlarmSettings.ShiftType.SUNRISE ? R.string.sunrise : R.string.sunset);
		// The day shown is the current time passed through toDisplayTime and then toLocalTime; the
		// displacement minutes are inserted unchanged.
		long day = alarm.toLocalTime(alarm.toDisplayTime(System.currentTimeMillis()));
		String date = android.text.format.DateUtils.formatDateTime(context, day, android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_SHOW_WEEKDAY | android.text.format.DateUtils.FORMAT_SHOW_YEAR);
		return String.format(context.getString(R.string.sun_time_detail), sun, alarm.sundialDisplaceMinutes, date + ", " + alarm.sundialLocation.displayName);
	}

	/** Date and wake-up time, with withZone the zone of a time shift's target ("Mon, 3 Jun 07:00 Asia/Tokyo"). */
	public static String formatDisplayTime(Context context, AppSettings settings, AlarmSettings alarm, long time, boolean withZone) {
		SimpleDateFormat format = new SimpleDateFormat("EEE, d MMM " + settings.getTimeFormat(), Locale.getDefault());
		// Only time shifts use the target zone. Any other alarm keeps the default zone, whose id
		// is what withZone appends.
		if (alarm.shiftType == AlarmSettings.ShiftType.TIME_SHIFT) format.setTimeZone(java.util.TimeZone.getTimeZone(alarm.targetTimeZone));
		return format.format(new Date(time)) + (withZone ? " " + format.getTimeZone().getID() : "");
	}

	/** Start and final wake-up time of the shift or change and the days it takes. */
	public static String describeAlarmShort(Context context, AppSettings settings, AlarmSettings alarm) {
		List<Long> times = wakeupTimes(alarm);
		SimpleDateFormat format = new SimpleDateFormat(settings.getTimeFormat(), Locale.getDefault());
		// The first and last entries of wakeupTimes are the start and the final wake-up.
		return String.format(context.getString(R.string.time_shift_summary), format.format(new Date(times.get(0))), format.format(new Date(times.get(times.size() - 1))), alarm.getShiftDays());
	}

	/** describeAlarmShort with the minutes a day. */
	public static String describeAlarm(Context context, AppSettings settings, AlarmSettings alarm) {
		List<Long> times = wakeupTimes(alarm);
		SimpleDateFormat format = new SimpleDateFormat(settings.getTimeFormat(), Locale.getDefault());
		return String.format(context.getString(R.string.time_shift_summary_step), format.format(new Date(times.get(0))), format.format(new Date(times.get(times.size() - 1))), alarm.getShiftDays(), alarm.getStepMinutes());
	}

	/** One line per day of the shift or change: date and wake-up time on the device clock, with the bed time when the hours of sleep are kept. */
	public static String buildWakeupSchedule(Context context, AppSettings settings, AlarmSettings alarm) {
		SimpleDateFormat dayFormat = new SimpleDateFormat("EEE, d MMM ", Locale.getDefault());
		SimpleDateFormat timeFormat = new SimpleDateFormat(settings.getTimeFormat(), Locale.getDefault());
		StringBuilder schedule = new StringBuilder();
		for (long time : wakeupTimes(alarm)) {
			schedule.append(dayFormat.format(new Date(time))).append(timeFormat.format(new Date(time)));
			// Bed time is the wake-up minus sleepHours hours; for example, 06:30 with 8 hours
			// gives 22:30 the evening before.
			if (alarm.useSleepHours) schedule.append(", ").append(String.format(context.getString(R.string.bed_time), timeFormat.format(new Date(time - TimeUnit.HOURS.toMillis(alarm.sleepHours)))));
			schedule.append('\n');
		}
		return schedule.toString();
	}

	/**
	 * The wake-up of each day from the start to the target: the start time moves by the step a day (the last day by
	 * the rest) until it has moved the whole range.
	 */
	public static List<Long> wakeupTimes(AlarmSettings alarm) {
		long range = alarm.getShiftRange();
		// The step is at least 1 minute, so a step of 0 still moves the time.
		long step = TimeUnit.MINUTES.toMillis(Math.max(alarm.getStepMinutes(), 1));
		int days = alarm.getShiftDays();
		long target = alarm.getTargetTime();
		// the start time on the day before the target, as the device clock reads it: the target minus the range
		java.util.Calendar first = java.util.Calendar.getInstance();
		// For example, a target of 7:00 on day 5, a range of +60 min and 4 days put first at 6:00
		// on day 1.
		first.setTimeInMillis(target - range);
		first.add(java.util.Calendar.DATE, -days);
		List<Long> times = new ArrayList<>();
		for (int day = 0; day <= days; day++) {
			// The move is min(step x day, |range|) with the sign of range. For example, a
			// 15-minute step gives 0, 15, 30, 45 and 60 minutes, so day 4 lands on 7:00; a
			// negative range moves earlier.
			long moved = Math.min(step * day, Math.abs(range)) * Long.signum(range);
			java.util.Calendar c = (java.util.Calendar) first.clone();
			// Days are added on the calendar, so across a daylight saving change the wall-clock
			// time is kept rather than stepping exactly 24 hours.
			c.add(java.util.Calendar.DATE, day);
			times.add(c.getTimeInMillis() + moved);
		}
		return times;
	}

	/** The alarm with the start of its gentle time change fixed: the wake-up time it has when the change is first looked at, from that day. */
	public static AlarmSettings getDefaults(AlarmSettings alarm) {
		// A start hour below 0 marks an unset start. Once set it is never changed here, and the
		// same object is returned.
		if (alarm.timeChangeStartHour < 0) {
			alarm.timeChangeStartHour = alarm.wakeUpHour;
			alarm.timeChangeStartMinute = alarm.wakeUpMinute;
			alarm.timeChangeStartDate = System.currentTimeMillis();
		}
		return alarm;
	}
}
