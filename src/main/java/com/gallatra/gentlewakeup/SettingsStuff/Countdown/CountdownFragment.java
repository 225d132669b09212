/*
 * Base fragment for countdown settings screens, holding one CountdownItem that the hosting
 * CountdownActivity restores and saves. Child screens are opened with the item packed into an
 * intent. When a child returns with RESULT_OK, the item is rebuilt from the returned intent, the
 * view is re-inflated, and refreshUi runs. refreshUi writes the config to the app preferences and,
 * when the item has a target class, broadcasts an update with the widget id.
 */
package com.gallatra.gentlewakeup.SettingsStuff.Countdown;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;

import app.main.AppHelper;
import app.settings.AppState;
import app.settings.BaseBillingFragment;

import countdown.CountdownItem;

public class CountdownFragment extends BaseBillingFragment {
    View view;
    CountdownItem countdownItem = new CountdownItem();

    /**
     * Packs the app state and the item into one intent. It differs from startCountdownActivity
     * only in which object starts the activity, and that object is the one whose onActivityResult
     * receives the result.
     */
    public static void launch(
            Activity parent,
            AppState appState,
            CountdownItem item,
            int request,
            Class<?> activityClass
    ){
        Intent data = new Intent(parent, activityClass);

        appState.saveToIntent(data);
        item.saveToIntent(data);

        parent.startActivityForResult(data, request);
    }

    public static void startCountdownActivity(
            PreferenceFragment fragment,
            AppState appState,
            CountdownItem item,
            int request,
            Class<?> activityClass
    ){
        Intent data = new Intent(fragment.getActivity(), activityClass);

        appState.saveToIntent(data);
        item.saveToIntent(data);

        fragment.startActivityForResult(data, request);
    }

    @Override
    public void refreshUi(){
        // Save preferences:
        {
            // apply() writes the config asynchronously, stored under the item's tag, so each
            // countdown keeps its own entry.
            SharedPreferences preferences = AppHelper.getAppPreferences(context);
            SharedPreferences.Editor editor = preferences.edit();
            countdownItem.config.saveToPreferences(editor, countdownItem.tag);
            editor.apply();
        }

        //update
        {
            Class<?> target = countdownItem.getTargetClass();
            // With no target class, no update is broadcast and the change only reaches
            // preferences.
            if (target!=null) {
                Intent updateIntent = new Intent(context, target);
                updateIntent.setAction("com.changemystle.action.COUNTDOWN_UPDATE");
                updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, countdownItem.appWidgetId);
                context.sendBroadcast(updateIntent);
            }
        }
    }

    void openActivity(Class<?> newActivity){
        // Always uses request code 1; the child returns its edited item through
        // CountdownActivity.onBackPressed.
        startCountdownActivity(this, purchaseHelper, countdownItem, 1, newActivity);
    }

    public void inflateCountdownView(){
        // The layout depends on the config's style, so this must run again whenever the style
        // changes. The view is inflated without a parent.
        int layoutId = AppHelper.getLayoutId(context, countdownItem.config.style);
        view = LayoutInflater.from(context).inflate(layoutId, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes 900 and 901 bypass the item restore and only reach the superclass; the settings
        // screen passes 901 to showSoundPicker. Any other code with RESULT_OK replaces the item
        // from the returned intent.
        if (requestCode != 901 && requestCode != 900) {
            if(resultCode==Activity.RESULT_OK) {
                countdownItem.restoreFromIntent(data, context);
                inflateCountdownView();

                refreshUi();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
