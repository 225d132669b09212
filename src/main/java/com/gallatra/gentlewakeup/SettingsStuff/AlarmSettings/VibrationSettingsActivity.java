/*
 * Hosts the alarm vibration settings. The activity builds the fragment and hands it the
 * DeviceCapabilities instance used for test buzzes. The fragment seeds each preference from
 * settings.alarm. Each listener stores the new value in its field and calls applySettings to
 * redraw and save; interval and length changes also play a short buzz using the new values.
 * refreshUi enables or disables all six timing rows by vibrationActive and fills their summaries
 * from the stored numbers.
 */
package com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;

import base.BaseSettingsActivity;
import app.audio.DeviceCapabilities;
import app.main.AppHelper;

import com.gallatra.countdowns.R;

public class VibrationSettingsActivity extends BaseSettingsActivity
{
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    VibrationSettingsFragment fragment=new VibrationSettingsFragment();
    attachFragment(fragment, savedInstanceState);

    // Set after attaching; the fragment reads it only inside the interval and length listeners.
    fragment.vibrator=DeviceCapabilities.getInstance(this);
  }

  public static class VibrationSettingsFragment extends BaseSettingsFragment
  {
    public DeviceCapabilities vibrator;

    SwitchPreference activeSwitch;
    ListPreference startMinutes;
    ListPreference startIntervalSeconds;
    ListPreference finalIntervalSeconds;
    ListPreference startLengthMilliseconds;
    ListPreference finalLengthMilliseconds;
    ListPreference rampDurationMinutes;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
      super.onCreate(savedInstanceState);
      addPreferencesFromResource(R.xml.pref_vibration);

      activeSwitch = (SwitchPreference) findPreference("vibrationActive");
      activeSwitch.setChecked(settings.alarm.vibrationActive);
      activeSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
      {
        public boolean onPreferenceChange(final Preference preference, Object newValue)
        {
          // Toggling vibration saves the alarm and lets refreshUi enable or grey out the rows
          // below.
          settings.alarm.vibrationActive = (boolean) newValue;
          applySettings();
          return true;
        }
      });

      startMinutes = (ListPreference) findPreference("vibrationStartMinutes");
      startMinutes.setValue(String.valueOf(settings.alarm.vibrationStartMinutes));
      // Uses the same helper and request code 901 as the sound screen's start time; its listener
      // parses the chosen string to minutes.
      AppHelper.showSoundPicker(
        startMinutes,
        this,
        context,
        activity,
        purchaseHelper,
        901,
        new Preference.OnPreferenceChangeListener()
        {
          public boolean onPreferenceChange(final Preference preference, Object newValue)
          {
            settings.alarm.vibrationStartMinutes = Integer.valueOf((String) newValue);
            applySettings();
            return true;
          }
        },
        null);

      rampDurationMinutes = (ListPreference) findPreference("vibrationRampDurationMinutes");
      rampDurationMinutes.setValue(String.valueOf(settings.alarm.vibrationRampDurationMinutes));
      rampDurationMinutes.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
      {
        public boolean onPreferenceChange(final Preference preference, Object newValue)
        {
          settings.alarm.vibrationRampDurationMinutes = Integer.valueOf((String) newValue);
          applySettings();
          return true;
        }
      });

      startIntervalSeconds = (ListPreference) findPreference("vibrationStartIntervalSeconds");
      startIntervalSeconds.setValue(String.valueOf(settings.alarm.vibrationStartIntervalSeconds));
      startIntervalSeconds.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
        public boolean onPreferenceChange(final Preference preference, Object newValue) {
          // The field is written before the buzz, so the pattern uses the new interval together
          // with the stored start length.
          settings.alarm.vibrationStartIntervalSeconds = Integer.valueOf((String) newValue);
          applySettings();
          // Intervals over 5 seconds get no preview. Example: a length of 400 and an interval of 3
          // build the array {0, 400, 3000, 400}.
          if (settings.alarm.vibrationStartIntervalSeconds <= 5) vibrator.vibratePattern(new long[]{
            0,
            settings.alarm.vibrationStartLengthMilliseconds,
            settings.alarm.vibrationStartIntervalSeconds * 1000,
            settings.alarm.vibrationStartLengthMilliseconds
          }, -1);
          return true;
        }
      });

      finalIntervalSeconds = (ListPreference) findPreference("vibrationFinalIntervalSeconds");
      finalIntervalSeconds.setValue(String.valueOf(settings.alarm.vibrationFinalIntervalSeconds));
      finalIntervalSeconds.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
        public boolean onPreferenceChange(final Preference preference, Object newValue) {
          settings.alarm.vibrationFinalIntervalSeconds = Integer.valueOf((String) newValue);
          applySettings();
          // The final stage gets the same preview, built from the final length and interval.
          if (settings.alarm.vibrationFinalIntervalSeconds <= 5) vibrator.vibratePattern(new long[]{
            0,
            settings.alarm.vibrationFinalLengthMilliseconds,
            settings.alarm.vibrationFinalIntervalSeconds * 1000,
            settings.alarm.vibrationFinalLengthMilliseconds
          }, -1);
          return true;
        }
      });

      startLengthMilliseconds = (ListPreference) findPreference("vibrationStartLengthMilliseconds");
      startLengthMilliseconds.setValue(String.valueOf(settings.alarm.vibrationStartLengthMilliseconds));
      startLengthMilliseconds.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
        public boolean onPreferenceChange(final Preference preference, Object newValue) {
          settings.alarm.vibrationStartLengthMilliseconds = Integer.valueOf((String) newValue);
          applySettings();
          // A length change buzzes once for the newly stored length.
          vibrator.vibrateFor(settings.alarm.vibrationStartLengthMilliseconds);
          return true;
        }
      });

      finalLengthMilliseconds = (ListPreference) findPreference("vibrationFinalLengthMilliseconds");
      finalLengthMilliseconds.setValue(String.valueOf(settings.alarm.vibrationFinalLengthMilliseconds));
      finalLengthMilliseconds.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
        public boolean onPreferenceChange(final Preference preference, Object newValue) {
          settings.alarm.vibrationFinalLengthMilliseconds = Integer.valueOf((String) newValue);
          applySettings();
          vibrator.vibrateFor(settings.alarm.vibrationFinalLengthMilliseconds);
          return true;
        }
      });

      refreshUi();
    }

    @Override
    public void refreshUi()
    {
      startMinutes.setEnabled(settings.alarm.vibrationActive);
      // The start time is shown inside the shared increment_gently_time string.
      startMinutes.setSummary(String.format(this.context.getString(R.string.increment_gently_time), AppHelper.formatStartMinutes(context, settings.alarm.vibrationStartMinutes)));

      rampDurationMinutes.setEnabled(settings.alarm.vibrationActive);
      rampDurationMinutes.setSummary(AppHelper.formatRampSummary(
          context,
          settings.alarm.vibrationStartMinutes,
          settings.alarm.vibrationRampDurationMinutes));

      startIntervalSeconds.setEnabled(settings.alarm.vibrationActive);
      // Each summary is the list title whose value matches the stored number.
      startIntervalSeconds.setSummary(AppHelper.findIntEntryTitle(settings.alarm.vibrationStartIntervalSeconds, startIntervalSeconds));
      finalIntervalSeconds.setEnabled(settings.alarm.vibrationActive);
      finalIntervalSeconds.setSummary(AppHelper.findIntEntryTitle(settings.alarm.vibrationFinalIntervalSeconds, finalIntervalSeconds));
      startLengthMilliseconds.setEnabled(settings.alarm.vibrationActive);
      startLengthMilliseconds.setSummary(AppHelper.findIntEntryTitle(settings.alarm.vibrationStartLengthMilliseconds, startLengthMilliseconds));
      finalLengthMilliseconds.setEnabled(settings.alarm.vibrationActive);
      finalLengthMilliseconds.setSummary(AppHelper.findIntEntryTitle(settings.alarm.vibrationFinalLengthMilliseconds, finalLengthMilliseconds));
    }
  }
}
