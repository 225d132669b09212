/*
 * Lets the user edit the alarm's snooze options. onCreate loads the snooze preference screen,
 * fills each control from settings.alarm and attaches a listener that writes the value back and
 * calls applySettings. Some controls are wired directly, others through AppHelper.showSoundPicker,
 * which gets either a change listener or a click listener. Two counts are typed into a number
 * dialog and rounded to whole numbers. refreshUi recomputes summaries and enabled states: almost
 * every control depends on snoozePossible, and auto time also needs snoozeAutoEnabled.
 */
package com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;

import app.main.AppHelper;
import app.main.FloatCallback;

import com.gallatra.countdowns.R;

import base.BaseSettingsActivity;

public class SnoozeSettingsActivity extends BaseSettingsActivity {


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The activity keeps no reference to the fragment, unlike the light screen, since it has
		// no state to save.
		attachFragment(new SnoozeSettingsFragment(), savedInstanceState);
	}

	/**
	 * Fragment building the snooze preferences and keeping their summaries in sync.
	 */
	public static class SnoozeSettingsFragment extends BaseSettingsFragment {

		SwitchPreference possiblePreference;
		Preference possibleTimesPreference;
		ListPreference lengthPreference;
		Preference autoTimePreference;
		SwitchPreference autoEnabledPreference;
		ListPreference shortenPreference;
		ListPreference possibleMinutesPreference;
		ListPreference rampPreference;
		EditTextPreference textPreference;
		ListPreference modesPreference;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			addPreferencesFromResource(R.xml.pref_snooze);

			// toggle to enable or disable

			possiblePreference = (SwitchPreference) findPreference("snoozePossible");
			possiblePreference.setChecked(settings.alarm.snoozePossible);
			possiblePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					settings.alarm.snoozePossible = (Boolean) newValue;
					applySettings();
					return true;
				}
			});

			// auto enabled

			autoEnabledPreference = (SwitchPreference) findPreference("snoozeAutoEnabled");
			autoEnabledPreference.setChecked(settings.alarm.snoozeAutoEnabled);
			AppHelper.showSoundPicker(autoEnabledPreference, this, context, activity, purchaseHelper, 901,
					new Preference.OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(Preference preference, Object newValue) {
							settings.alarm.snoozeAutoEnabled = (Boolean) newValue;
							applySettings();
							return true;
						}
					}, null);

			// auto time
			autoTimePreference = findPreference("snoozeAutoTime");
			// A null change listener is passed with a click listener, since this value comes from
			// a dialog, not from the preference itself.
			AppHelper.showSoundPicker(autoTimePreference, this, context, activity, purchaseHelper, 901, null, new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// The dialog opens with the current value as text. The two false flags are
					// passed unchanged to AppHelper.
					AppHelper.showNumberInputDialog(context, context.getString(R.string.enter_number), String.valueOf(settings.alarm.snoozeAutoTime), false, false, new FloatCallback() {
						@Override
						public void onNumberEntered(float value) {
							// The float from the dialog is rounded, so 2.6 is stored as 3 and 2.4
							// as 2.
							settings.alarm.snoozeAutoTime = Math.round(value);
							applySettings();
						}
					});
					// Returning false leaves the click unconsumed. The value changes only through
					// the dialog callback.
					return false;
				}
			});


			// length

			lengthPreference = (ListPreference) findPreference("snoozeLengthMinutes");
			lengthPreference.setValue(String.valueOf(settings.alarm.snoozeLengthMinutes));
			AppHelper.showSoundPicker(lengthPreference, this, context, activity, purchaseHelper, 901, new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// List values are strings such as "5", parsed to the int minutes stored in
					// settings.alarm.
					settings.alarm.snoozeLengthMinutes = Integer.valueOf((String)newValue);
					applySettings();
					return true;
				}
			}, null);

			// possible Times

			possibleTimesPreference = findPreference("snoozePossibleTimes");
			AppHelper.showSoundPicker(possibleTimesPreference, this, context, activity, purchaseHelper, 901, null, new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// Same dialog and rounding as auto time, but it writes the snooze count limit.
					AppHelper.showNumberInputDialog(context, context.getString(R.string.enter_number), String.valueOf(settings.alarm.snoozePossibleTimes), false, false, new FloatCallback() {
						@Override
						public void onNumberEntered(float value) {
							settings.alarm.snoozePossibleTimes = Math.round(value);
							applySettings();
						}
					});
					return false;
				}
			});

			// possible minutes

			possibleMinutesPreference = (ListPreference) findPreference("snoozePossibleMinutes");
			possibleMinutesPreference.setValue(String.valueOf(settings.alarm.snoozePossibleMinutes));
			// Unlike its neighbours, this list is wired directly and not through showSoundPicker.
			possibleMinutesPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					settings.alarm.snoozePossibleMinutes = Integer.valueOf((String)newValue);
					applySettings();
					return true;
				}
			});

			// shorten

			shortenPreference = (ListPreference) findPreference("snoozeShortenMinutes");
			shortenPreference.setValue(String.valueOf(settings.alarm.snoozeShortenMinutes));
			AppHelper.showSoundPicker(shortenPreference, this, context, activity, purchaseHelper, 901, new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					settings.alarm.snoozeShortenMinutes = Integer.valueOf((String)newValue);
					applySettings();
					return true;
				}
			}, null);

			// ramp

			rampPreference = (ListPreference) findPreference("rampDurationMinutesAfterSnooze");
			rampPreference.setValue(String.valueOf(settings.alarm.rampDurationMinutesAfterSnooze));
			AppHelper.showSoundPicker(rampPreference, this, context, activity, purchaseHelper, 901, new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					settings.alarm.rampDurationMinutesAfterSnooze = Integer.valueOf((String)newValue);
					applySettings();
					return true;
				}
			}, null);

			// snooze text

			textPreference = (EditTextPreference) findPreference("snoozeText");
			// Free text is stored as entered, with no parsing.
			textPreference.setText(settings.alarm.snoozeText);
			textPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					settings.alarm.snoozeText = (String)newValue;
					applySettings();
					return true;
				}
			});

			// snooze modes

			modesPreference = (ListPreference) findPreference("snoozeModes");
			// Modes are kept as the list's string value itself, not converted to a number.
			modesPreference.setValue(settings.alarm.snoozeModes);
			modesPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					settings.alarm.snoozeModes = (String)newValue;
					applySettings();
					return true;
				}
			});


			// Called after every field is assigned, because refreshUi dereferences them all.
			refreshUi();
		}

		@Override
		public void refreshUi(){
			// With snoozePossible off, every dependent control is disabled and only the main
			// switch stays active.
			lengthPreference.setEnabled(settings.alarm.snoozePossible);
			// Summaries show the list entry title whose value equals the stored int, not the bare
			// number.
			lengthPreference.setSummary(AppHelper.findIntEntryTitle(settings.alarm.snoozeLengthMinutes, lengthPreference));
			possibleMinutesPreference.setEnabled(settings.alarm.snoozePossible);
			possibleMinutesPreference.setSummary(AppHelper.findIntEntryTitle(settings.alarm.snoozePossibleMinutes, possibleMinutesPreference));
			possibleTimesPreference.setEnabled(settings.alarm.snoozePossible);
			// The limit count is put into a localized format string.
			possibleTimesPreference.setSummary(String.format(context.getString(R.string.limit_to_snoozes), settings.alarm.snoozePossibleTimes));
			shortenPreference.setEnabled(settings.alarm.snoozePossible);
			shortenPreference.setSummary(String.format(activity.getString(R.string.snooze_shorten_summary), AppHelper.findIntEntryTitle(settings.alarm.snoozeShortenMinutes, shortenPreference)));
			modesPreference.setEnabled(settings.alarm.snoozePossible);
			modesPreference.setSummary(AppHelper.findStringEntryTitle(settings.alarm.snoozeModes, modesPreference));
			rampPreference.setEnabled(settings.alarm.snoozePossible);
			// A start offset of 0 is passed because the ramp after snooze has no start minutes of
			// its own.
			rampPreference.setSummary(AppHelper.formatRampSummary(context, 0, settings.alarm.rampDurationMinutesAfterSnooze));
			autoEnabledPreference.setEnabled(settings.alarm.snoozePossible);
			// Auto time is usable only when snoozing is allowed and auto snooze is on. Its summary
			// is updated even while it is disabled.
			autoTimePreference.setSummary(String.format(context.getString(R.string.snooze_auto_summary), settings.alarm.snoozeAutoTime));
			autoTimePreference.setEnabled(settings.alarm.snoozePossible && settings.alarm.snoozeAutoEnabled);
			textPreference.setEnabled(settings.alarm.snoozePossible);
			// The summary shows the snooze text itself.
			textPreference.setSummary(settings.alarm.snoozeText);
		}

	}

}
