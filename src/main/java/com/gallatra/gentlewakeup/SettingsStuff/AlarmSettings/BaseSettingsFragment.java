/*
 * Shared base for the alarm settings screens. It holds one alarm's editable data in settings,
 * starts sub-screens that receive that data in an Intent, and reads the edited copy back when they
 * return OK. Subclass listeners change settings and then call applySettings, which redraws through
 * refreshUi and saves the alarm.
 */
package com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceFragment;

import alarm.AlarmEditData;
import app.main.AppHelper;
import app.main.BooleanCallback;
import app.settings.AppState;
import app.settings.BaseBillingFragment;

public abstract class BaseSettingsFragment extends BaseBillingFragment
{
  public AlarmEditData settings=new AlarmEditData();

  public static void launchSettingsActivity(PreferenceFragment fragment, AppState state, AlarmEditData data, int requestCode, Class<?> activityClass)
  {
    Intent intent = new Intent(fragment.getActivity(), activityClass);
    // The app state and the alarm data are written into the same Intent, so the started activity
    // can read both.
    state.saveToIntent(intent);
    data.saveToIntent(intent);

    fragment.startActivityForResult(intent, requestCode);
  }

  public void applySettings()
  {
    refreshUi();

    // A negative index skips saving, so only the screen is redrawn.
    if(settings.index>=0)
    {
      AppHelper.checkAlarmAllowed(context, purchaseHelper.alarmManagement, purchaseHelper.appSettings, this,new BooleanCallback() {
        @Override
        public void onResult(boolean result) {
          // An alarm that is not refused is switched on before saving. The save runs on either
          // result.
          if (!result) {
            settings.alarm.alarmActive = true;
          }

          AppHelper.persistAlarm(BaseSettingsFragment.this.context, BaseSettingsFragment.this.purchaseHelper, settings);
        }
      });
    }
  }

  void startSubActivity(Class<?> activityClass)
  {
    // Request code 1 is neither 900 nor 901, so its OK result replaces settings in
    // onActivityResult.
    launchSettingsActivity(this,purchaseHelper,settings,1,activityClass);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // A result that is not OK returns here, so it changes nothing and never reaches the base class
    // either.
    if(resultCode!=Activity.RESULT_OK) return;

    // Results for 900 and 901 keep the current settings and go only to the base class handler.
    if(!((requestCode==901)||(requestCode==900)))
    {
      settings.restoreFromIntent(data);
    }

    super.onActivityResult(requestCode,resultCode,data);
  }
}
