/*
 * Lets the user edit one countdown (its text, start date and type), open its settings, preview and
 * share it, and delete it when the countdown's mode is 0. Every click handler wraps its work in an
 * ActionCallback and sends it through postAction, so actionQueue decides when each edit or
 * navigation actually runs, using the pendingSave flag that onCreate sets. Edits change
 * countdownItem.config directly and then call refreshUi to redraw the summaries. Sharing builds a
 * signed link from the config's fields, and onStart and onStop resume and pause the same
 * actionQueue.
 */
package com.gallatra.gentlewakeup.SettingsStuff.Countdown;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;

import app.main.ActionCallback;
import app.main.ActionPreference;
import app.main.AdManager;
import app.main.AppHelper;
import app.main.CountdownCallback;
import app.settings.AppSettings;

import countdown.CountdownConfig;

import com.gallatra.countdowns.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Calendar;

public class CountdownEasyActivity extends CountdownActivity {
	public static class EasyCountdownFragment extends CountdownFragment {
		SharedPreferences preferences;
		
		EditTextPreference countdownTextPref;
        Preference changeButton;
        Preference countdownDatePref;

        Preference shareCountdownPref, shareLinkPref;
        FirebaseAnalytics analytics;
        
        /**
         * Set to true only in onCreate, at the point where the ad path is started, and passed on
         * every postAction call.
         */
        boolean pendingSave;
        
	    AdManager actionQueue = new AdManager();
        
		/**
		 * Turns a boolean into the "1" or "0" form that the share link uses for every on/off
		 * field.
		 */
		private String toFlag(boolean value) {
			return value ? "1" : "0";
		}
		
		/**
		 * Builds the message text plus a short link. The link's query parameters hold the config's
		 * style, target time, display flags, repeat setting and units. A checksum of all those
		 * parameters is appended as the last parameter, "c".
		 */
		private String buildShareUrl() {
			String msg = "This countdown has been created with the Android App \""+AppHelper.getDefaultLocaleName(context)+"\". You can get the countdown on your device for free by using this link:\n";
			
			Uri.Builder builder = new Uri.Builder()
				.scheme("http")
				.authority("www.app-vendor.example")
				.appendPath("gentlewakeup")
				.appendPath("shared-countdown")
				.appendQueryParameter("v", String.valueOf(1))
				.appendQueryParameter("st", countdownItem.config.style);
			CountdownConfig cfg = countdownItem.config;
			// A target at exactly midnight is sent as rd/rm/ry plus wh=0 and wm=0. Any other time,
			// such as 7:30, is sent as one ft value, the milliseconds from getTargetDate.
			if (cfg.wakeUpHour==0 && cfg.wakeUpMinute==0) { //no time of day set: share the date parts
				builder.appendQueryParameter("rd", String.valueOf(cfg.repeatStartDay))
					.appendQueryParameter("rm", String.valueOf(cfg.repeatStartMonth))
					.appendQueryParameter("ry", String.valueOf(cfg.repeatStartYear))
					.appendQueryParameter("wh", String.valueOf(cfg.wakeUpHour))
					.appendQueryParameter("wm", String.valueOf(cfg.wakeUpMinute));
			} else { //share the exact target time
				builder.appendQueryParameter("ft", String.valueOf(cfg.getTargetDate()
					.getTimeInMillis()));
			}
			builder.appendQueryParameter("te", cfg.text)
				.appendQueryParameter("si", cfg.singleUnit)
				.appendQueryParameter("sz", toFlag(cfg.showZeros))
				.appendQueryParameter("sd", toFlag(cfg.showDate))
				.appendQueryParameter("up", toFlag(cfg.arrowUp))
				.appendQueryParameter("do", toFlag(cfg.arrowDown))
				.appendQueryParameter("fo", toFlag(cfg.forward))
				.appendQueryParameter("sh", toFlag(cfg.showUnits))
				.appendQueryParameter("au", toFlag(cfg.autoUnit))
				.appendQueryParameter("re", cfg.repeat)
				.appendQueryParameter("mu", String.valueOf(cfg.multiUnit))
				.appendQueryParameter("me", String.valueOf(cfg.memorial));
			// The checksum is computed over the URI built so far, so it covers every parameter
			// above. A parameter appended after "c" would not be covered by it.
			long signature = AppHelper.computeUriChecksum(builder.build());
			Uri signedUri = builder
				.appendQueryParameter("c", String.valueOf(signature))
				.build();

			//get short link
			return msg+AppHelper.buildShortLink(signedUri).getShortLink().toString();
		}
		
		private void logShareEvent() {
			Bundle params = new Bundle();
			params.putString("countdownStyle", countdownItem.config.style);
			analytics.logEvent("my_share_countdown", params);
		}
		
		/**
		 * The single path every user action takes. The callback is handed to actionQueue instead
		 * of run inline, so none of the handlers below act directly on the click.
		 */
		private void postAction(final ActionCallback callback) {
			actionQueue.runWithAd(pendingSave, callback);
		}
		
		@Override
		public void refreshUi() {
			// The text field can only be edited when the current layout contains a countdownText
			// view. Its summary always shows the config's current text.
			countdownTextPref.setEnabled(view.findViewById(R.id.countdownText)!=null);
            countdownTextPref.setSummary(countdownItem.config.text);

	        Calendar now = Calendar.getInstance();
			countdownDatePref.setSummary(countdownItem.config.formatDate(context, now));

            // The change button's icon follows the config's iconFile, so it updates after a
            // different countdown type is chosen.
            changeButton.setIcon(AppHelper.getDrawableId(context, countdownItem.config.iconFile));

			super.refreshUi();
		}		
        
        @Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_countdown_easy);

            preferences = AppHelper.getAppPreferences(context);

            // The ad path starts only when the countdown's mode is not 0 and the user has no
            // discount access to the no-ads product. actionQueue is initialised here before it
            // shows its ad.
            if (countdownItem.mode!=0 && !purchaseHelper.appSettings.hasDiscountAccess(purchaseHelper.appSettings.noAdsProduct.productId, preferences)) {
            	actionQueue.init(activity, preferences);
                pendingSave = true;
                actionQueue.showAd();
            }
        
            analytics = FirebaseAnalytics.getInstance(context);
            
            countdownTextPref = (EditTextPreference)findPreference("countdownText");
            // The field starts with the saved text. Returning true from the change listener lets
            // the preference store the new value, while the config itself is updated later inside
            // the queued callback.
            countdownTextPref.setText(countdownItem.config.text);
            countdownTextPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference pref, final Object newValue) {
	                postAction(new ActionCallback() {
						@Override
						public void run() {
							countdownItem.config.text = (String)newValue;
		                    refreshUi();
						}
	            	});
	                return true;
				}
            });
            
            countdownDatePref = findPreference("countdownDate");
            countdownDatePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
	                postAction(new ActionCallback() {
						@Override
						public void run() {
							// The dialog is seeded from the config's repeatStart fields and writes
							// the picked values straight back into them. The month therefore stays
							// in DatePicker's zero-based form (0 = January) at both ends.
							final DatePickerDialog datePickerDialog = new DatePickerDialog(context, 
								new DatePickerDialog.OnDateSetListener() {
								@Override
								public void onDateSet(DatePicker view, int newYear, int newMonthOfYear,
										int newDayOfMonth) {
									Calendar c = Calendar.getInstance();
									c.set(newYear, newMonthOfYear, newDayOfMonth, 0, 0, 0);
									countdownItem.config.repeatStartYear = newYear;
									countdownItem.config.repeatStartMonth = newMonthOfYear;
									countdownItem.config.repeatStartDay = newDayOfMonth;
				                    refreshUi();
								}
							},
								countdownItem.config.repeatStartYear,
								countdownItem.config.repeatStartMonth,
								countdownItem.config.repeatStartDay
								);
							// Not cancelable, so the dialog can only be closed with a chosen date
							// or its buttons.
							datePickerDialog.setCancelable(false);
							datePickerDialog.show();
						}
	            	});
	                
					return true;
	            }});
            
            //selection of countdown type
            changeButton = findPreference("change");
            changeButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
	                postAction(new ActionCallback() {
						@Override
						public void run() {
    		                // Request code 9 opens the type chooser. This is the same value the
    		                // countdown list uses as its chooseRequestCode.
    		                startCountdownActivity(EasyCountdownFragment.this, purchaseHelper, countdownItem, 9, CountdownChooseActivity.class);						}
	            	});
	                return true;
	            }});
            
            //settings Button
            findPreference("settings").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
	                postAction(new ActionCallback() {
						@Override
						public void run() {
    		                startCountdownActivity(EasyCountdownFragment.this, purchaseHelper, countdownItem, 0, CountdownSettingsActivity.class);												
    		            }
	            	});
	                return true;
	            }});
            
            //full screen preview
            findPreference("preview").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
	                postAction(new ActionCallback() {
						@Override
						public void run() {
                			// Opens a full-screen preview of the current config, passing 1 as the
                			// mode argument.
                			AppHelper.buildMirrorCountdown(activity, 1, purchaseHelper, countdownItem);							
                		}
	            	});
	                return true;
	            }});
            
            
            //setup remove ads button
            Preference removeAdsPref = findPreference("removeAds");
            // The nested if/else keeps the remove-ads button only when the user lacks no-ads
            // access and the mode is not 0. In either other case the button is removed from the
            // screen. Its purchase flow uses request code 901.
            if (!purchaseHelper.appSettings.hasDiscountAccess(purchaseHelper.appSettings.noAdsProduct.productId, AppHelper.getAppPreferences(context)))
            if (countdownItem.mode != 0)
				AppHelper.setupRemoveAds(removeAdsPref, this, context, activity, purchaseHelper, purchaseHelper.appSettings.noAdsProduct, 901, null, null);
			else AppHelper.removePreferenceFromTree(this, removeAdsPref);
            else AppHelper.removePreferenceFromTree(this, removeAdsPref);

            //share countdown link
            shareLinkPref = findPreference("shareCountdownLink"); 
            shareLinkPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
	                postAction(new ActionCallback() {
						@Override
						public void run() {
                            // The link is rebuilt at share time, so it reflects any edits made
                            // earlier on this screen.
                            AppHelper.shareText(context, buildShareUrl(), context.getString(R.string.share), "Shared countdown for you");
                            logShareEvent();
                		}
	            	});
	                return true;
	            }});
            
            //share countdown image and link
            shareCountdownPref = findPreference("shareCountdown");
            shareCountdownPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
	                postAction(new ActionCallback() {
						@Override
						public void run() {
							Calendar now = Calendar.getInstance();
		                    // The countdown is drawn into a bitmap with a callback that does
		                    // nothing. Sharing and logging happen only if drawing returns a
		                    // bitmap.
		                    Bitmap bitmap = AppHelper.drawCountdown(context, now, countdownItem.config, countdownItem.mode, 
		                    		countdownItem.mode==0, AppHelper.defaultCountdownMode, new CountdownCallback(){
		                    			@Override
		                    			public void onNextUpdate(long now) {	
		                    			}
										@Override
										public void onImage(int sizePx, Bitmap bitmap) {
										}});
		                    if (bitmap!=null) {
		                        AppHelper.shareBitmap(context, buildShareUrl(), bitmap, context.getString(R.string.share), "Shared countdown for you");
		                        logShareEvent();
		                    }
	
                		}
	            	});
	                return true;
	            }});            
    
            //open article
			findPreference("article").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
	                postAction(new ActionCallback() {
						@Override
						public void run() {

							final String url = "http://www.app-vendor.example/gentlewakeup/articles/improve-your-morning-with-beautiful-countdowns-for-your-special-days/"; 
							AppHelper.logArticleOpen(context, "countdown");
							AppHelper.openUrl(context, url);
	            		}
	            	});
	                return true;
	            }});
			
            	// Deleting is offered only for mode 0 countdowns. The remove entry is added in
            	// code after the XML preferences, so it appears last.
            	if (countdownItem.mode==0) {
                    ActionPreference removePref = new ActionPreference(context, context.getString(R.string.remove), false, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                    builder.setMessage(R.string.sureDelete);
                                    builder.setCancelable(true);
                                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                    dialog.cancel();
                                                    // Clears the config before leaving. The list's
                                                    // result handler removes an entry whose returned
                                                    // config is null.
                                                    countdownItem.config = null;
                                                    activity.onBackPressed();
                                            }});
                                    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                    dialog.cancel();
                                            }});

                                    AlertDialog confirmDialog = builder.create();
                                    confirmDialog.show();
                            }});
                    getPreferenceScreen().addPreference(removePref);
            	}
            
            // Fills every summary and icon once all preferences have been looked up. refreshUi
            // dereferences those fields, so it must run after them.
            refreshUi();
		}
		
		@Override
		public void onStart() {
			super.onStart();
			// Paired with the pause in onStop, so the queue only runs while the fragment is
			// started.
			actionQueue.resume();
		}
		
		@Override
		public void onStop() {
			actionQueue.pause();
			super.onStop();
		}
	}
		
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("", "CountdownEasyActivity");
		
		easyFragment = new EasyCountdownFragment();
		initWithFragment(easyFragment, savedInstanceState);
		

		// Reads the fragment's countdownItem, so this must come after initWithFragment. For modes
		// other than 0, it loads fresh AppSettings from preferences and points inAppInfo at the
		// countdowns product.
		if (easyFragment.countdownItem.mode!=0) {
			SharedPreferences preferences = AppHelper.getAppPreferences(this);
			easyFragment.purchaseHelper.appSettings = new AppSettings(this);
			easyFragment.purchaseHelper.appSettings.load(preferences);
			easyFragment.purchaseHelper.inAppInfo = easyFragment.purchaseHelper.appSettings.countdownsProduct;
		}
	}
	
	EasyCountdownFragment easyFragment;

}
