/*
 * Hosts the alarm sound settings. The activity builds the fragment, gives it a SoundManager for
 * previews, and stops any preview on back or destroy. The fragment seeds each preference from
 * settings.alarm, and most listeners write one field and then call applySettings, which redraws
 * through refreshUi and saves. Picking a sound provider stops playback and resolves the provider.
 * Only after the provider's menu action completes does it play a preview, pass the selection on
 * and save. refreshUi greys out the timing, sound, volume and speaker rows when sound is off, and
 * the second sound row when soundChangeFinal is off.
 */
package com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.view.View;
import android.widget.SeekBar;

import base.BaseSettingsActivity;
import app.audio.SoundManager;
import app.main.AppHelper;
import slider.SliderListener;
import playlist.CompletionCallback;
import playlist.SoundProvider;

import com.gallatra.countdowns.R;

import net.jayschwa.android.preference.SliderPreference;

public class SoundSettingsActivity extends BaseSettingsActivity
{
  SoundSettingsFragment fragment;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    fragment=new SoundSettingsFragment();
    attachFragment(fragment, savedInstanceState);

    // The player is set after attaching; the fragment uses it only from preference and slider
    // events.
    fragment.soundPlayer = new SoundManager(this);
  }

  @Override
  public void onBackPressed()
  {
    fragment.soundPlayer.stop();

    super.onBackPressed();
  }

  @Override
  protected void onDestroy()
  {
    // A preview still playing when the screen goes (rotated, or left another way) ends here.
    fragment.soundPlayer.stop();
    super.onDestroy();
  }

  public static class SoundSettingsFragment extends BaseSettingsFragment implements SliderListener
  {
    SwitchPreference activeSwitch;
    ListPreference startMinutes;
    ListPreference rampDurationMinutes;
    ListPreference[] providers,categories;
    SliderPreference snoozeVolume,finalVolume;
    SwitchPreference forceSpeakers,changeFinal;;

    public SoundManager soundPlayer;

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
      super.onCreate(savedInstanceState);
      addPreferencesFromResource(R.xml.pref_sound);

      // Both arrays get one slot per sound entry; refreshUi reads slots 0 and 1, so at least two
      // entries are needed.
      providers=new ListPreference[settings.alarm.soundEntries.length];
      categories=new ListPreference[settings.alarm.soundEntries.length];

      activeSwitch = (SwitchPreference) findPreference("soundActive");
      activeSwitch.setChecked(settings.alarm.soundActive);
      activeSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
      {
        public boolean onPreferenceChange(final Preference preference, Object newValue)
        {
          settings.alarm.soundActive = (boolean) newValue;
          applySettings();
          return true;
        }
      });

      // the increment fields
      startMinutes = (ListPreference) findPreference("soundStartMinutes");
      startMinutes.setValue(String.valueOf(settings.alarm.soundStartMinutes));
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
            // The list value arrives as a string and is parsed to whole minutes before saving.
            settings.alarm.soundStartMinutes = Integer.valueOf((String) newValue);
            applySettings();
            return true;
          }
        },
        null);
      
      rampDurationMinutes = (ListPreference) findPreference("soundRampDurationMinutes");
      rampDurationMinutes.setValue(String.valueOf(settings.alarm.soundRampDurationMinutes));
      rampDurationMinutes.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
      {
        public boolean onPreferenceChange(final Preference preference, Object newValue)
        {
          settings.alarm.soundRampDurationMinutes = Integer.valueOf((String) newValue);
          applySettings();
          return true;
        }
      });

      // alarm tunes configuration
      for(int soundIndex = 0; soundIndex < settings.alarm.soundEntries.length; soundIndex++)
      {
        providers[soundIndex] = (ListPreference) findPreference("soundProvider" + String.valueOf(soundIndex));
        categories[soundIndex] = (ListPreference) findPreference("soundCategory" + String.valueOf(soundIndex));
        
        // In the pro build, both rows of each entry leave the screen and get no listeners;
        // otherwise they are seeded and wired.
        if(AppHelper.isProBuild())
        {
          AppHelper.removePreferenceFromTree(SoundSettingsFragment.this, providers[soundIndex]);
          AppHelper.removePreferenceFromTree(SoundSettingsFragment.this, categories[soundIndex]);
        }
        else
        {
          categories[soundIndex].setValue(settings.alarm.soundEntries[soundIndex].category);
          categories[soundIndex].setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
          {
            public boolean onPreferenceChange(final Preference preference, Object newValue)
            {
              // The loop index changes on every pass, so the anonymous listener cannot capture it
              // and instead finds its row by comparing the changed preference with each stored
              // category. A preference not in the array would leave position at -1, and the index
              // below would then throw.
              int position = -1;
              for(int soundIndex = 0; soundIndex < settings.alarm.soundEntries.length; soundIndex++)
              {
                if(preference.equals(SoundSettingsFragment.this.categories[soundIndex]))
                {
                  position = soundIndex;
                }
              }
              settings.alarm.soundEntries[position].category = (String) newValue;
              // After the category changes, the entry is re-applied to its provider row before
              // saving.
              refreshProvider(position);
              applySettings();

              return true;
            }
          });

          // Wiring happens per index, yet each listener still looks up its own position when it
          // fires.
          refreshProvider(soundIndex);

          setupProviderListener(soundIndex);
        }        
      }
      
      // those fields which just require the UI to be refreshed
      
      finalVolume = (SliderPreference)findPreference("soundFinalVolume");
      finalVolume.d(settings.alarm.soundFinalVolume);
      finalVolume.n = this;
      finalVolume.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
      {
        // Setting a new volume stops any running preview before saving.
        public boolean onPreferenceChange(Preference preference, final Object newValue)
        {
        	settings.alarm.soundFinalVolume=(Float)newValue;
        	soundPlayer.stop();
        	applySettings();
          return true;
        }
      });

      finalVolume.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
      {
        @Override
        public boolean onPreferenceClick(Preference preference)
        {
          // Clicking previews the first sound entry at the final volume. The fragment's
          // SliderListener methods below change the playing volume and stop it.
          soundPlayer.playSound(context, settings.alarm.soundFinalVolume,true, purchaseHelper.appSettings.nightModeSoundUseSystemVolume,purchaseHelper.appSettings.nightModeSoundUseSystemVolume,settings.alarm.soundEntries[0].createSound(context), settings.alarm.getSoundStepCount(), true);
          return true;
        }
      });

      snoozeVolume = (SliderPreference)findPreference("soundSnoozeVolume");
      snoozeVolume.d(settings.alarm.soundSnoozeVolume);
      snoozeVolume.n=this;
      snoozeVolume.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
      {
        public boolean onPreferenceChange(Preference preference, final Object newValue)
        {
        	settings.alarm.soundSnoozeVolume=(Float)newValue;
        	soundPlayer.stop();
        	applySettings();
          return true;
        }
      });

      snoozeVolume.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
      {
        @Override
        public boolean onPreferenceClick(Preference preference)
        {
          // The snooze preview also uses the first sound entry, only at the snooze volume.
          soundPlayer.playSound(context, settings.alarm.soundSnoozeVolume,true, purchaseHelper.appSettings.nightModeSoundUseSystemVolume,purchaseHelper.appSettings.nightModeSoundUseSystemVolume,settings.alarm.soundEntries[0].createSound(context), settings.alarm.getSoundStepCount(), true);
          return true;
        }
      });

      // the switches
      forceSpeakers = (SwitchPreference) findPreference("soundForceSpeakers");
      forceSpeakers.setChecked(settings.alarm.soundForceSpeakers);
      forceSpeakers.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
      {
        public boolean onPreferenceChange(final Preference preference, Object newValue)
        {
          settings.alarm.soundForceSpeakers = (boolean)newValue;
          applySettings();
          return true;
        }
      });

      // This switch decides whether the second sound row is usable; see updateProviderState.
      changeFinal = (SwitchPreference) findPreference("soundChangeFinal");
      changeFinal.setChecked(settings.alarm.soundChangeFinal);
      AppHelper.showSoundPicker(
        changeFinal,
        this,
        context,
        activity,
        purchaseHelper,
        901,
        new Preference.OnPreferenceChangeListener()
        {
          public boolean onPreferenceChange(final Preference preference, Object newValue)
          {
            settings.alarm.soundChangeFinal = (boolean) newValue;
            applySettings();
            return true;
          }
        },
        null);

      refreshUi();
    }

    void setupProviderListener(final int index)
    {
      // Wires one provider row; the choice takes effect only in the completion callback that runs
      // after the provider's menu action.
      providers[index].setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
      {
        public boolean onPreferenceChange(final Preference preference, Object newValue)
        {
          int position = -1;
          for(int soundIndex = 0; soundIndex < settings.alarm.soundEntries.length; soundIndex++)
          {
            if(preference.equals(providers[soundIndex]))
            {
              position=soundIndex;
            }
          }

          // Any running preview stops before a provider is resolved for the chosen value.
          soundPlayer.stop();

          final SoundProvider provider=AppHelper.resolveSound(context,settings.alarm.soundEntries[position], (String)newValue,providers[position]);

          final int finalPosition = position;
          provider.onMenuAction(activity, context, activity, new CompletionCallback() {
            @Override
            public void onComplete()
            {
              // Example: with soundChangeFinal on, a pick in row 1 previews the picked provider,
              // and a pick in row 0 does so in either case.
              if (settings.alarm.soundChangeFinal || (finalPosition != 1))
              {
                soundPlayer.playSound(context, 0.5f, false, false, false, provider, 3, true);
              }
              else
              {
                // without a separate final sound, the second item previews the first one
                soundPlayer.playSound(context, 0.5f, false, false, false, settings.alarm.soundEntries[0].createSound(context), 3, true);
              }

              // The choice goes to saveSoundSelection with its entry and provider row;
              // applySettings then redraws and saves.
              AppHelper.saveSoundSelection(
                context,
                settings.alarm.soundEntries[finalPosition],
                provider,
                activity,
                providers[finalPosition],
                activity.settingsFragment,
                purchaseHelper,
                false,
                "soundNaturalWakeup");

              applySettings();
            }
          });

          return false; // do not change the UI just yet
        }
      });        
    }

    /**
     * Called for each entry during setup and after every category change, with the entry and its
     * provider row.
     */
    public void refreshProvider(int position)
    {
      AppHelper.applySoundChange(
        context,
        settings.alarm.soundEntries[position],
        providers[position],
        activity,
        purchaseHelper,
        true,
        "soundNaturalSleep");
    }

    void updateProviderState(int providerIndex)
    {
      boolean activeProvider=false;
      // Row 1 counts as active only when soundChangeFinal is on, and every other row always does.
      // Example: with soundActive on and soundChangeFinal off, row 0 is enabled and row 1 is
      // disabled.
      if(providerIndex==1)
      {
        if(settings.alarm.soundChangeFinal) activeProvider=true;
      }
      else activeProvider=true;

      providers[providerIndex].setEnabled(settings.alarm.soundActive && activeProvider);
      // Both summaries come from the entry itself: its playlist description and the list title of
      // its category.
      providers[providerIndex].setSummary(AppHelper.describePlaylist(context, settings.alarm.soundEntries[providerIndex].createSound(context)));
      categories[providerIndex].setEnabled(settings.alarm.soundActive && activeProvider);
      categories[providerIndex].setSummary(AppHelper.findStringEntryTitle(settings.alarm.soundEntries[providerIndex].category, categories[providerIndex]));
    }

    @Override
    public void refreshUi()
    {
    	startMinutes.setEnabled(settings.alarm.soundActive);
    	startMinutes.setSummary(String.format(context.getString(R.string.increment_gently_time), AppHelper.formatStartMinutes(context, settings.alarm.soundStartMinutes)));
    	rampDurationMinutes.setEnabled(settings.alarm.soundActive);
		// The ramp summary is built from both the start time and the ramp length.
		rampDurationMinutes.setSummary(AppHelper.formatRampSummary(
			context,
			settings.alarm.soundStartMinutes,
			settings.alarm.soundRampDurationMinutes));

    	// Only rows 0 and 1 are refreshed, whatever the entry count.
    	updateProviderState(0);
    	updateProviderState(1); // second item
    	
    	finalVolume.setEnabled(settings.alarm.soundActive);
    	// Stored volumes are fractions, so 0.5 shows as "50 %".
    	finalVolume.setSummary(String.format("%.0f %%",settings.alarm.soundFinalVolume*100.0));

    	snoozeVolume.setEnabled(settings.alarm.soundActive);
    	snoozeVolume.setSummary(String.format("%.0f %%",settings.alarm.soundSnoozeVolume*100.0));

    	forceSpeakers.setEnabled(settings.alarm.soundActive);
    	// The switch is re-checked from settings on every redraw.
    	forceSpeakers.setChecked(settings.alarm.soundForceSpeakers);
    }

    @Override
    public void onSliderChanged(SeekBar seekBar, float value, boolean fromUser, View seekBarView)
    {
      // Moving the slider changes the playing preview's volume live, and releasing it stops the
      // preview.
      soundPlayer.setVolume(value);
    }

    @Override
    public void onStopTracking()
    {
      soundPlayer.stop();
    }

    int incrementMinutes=0,cachedValue=0;
  }
}
