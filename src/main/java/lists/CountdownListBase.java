/*
 * Base for list screens built from plain Preference rows on a screen that onCreate creates.
 * Subclasses supply getItems and compareItems and override the empty hooks. refreshUi is the
 * single rebuild path: it reloads, sorts getItems in place and recreates every row, so each click
 * handler refers to a position in the sorted list. Edits go straight to the list that getItems
 * returns, and refreshList then rebuilds the screen.
 */
package lists;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.gallatra.countdowns.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.main.AppHelper;
import app.settings.AppState;
import app.settings.BaseBillingFragment;

/**
 * An editable list screen (countdowns, playlist sounds): one row per item, sorted with
 * compareItems; a row opens the item, "+" adds one. A list with a name (a playlist) also shows
 * its name, a clear entry and asks before removing a tapped item.
 */
public abstract class CountdownListBase extends BaseBillingFragment {
	/**
	 * showTitle and showSubtitle control the action bar texts, and showSubtitle also adds the mode
	 * row.
	 */
	public boolean showSearch, showFilter, showTitle, showSubtitle;
	// the same state object as purchaseHelper
	public final AppState appState = purchaseHelper;

	public abstract int compareItems(Object left, Object right);

	public abstract List getItems();

	public void onSearchChanged(String query) {}

	public void addCountdown() {}

	public String getTitle() { return null; }

	public String getSubtitle() { return null; }

	public void showModeDialog() {}

	/**
	 * The default label is the item's toString, or "null" for a null item.
	 */
	public String getItemLabel(int position) { return String.valueOf(getItems().get(position)); }

	public void reloadActiveCountdowns() {}

	public void openCountdown(final int index) {
		// Default tap action: after confirmation it removes the item at that sorted position,
		// calls onItemRemoved, then rebuilds.
		new AlertDialog.Builder(context).setMessage(R.string.remove_entry)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						getItems().remove(index);
						onItemRemoved(index);
						refreshList();
					}
				})
				.setNegativeButton(R.string.cancel, null).show();
	}

	public void setPlayListName(String name) {}

	public String getPlayListName() { return null; }

	public String getDescription() { return null; }

	public void onListCleared() {}

	public void onItemRemoved(int index) {}

	/**
	 * The item is appended unsorted; the rebuild sorts it into place.
	 */
	public void addSelectedProvider(Object item) {
		getItems().add(item);
		refreshList();
	}

	public int indexOf(Object item) {
		return getItems().indexOf(item);
	}

	/** Saves the app settings that hold the list. */
	public void persist() {
		// Only the app settings held by purchaseHelper are written.
		AppHelper.saveAppSettings(context, purchaseHelper.appSettings);
	}

	public void refreshList() {
		refreshUi();
	}

	public void updateActionBar() {
		ActionBar bar = activity.getActionBar();
		if (bar == null) return;
		if (showTitle) bar.setTitle(getTitle());
		if (showSubtitle) bar.setSubtitle(getSubtitle());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The screen must exist before refreshUi, which clears and refills it.
		setPreferenceScreen(getPreferenceManager().createPreferenceScreen(context));
		refreshUi();
		updateActionBar();
	}

	@Override
	public void refreshUi() {
		// The reload runs before sorting, so newly active countdowns are sorted and shown as well.
		reloadActiveCountdowns();
		// Sorting changes the list getItems returns, so that list must be modifiable, and its new
		// order is what the later row indices refer to.
		Collections.sort(getItems(), new Comparator<Object>() {
			@Override
			public int compare(Object l, Object r) {
				return compareItems(l, r);
			}
		});
		PreferenceScreen screen = getPreferenceScreen();
		screen.removeAll();
		if (getPlayListName() != null) {
			EditTextPreference name = new EditTextPreference(context);
			// The preference is not persistent; the name is kept only through setPlayListName, not
			// in SharedPreferences.
			name.setPersistent(false);
			name.setKey("listName");
			name.setTitle(R.string.name);
			name.setSummary(getPlayListName());
			name.setText(getPlayListName());
			name.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					setPlayListName((String) newValue);
					preference.setSummary((String) newValue);
					// Returning true lets the preference keep the typed text.
					return true;
				}
			});
			screen.addPreference(name);
		}
		if (getDescription() != null) addRow(screen, "description", getDescription(), null);
		if (showSubtitle) addRow(screen, "mode", getSubtitle(), new Runnable() { public void run() { showModeDialog(); } });
		for (int i = 0; i < getItems().size(); i++) {
			final int index = i;
			// Keys "item0" to "itemN-1" follow the sorted order, and each row captures its own
			// index.
			addRow(screen, "item" + i, getItemLabel(i), new Runnable() { public void run() { openCountdown(index); } });
		}
		addRow(screen, "add", context.getString(R.string.add_entry), new Runnable() { public void run() { addCountdown(); } });
		// Clearing skips the confirmation that a single removal asks for.
		if (getPlayListName() != null && getItems().size() > 0)
			addRow(screen, "clear", context.getString(R.string.clear_list), new Runnable() {
				public void run() {
					getItems().clear();
					onListCleared();
					refreshList();
				}
			});
	}

	void addRow(PreferenceScreen screen, String key, String title, final Runnable onClick) {
		Preference row = new Preference(context);
		row.setKey(key);
		row.setTitle(title);
		// A row without an action, such as the description, is shown but does nothing on click.
		// Returning true marks a click as handled.
		if (onClick != null) row.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				onClick.run();
				return true;
			}
		});
		screen.addPreference(row);
	}
}
