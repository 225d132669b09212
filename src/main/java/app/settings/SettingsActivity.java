/*
 * Hosts a billing-capable settings fragment and moves app state in and out of it. attachFragment
 * restores the fragment's purchaseHelper from the saved Bundle or the launching Intent, then shows
 * the fragment. Back or Up writes that state into the result Intent, and state saving writes it to
 * the Bundle. A permission request stores a callback that later receives the result, and result
 * launches are forwarded to the fragment.
 */
package app.settings;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.core.app.ActivityCompat;

import app.main.AppHelper;
import app.intent.IntentLauncher;
import app.intent.IntentResultCallback;
import logging.Logger2;
import permissions.PermissionRequester;
import permissions.PermissionCallback;

public class SettingsActivity extends Activity  implements PermissionRequester, IntentLauncher
{
    public BaseBillingFragment settingsFragment;
    SharedPreferences preferences;
    PermissionCallback permissionCallback;

    /**
     * Must run before back navigation, state saving or startForResult(), because all of them
     * dereference settingsFragment.
     */
    public void attachFragment(BaseBillingFragment baseBillingFragment, Bundle savedInstanceState)
    {
        settingsFragment = baseBillingFragment;
        // restore from the saved state if there is one, else from the intent
        if (savedInstanceState!=null){
            settingsFragment.purchaseHelper.restoreFromBundle(savedInstanceState);
        }
        else {
            settingsFragment.purchaseHelper.restoreFromIntent(getIntent(),this);
        }

        // Set before the transaction is committed, so both fields are assigned before the fragment
        // is attached.
        settingsFragment.context = this;
        settingsFragment.activity = this;

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Replacing android.R.id.content makes the fragment fill the activity's content area and
        // removes any fragment placed there earlier.
        transaction.replace(android.R.id.content, baseBillingFragment);
        transaction.commit();
    }

    /**
     * Leaves without setting a result, unlike onBackPressed.
     */
    public void goBack(){ super.onBackPressed(); }

    @Override
    public void startForResult(Intent intent, IntentResultCallback callback)
    {
        settingsFragment.startForResult(intent,callback);
    }

    @Override
    public void onBackPressed()
    {
        // return the current state to the calling activity
        Intent resultIntent = getIntent();
        // Reuses the launching intent, so the caller gets back its original extras with the state
        // written over the matching keys.
        settingsFragment.purchaseHelper.saveToIntent(resultIntent);
        setResult(RESULT_OK,resultIntent);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(null);
        preferences = AppHelper.getAppPreferences(this);
        ActionBar actionbar = getActionBar();
        if(actionbar != null) actionbar.setDisplayShowHomeEnabled(false); // hides app icon
    }

    // Up button in the action bar (app icon)
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Respond to the action bar's Up/Home button
        if (id == android.R.id.home) {
            // Routed through onBackPressed so that Up also returns the result.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the most recent callback is kept; a second request made before the first answer
        // replaces it.
        if(permissionCallback != null) permissionCallback.onRequestPermissionsResult(requestCode,permissions,grantResults);
        else Logger2.ErrorLog.log("","Error: Null in onRequestPermissionsResult");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        settingsFragment.purchaseHelper.saveToBundle(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void requestPermissions(String[] permissions, int requestCode, PermissionCallback callback)
    {
        permissionCallback = callback;
        // The callback is stored first so that the answer, which arrives in
        // onRequestPermissionsResult, can be routed to it.
        ActivityCompat.requestPermissions(this,permissions,requestCode);
    }

}
