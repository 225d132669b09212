/*
 * Shows the saved countdown configs as a list sorted by next occurrence, and marks those missing
 * from the active set as inactive. Adding a countdown opens the type chooser with
 * chooseRequestCode. The chosen config is appended, the list is refreshed and saved, and the new
 * entry opens in the easy editor with request code 1. A result for request code 1 either reloads
 * that entry from preferences under its tag or, when the config comes back null, removes it.
 * Leaving the screen with back saves the list first.
 */
package com.gallatra.gentlewakeup.SettingsStuff.Countdown;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import app.main.AppHelper;
import lists.CountdownListBase;
import app.settings.SettingsActivity;

import com.gallatra.countdowns.R;

import countdown.CountdownConfig;
import countdown.CountdownItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CountdownListActivity extends SettingsActivity {

	public static class CountdownListFragment extends CountdownListBase {

		@Override
		public void onSearchChanged(String query) {
			
		}

        @Override
        public void addCountdown() {
            CountdownItem item = new CountdownItem();
            item.config = new CountdownConfig("");
            CountdownFragment.startCountdownActivity(this, appState, item, chooseRequestCode, CountdownChooseActivity.class);
        }

        @Override
        public String getTitle() {
            return "Countdowns";
        }

        @Override
        public String getSubtitle() {
                // Shows the current mode by mapping its stored value to the short label at the
                // same index in the parallel value and entry arrays.
                String subtitle = context.getString(R.string.mode) + ": ";

                subtitle += AppHelper.lookupEntryByValue(appState.appSettings.purchaseSettings.countdownMode,
                        getResources().getStringArray(R.array.countdownModeShortEntries),
                        getResources().getStringArray(R.array.countdownModeValues));

                return subtitle;
        }
        
        @Override
		public void showModeDialog() {
			final CharSequence[] entries = getResources().getStringArray(R.array.countdownModeEntries);
			final CharSequence[] values = getResources().getStringArray(R.array.countdownModeValues);
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.countdown_present);
			builder.setItems(entries, new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int item) {
		            // entries and values are parallel arrays, so the tapped row's index selects
		            // the stored mode value. Changing the mode changes which countdowns are
		            // active, so the active list is rebuilt before redrawing.
		            appState.appSettings.purchaseSettings.countdownMode = values[item].toString();
			    	//reload active countdowns after switching modes
		            activeCountdowns = appState.appSettings.purchaseSettings.getActiveCountdowns();
		            refreshList();
		            updateActionBar();
			    }
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
        
        @Override
        public String getItemLabel(int position) {
        	Calendar now = Calendar.getInstance();
        	CountdownConfig config = appState.appSettings.purchaseSettings.countdowns.get(position);
        	String label = config.text + " - " + config.formatDateTime(context, now, false);
        	// Any config that is not in activeCountdowns gets the localized "inactive" suffix
        	// after its text and date.
        	if (!activeCountdowns.contains(config)) label += " ("+activity.getString(R.string.inactive)+")";
        	return label;
        }

        /**
         * Orders configs by their next occurrence after now, earliest first. Explicit comparisons
         * are used rather than returning the long difference, which could be truncated when
         * converted to int.
         */
        @Override
        public int compareItems(Object leftItem, Object rightItem) {
        	Calendar now = Calendar.getInstance();
        	long leftIndexDate = ((CountdownConfig)leftItem).nextOccurrence(now).getTimeInMillis();
        	long rightIndexDate = ((CountdownConfig)rightItem).nextOccurrence(now).getTimeInMillis();
        		
        	if (leftIndexDate<rightIndexDate)
        		return -1;
    		if (leftIndexDate>rightIndexDate) 
    			return 1;
        	return 0;								
        }
        
		@Override
		public List getItems() {
			return appState.appSettings.purchaseSettings.countdowns;
		}

		ArrayList<CountdownConfig> activeCountdowns;
		
		@Override
		public void reloadActiveCountdowns() {
			activeCountdowns = appState.appSettings.purchaseSettings.getActiveCountdowns();
		}
		
		/**
		 * The request code addCountdown opens the chooser with; onActivityResult knows the chooser's
		 * result by it.
		 */
		final int chooseRequestCode = 9;
		
		@Override
		public void openCountdown(int index) {
		    CountdownItem item = new CountdownItem();
		    item.config = appState.appSettings.purchaseSettings.countdowns.get(index);
		    // The tag is derived from the position: index 3 gives "countdownListIndex3". The
		    // result handler reloads the config from preferences under this tag.
		    item.tag = "countdownListIndex" + String.valueOf(index);
		    item.index = index;
	        CountdownFragment.startCountdownActivity(this, appState, item, 1, CountdownEasyActivity.class);
		}
		
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			if (resultCode == Activity.RESULT_OK) {					
				if (requestCode==1) {			
	                CountdownItem item = new CountdownItem();
	                item.restoreFromIntent(data, context);
	                
	                if (item.config!=null)  {
						// Updates the config object already at that index in place. A null config
						// removes the entry instead, which shifts later indexes down. The active
						// list, the display and the saved data are therefore all refreshed
						// afterwards.
						appState.appSettings.purchaseSettings.countdowns.get(item.index).loadFromPreferences(AppHelper.getAppPreferences(context), item.tag);
	                } else appState.appSettings.purchaseSettings.countdowns.remove(item.index);
					reloadActiveCountdowns();
					refreshList();
					persist();
					
				} else if (requestCode==chooseRequestCode) {
		            CountdownItem item = new CountdownItem();
		            item.restoreFromIntent(data, context);
		            
		            // The chooser returns the chosen config, which joins the list (sorted and
		            // saved, so its key matches its position) and then opens in the easy editor.
		            getItems().add(item.config);
		            refreshList();
		            persist();
		            // The index is looked up after refreshList, so it is the config's position
		            // once the list has been sorted.
		            int index = indexOf(item.config);
		            
		        	openCountdown(index);
				}
								
			}
			// Runs for every result, including cancelled ones and unknown request codes.
			refreshUi();
			updateActionBar();
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// getItemLabel reads activeCountdowns, so it must be filled before the list draws any
			// label.
			activeCountdowns = appState.appSettings.purchaseSettings.getActiveCountdowns();
		}
	
	}
	
	CountdownListFragment listFragment;
	
	@Override
	public void onBackPressed() {
		// Saves before the default back handling, so edits are stored before the activity goes
		// away.
		listFragment.persist();
		super.onBackPressed();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		listFragment = new CountdownListFragment();
        // Sets the fragment's display flags before it is attached: no search or filter, with a
        // title and a mode subtitle.
        listFragment.showSearch = false;
        listFragment.showFilter = false;
        listFragment.showTitle = true;
        listFragment.showSubtitle = true;
		attachFragment(listFragment, savedInstanceState);
	}

}
