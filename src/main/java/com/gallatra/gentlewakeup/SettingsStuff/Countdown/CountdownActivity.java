/*
 * Hosts a countdown settings fragment and carries its CountdownItem through the activity's life:
 * the item is restored at start, written into the result intent on back press, and written into
 * the bundle when state is saved.
 */
package com.gallatra.gentlewakeup.SettingsStuff.Countdown;

import android.content.Intent;
import android.os.Bundle;

import app.settings.SettingsActivity;

import countdown.CountdownItem;

public class CountdownActivity extends SettingsActivity {
    CountdownFragment fragment;

    public void initWithFragment(
            CountdownFragment fragmentArg,
            Bundle savedInstanceState
    ) {
        super.onCreate(savedInstanceState);
        fragment = fragmentArg;
        attachFragment(fragment, savedInstanceState);

        CountdownItem countdownItem = fragment.countdownItem;
        // A saved bundle wins over the launch intent, because the intent still holds the values
        // from launch and restoring from it would drop any edits made before the activity was
        // recreated.
        if (savedInstanceState != null) {
            countdownItem.restoreFromBundle(savedInstanceState);
        }else {
            countdownItem.restoreFromIntent(getIntent(), this);
        }
        fragment.inflateCountdownView();
    }

    @Override
    public void onBackPressed(){
        Intent intent=getIntent();
        // The item goes back into the same intent that launched this activity, so the caller can
        // read the edits in its onActivityResult.
        fragment.countdownItem.saveToIntent(intent);
        setResult(RESULT_OK,intent);
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        fragment.countdownItem.saveToBundle(outState);
        super.onSaveInstanceState(outState);
    }
}
