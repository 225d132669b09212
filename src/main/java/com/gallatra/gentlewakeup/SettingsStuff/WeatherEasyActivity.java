/*
 * Lets the user choose the place used for weather, either by typing a city name that is searched
 * in a bundled raw "city" resource or by having LocationFinder detect it, and links to further
 * weather screens. The activity attaches WeatherEasyFragment and gives it a PermissionRequester
 * (the activity itself) and the app's SharedPreferences. The fragment loads the saved place under
 * the key "Location" and shows its name through refreshUi. A typed search runs on a worker thread
 * and posts back through a Handler to show a pick list, while a detected place arrives through
 * onLocationFound.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.widget.EditText;

import app.location.LocationCallback;
import app.location.SavedLocation;
import app.main.AppHelper;
import permissions.PermissionRequester;
import app.settings.BaseBillingFragment;
import app.settings.SettingsActivity;
import app.showweather.CityResult;
import app.showweather.CitySearch;
import app.showweather.LocationFinder;

import com.gallatra.countdowns.R;

public class WeatherEasyActivity extends SettingsActivity {
	final int mode = 1;
	
	public static class WeatherEasyFragment extends BaseBillingFragment implements LocationCallback {
		public PermissionRequester locationOptions;
		public SavedLocation savedLocation;
		public LocationFinder locationFinder = new LocationFinder();
		public SharedPreferences appPreferences;
		Preference changePreference, locationPreference;
		@Override
		public void refreshUi() {
			String location = savedLocation != null ? savedLocation.displayName : "";
			locationPreference.setSummary(location);
			changePreference.setIcon(AppHelper.getDrawableId(context, purchaseHelper.appSettings.regionSettings.iconFile));
		}
		
		/**
		 * Reset before each search and set by the progress dialog's cancel button. It is checked
		 * once the search has returned and again on the UI thread before the result is shown, so
		 * cancelling discards the result but does not stop the search.
		 */
		boolean searchCancelled = false;
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_weather_easy);
			
			// Reads from the same "Location" key that a list selection below saves to.
			savedLocation = SavedLocation.load(appPreferences, "Location");

			
			locationPreference = findPreference("weatherLocation");
			locationPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					final EditText text = new EditText(context);
					new AlertDialog.Builder(context)
					.setCancelable(false)
					.setMessage(R.string.enter_city)
					.setView(text)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// search
							searchCancelled = false;
							// Back and outside taps cannot close the progress dialog. Its Cancel
							// button closes it as AlertDialog buttons do and sets the flag, so the
							// worker's early returns do not need to dismiss it.
							final AlertDialog progress = new AlertDialog.Builder(context)
							.setCancelable(false)
							.setMessage(R.string.seraching_wait)
							.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									searchCancelled = true;
								}
							})
							.show();

							// The Handler is created here on the UI thread, so runnables the
							// worker posts to it run back on the UI thread, where the dialogs are
							// built.
							final Handler handler = new Handler();
							new Thread(new Runnable() {
								@Override
								public void run() {
									// The search runs off the UI thread because it reads through
									// the raw city resource; the query is the typed text
									// unchanged.
									final CityResult cities[] = CitySearch.search(
											text.getText().toString(),
											getResources().openRawResource(AppHelper.getRawResourceId(context, "city")),
											300);

									if (searchCancelled)
										return;

									handler.post(new Runnable() {
										@Override
										public void run() {
											// A cancel pressed while this was queued drops it too.
											if (searchCancelled)
												return;
											progress.dismiss();
											// When no city matches, a not-found message is shown
											// instead of an empty list.
											if (cities.length == 0)
												AppHelper.showInfoDialog(context.getString(R.string.no_city_found), context);
											else {
												CharSequence labels[] = new CharSequence[cities.length];
												for (int i=0 ; i<cities.length; i++)
													labels[i] = cities[i].toString();
												AlertDialog.Builder builder = new AlertDialog.Builder(context);
												builder.setTitle(R.string.make_selection);
												builder.setItems(labels, new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int which) {
														// The index "which" matches cities[] because labels[] was
														// filled in the same order.
														savedLocation = new SavedLocation("Sunridge");
														savedLocation.location.setLatitude(cities[which].latitude);
														savedLocation.location.setLongitude(cities[which].longitude);
														savedLocation.displayName = cities[which].toString();
														// The place is stored under the key that onCreate
														// loads from, so the choice is there the next time
														// the screen opens.
														savedLocation.save(appPreferences, "Location");
														finishPurchaseFlow();
													}
												});
												AlertDialog alertDialog = builder.create();
												alertDialog.show();
											}
										}
									});

								}
							}).start();
						}
					})
					.setNeutralButton(R.string.detect, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The fragment is the LocationCallback, so the outcome comes back
							// through onLocationFound.
							locationFinder.findLocation(WeatherEasyFragment.this, activity, context, locationOptions, appPreferences, true, false);
						}
					})
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					})
					.show();
					return true;
				}
			});
			

			changePreference = findPreference("change");
			changePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// Request code 8 is the one the activity's onActivityResult checks before
					// restoring purchase state from the returned intent.
					startActivityWithHelper(activity, purchaseHelper, 8, WeatherChooseActivity.class);
					return true;
				}
			});


			findPreference("settings").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					startActivityForClass(0, WeatherSettingsActivity.class);
					return true;
				}
			});


			findPreference("article").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					AppHelper.logArticleOpen(context, "weather");
					AppHelper.openUrl(context, "http://sunridge.example/gentlewakeup/articles/get-clothing-recommendations-in-the-morning-for-todays-weather/");
					return true;
				}
			});
			


			refreshUi();
		}
		
		@Override
		public void onLocationFound(SavedLocation location) {
			if (location == null)
				AppHelper.showInfoDialog(getString(R.string.could_not_detect) + "\n\n" + getString(R.string.gps_only), context);
			else {
				savedLocation = location;
				finishPurchaseFlow();
			}
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WeatherEasyFragment fragment = new WeatherEasyFragment();
		attachFragment(fragment, savedInstanceState);
		
		// The activity is the PermissionRequester passed to findLocation by the detect button, and
		// appPreferences is where the fragment loads and saves the place.
		fragment.locationOptions = this;
		fragment.appPreferences = AppHelper.getAppPreferences(this);
	}
	

	/**
	 * Only a successful return for request 8 restores purchase state from the intent and finishes
	 * the flow; any other result goes to the superclass. refreshUi runs in both cases, so the icon
	 * and location summary match the current settings.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 8 && resultCode == RESULT_OK) {
			settingsFragment.purchaseHelper.restoreFromIntent(data, this);
			settingsFragment.finishPurchaseFlow();
		} else
			super.onActivityResult(requestCode, resultCode, data);
		settingsFragment.refreshUi();
	}
	
}
