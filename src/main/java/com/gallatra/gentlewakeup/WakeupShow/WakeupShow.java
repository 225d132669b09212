/*
 * Builds a full-screen, keep-screen-on activity that pages through fragments produced by an
 * ordered list of sub shows, each a DayList picked in onCreate from the show settings. The first
 * window focus runs initShow, which lays out the views and starts a chain: each sub show is
 * initialised in turn, onInitFinished advances subShowIndex, and after the last one runShow joins
 * all sub show pages into one ViewPager with a dot per page. A Handler runnable advances pages on
 * a timer and ends the activity after the last page. Touches, dot taps and sub show callbacks
 * pause, restart or end the show through pauseSlides, refreshPage and restartShows, and editor
 * results come back through onActivityResult, which saves changes and restarts the chain.
 */
package com.gallatra.gentlewakeup.WakeupShow;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.gallatra.countdowns.R;
import com.gallatra.gentlewakeup.SettingsStuff.AppSettingsActivity;
import com.gallatra.gentlewakeup.SettingsStuff.Countdown.CountdownChooseActivity;
import com.gallatra.gentlewakeup.SettingsStuff.Countdown.CountdownEasyActivity;
import com.gallatra.gentlewakeup.SettingsStuff.Countdown.CountdownFragment;
import com.gallatra.gentlewakeup.Tools.ViewPagerCustomDuration;
import com.gallatra.gentlewakeup.Workout.WorkoutFragment;

import animation.WorkoutPagerAdapter;
import base.BaseShowActivity;
import logging.Logger2;
import app.main.ActionCallback;
import app.main.AdManager;
import app.main.AppHelper;
import pager.DayList;
import pager.PageController;
import app.settings.AppSettings;
import app.settings.AppState;
import app.settings.BaseBillingFragment;
import app.showweather.WeatherFragment;
import app.showweather.WeatherPagerAdapter;
import app.wakeup.CountdownPagerAdapter;
import app.wakeup.GoodMorningPagerAdapter;
import app.wakeup.PageFragment;
import app.wakeup.ShowSettings;
import countdown.CountdownConfig;
import countdown.CountdownItem;

import java.util.ArrayList;

public class WakeupShow extends BaseShowActivity implements PageController {
	//view references
	Button periodButton;
	ImageView compactImage;
	ImageView activityImage;
	ImageView downloadImage;
	ImageView settingsImage;
	TextView titleText;
	TextView errorText;
	LinearLayout dotsLayout;
	LinearLayout taskBar;
	/**
	 * mainFrame is scaled as a whole tree by the screen scale in initShow; mainLayout carries the
	 * show brightness as its alpha.
	 */
	public View mainFrame;
	public View mainLayout;

	//current state
	ArrayList<Fragment> fragments;
	//data for subshows
	final int pageLimit = 40;
	/**
	 * List order fixes page order, because getItem and runShow count pages across the entries in
	 * this order.
	 */
	ArrayList subShows; //of type DayList
	/**
	 * Index of the sub show being initialised; onInitFinished moves it forward and resets it to 0
	 * once every entry has finished.
	 */
	int subShowIndex;
	boolean needsRefresh; //will be set to true whenever some refresh is needed
	/**
	 * Replaced in onCreate for pro builds started without settings; otherwise filled from the
	 * intent or the saved state.
	 */
	ShowSettings showState = new ShowSettings();
	AppSettings appSettings;
	SharedPreferences prefs;
	/**
	 * Holds the value runShow was last called with, which is 0 on the first run after the init
	 * chain.
	 */
	public int subAnimation;

	/**
	 * Page selected when runShow builds the pager: 0, the saved current item after a re-creation,
	 * or the current countdown's index in single countdown modes.
	 */
	int startItem;
	boolean hasStarted;

	/**
	 * Set on the first focus gain; it limits initShow to one call and makes restartShows and
	 * onActivityResult do nothing before the show exists.
	 */
	boolean windowFocusGained;
	boolean hasWindowFocus;

	boolean waitingForInit; //true when waiting for detailed info before onInitFinished
	boolean adShown;
	boolean animateIntro = true;

	ViewPagerCustomDuration viewPager;
	/**
	 * Cleared by refreshPage when a later show follows; exposed through isFirstShow and read by
	 * onCreate when deciding whether to add the good morning sub show.
	 */
	boolean firstShow = true;
	Context context;
	final Activity activity = this;

	//ad management
	AdManager adManager = new AdManager();
	//dynamic ad stuff
	private FrameLayout adContainer;

	/**
	 * Fresh AppState for launching settings screens, carrying the current settings and the show's
	 * product info; callers replace inAppInfo with the product of the screen they open.
	 */
	private AppState createAppState() {
		AppState appState = new AppState();
		appState.alarmManagement = null;
		appState.appSettings = appSettings;
		appState.fullscreenSettings = null;
		appState.inAppInfo = showState.inAppInfo;
		return appState;
	}

	//return true if an ad should be shown
	private boolean shouldShowAd() {
		// Ads need all three conditions: no discount access for the no-ads product, an initial
		// version of at least 485 or a pro build, and hideCountdownText off.
		return !appSettings.hasDiscountAccess(appSettings.noAdsProduct.productId, prefs) && (AppHelper.getInitialVersion(prefs) >= 485 || AppHelper.isProBuild()) && !AppHelper.hideCountdownText;
	}

	DisplayMetrics metrics = new DisplayMetrics();
	/**
	 * Called only from the first focus gain in onWindowFocusChanged. Views are looked up and
	 * listeners set before loadSubShow, since the chain ends in runShow, which fills these views.
	 */
	private void initShow() {
		Logger2.ErrorLog.log("show", "initShow:");
		setContentView(R.layout.wakeupshow);
		mainFrame = findViewById(R.id.mainFrame);
		mainLayout = findViewById(R.id.mainLayout);
		viewPager = (ViewPagerCustomDuration)findViewById(R.id.viewPager);

		//initialise UI
		periodButton = (Button) findViewById(R.id.periodButton);
		activityImage = (ImageView) findViewById(R.id.activityImage);
		compactImage = (ImageView) findViewById(R.id.compactImage);
		downloadImage = (ImageView) findViewById(R.id.download);
		settingsImage = (ImageView) findViewById(R.id.settingsImage);
		dotsLayout = (LinearLayout) findViewById(R.id.dotsLayout);
		titleText = (TextView) findViewById(R.id.titleText);
		errorText = (TextView) findViewById(R.id.errorText);
		taskBar = (LinearLayout) findViewById(R.id.taskBar);

		// Metrics are kept in the field so runShow can scale each new dot with the same factor as
		// the rest of the tree.
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		AppHelper.scaleViewTree(mainFrame, AppHelper.screenScale(metrics));

		// Each icon and its spacer view appear together: settings when inAppInfo is set, download
		// in pro builds.
		AppHelper.setVisible(settingsImage, showState.inAppInfo != null);
		AppHelper.setVisible(downloadImage, AppHelper.isProBuild());
		AppHelper.setVisible(findViewById(R.id.settingsImageSpace), showState.inAppInfo != null);
		AppHelper.setVisible(findViewById(R.id.downloadSpace), AppHelper.isProBuild());

		dotsLayout.removeAllViews();

		mainLayout.setAlpha(showState.brightness);

		downloadImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppHelper.showFullAppDialog(context, AppHelper.needMoreFeaturesMessage(context));
			}
		});
		settingsImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				runWithAd(new ActionCallback() {
					@Override
					public void run() {
						// The hub opens for the product of the page on screen.
						AppState appState = createAppState();
						Fragment page = fragments.get(viewPager.getCurrentItem());
						// A weather or workout page swaps in its own product, and any other page
						// keeps the show's inAppInfo. Request code 0 brings the result back to
						// onActivityResult case 0.
						if(page instanceof WeatherFragment) appState.inAppInfo = appState.appSettings.weatherProduct;
						if(page instanceof WorkoutFragment) appState.inAppInfo = appState.appSettings.workoutsProduct;
						BaseBillingFragment.startActivityWithHelper(activity, appState, 0, AppSettingsActivity.class);
					}
				});
			}
		});
		// Each of the three task bar controls forwards to the fragment now on screen;
		// updatePageIndicators hides them when that fragment does not support the action.
		compactImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((PageFragment)fragments.get(viewPager.getCurrentItem())).onCompactToggle();
			}
		});
		periodButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((PageFragment)fragments.get(viewPager.getCurrentItem())).onBindButton(periodButton);
			}
		});
		activityImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((PageFragment)fragments.get(viewPager.getCurrentItem())).onPageShow();
			}
		});

		// The banner view is added whenever ads apply, but only pro builds show it here and set
		// adShown, which later decides how runWithAd and onFocus treat the ad.
		if(shouldShowAd()) {
			adManager.init(this, prefs);

			adContainer = (FrameLayout) findViewById(R.id.ad_view_container);
			adContainer.addView(adManager.createAdView(context, getWindowManager()));
			adContainer.setMinimumHeight(150);

			if(AppHelper.isProBuild()) {
				adShown = true;
				adManager.showAd();
			}
		}

		// Starts the init chain at subShowIndex 0, as set in onCreate.
		loadSubShow();
	}

	private void loadSubShow() {
		// waitingForInit stays true until onInitFinished has passed the last sub show, which
		// blocks restartShows and the focus handling meanwhile.
		waitingForInit = true;
		((DayList)subShows.get(subShowIndex)).init(prefs, this, this, this, appSettings, this, showState);
	}

	private void startSubShow() {
		// Used on the restart path: sub shows already initialised only reload their forecast,
		// under the same wait flag as loadSubShow.
		waitingForInit = true;
		((DayList)subShows.get(subShowIndex)).loadForecast(true);
	}

	/**
	 * Ignored while an init chain is running, so the chain is not restarted halfway, and before the
	 * first focus has built the show. The running auto-advance stops, settings are
	 * reloaded, and the chain restarts at index 0 with needsRefresh set.
	 */
	private void restartShows() {
		if(!waitingForInit && windowFocusGained) {
			handler.removeCallbacks(autoAdvance);
			appSettings.load(AppHelper.getAppPreferences(context));
			// The show state's countdown list is pointed at the reloaded settings' list so
			// countdown pages see the new data.
			showState.countdownList = appSettings.purchaseSettings;
			// needsRefresh makes onInitFinished use startSubShow for the remaining entries instead
			// of a full init.
			needsRefresh = true;
			subShowIndex = 0;
			startSubShow();
		}
	}

	/**
	 * Last logged page-count summary; runShow logs only when it changes.
	 */
	String lastCountText = "";

	/**
	 * Maps forecastResolution 1, 0, 2 and 3 to the days, 6h, 3h and 1h labels; any other value
	 * leaves a blank label. The text is padded with a space on each side.
	 */
	private void updateButtonLabel() {
		String label = " ";
		if(showState.forecastResolution == 1) {
			label = context.getString(R.string.days);
		}
		else if(showState.forecastResolution == 0) {
			label = context.getString(R.string._6h);
		}
		else if(showState.forecastResolution == 2) {
			label = context.getString(R.string._3h);
		}
		else if(showState.forecastResolution == 3) {
			label = context.getString(R.string._1h);
		}
		periodButton.setText(" "+label+" ");
	}

	/**
	 * Asks every sub show, not stopping at the first true, and restarts the chain if any needs a
	 * refresh.
	 */
	public void refreshIfNeeded() {
		boolean isNeeded = false;
		for(int i=0; i<subShows.size(); i++) {
			if(((DayList)subShows.get(i)).needsRefresh()) isNeeded = true;
		}
		if(isNeeded) {
			restartShows();
		}
	}

	//default start item
	public final int firstPosition = 0;
	/**
	 * Schedules autoAdvance; every stop path removes it again with removeCallbacks.
	 */
	public Handler handler = new Handler();
	/**
	 * Moves one page forward and reschedules itself for the scroll time plus the present duration
	 * of the new page, since getPresentDurationMillis reads the item just set: a 3000 ms scroll
	 * and 10 seconds give 13000 ms. On the last page it calls refreshPage(-1), which ends the
	 * activity. A NullPointerException is only logged, and the chain stops.
	 */
	public final Runnable autoAdvance = new Runnable() {
		@Override
		public void run() {
			Logger2.ErrorLog.log("show","Runnable run:");
			try {
				Logger2.ErrorLog.log("show", "viewPager.getCurrentItem(): " + viewPager.getCurrentItem() + " viewPager.getAdapter().getCount() " + viewPager.getAdapter().getCount());
				if (viewPager.getCurrentItem() + 1 < viewPager.getAdapter().getCount()) {
					viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
					handler.postDelayed(autoAdvance, scrollDuration + getPresentDurationMillis());
				} else {
					refreshPage(-1);
				}
			}
			catch (NullPointerException e) {
				Logger2.ErrorLog.logException(e);
			}
		}
	};

	// ************* getItem *************
	public Fragment getItem(int position) {
		Logger2.ErrorLog.log("show","getItemImpl :"+position);
		int offset = 0;
		for(int i=0; i<subShows.size(); i++) {
			if (position < offset + ((DayList)subShows.get(i)).getCount()) {
				return ((DayList)subShows.get(i)).createFragment(position-offset);
			}
			offset += ((DayList)subShows.get(i)).getCount();
		}
		return null;
	}

	//*************** parent interface ********************************

	@Override
	public void onInitFinished() {
		Logger2.ErrorLog.log("show","onInitFinished Implementer:");
		// Advances the chain: the next sub show is initialised, or only its forecast is reloaded
		// during a refresh.
		subShowIndex++;
		if(subShowIndex < subShows.size()) {
			if(!needsRefresh) {
				loadSubShow();
			} else {
				startSubShow();
			}

		}
		else {
			// All sub shows are ready, so the flags are reset to let focus handling and restarts
			// work again, and the show starts with entry value 0.
			waitingForInit = false;
			needsRefresh = false;
			subShowIndex = 0;
			runShow(0);
		}
	}

	public int scrollDuration;
	/**
	 * Page time in milliseconds from the seconds given by the fragment on screen; 8 seconds gives
	 * 8000.
	 */
	int getPresentDurationMillis() {
		return (((PageFragment)fragments.get(viewPager.getCurrentItem())).getPresentDuration()*1000);
	}

	@Override
	public void setProgressText(String title) {
		titleText.setText(title);
		// A non-empty title replaces the task bar; a null or empty title is hidden and the task
		// bar shows.
		boolean hasTitle = title != null && ! title.isEmpty();
		AppHelper.setVisible(titleText, hasTitle);
		AppHelper.setVisible(taskBar, !hasTitle);
	}
	@Override
	public void onSubShowPrepareEnd() {
		// May run several times per end, for example from refreshPage and onBackPressed. Removing
		// the callbacks again has no effect. Only non-pro builds detach the adapter.
		Logger2.ErrorLog.log("show","onSubShowPrepareEndMultiCall");

		//make sure the auto advance will be gone
		handler.removeCallbacks(autoAdvance);

		if(viewPager != null && !AppHelper.isProBuild()) {
			viewPager.clearAnimation();
			viewPager.setAdapter(null);
			viewPager.removeAllViews();
		}
	}

	@Override
	public void setMessage(String txt) {
		errorText.setText(txt);
		// The error line is visible only for non-empty text.
		AppHelper.setVisible(errorText, txt != null && !txt.isEmpty());
	}

	/**
	 * Rebuilds the pager from scratch, so refreshPage calls it again for each following show.
	 */
	public void runShow(int subScreenOnEntering) {
		Logger2.ErrorLog.log("show","runShow:");
		subAnimation = subScreenOnEntering;
		// Clamped to at least 1 ms, so weatherSlideDuration 0 gives 1 and 3 gives 3000.
		scrollDuration = Math.max(appSettings.regionSettings.weatherSlideDuration * 1000, 1);

		updateButtonLabel();

		//configure viewer
		int count = 0;
		// The summary lists each sub show's page count, for example "count 1 5" for one and five
		// pages.
		String countText = "count";
		for(int i=0; i<subShows.size(); i++) {
			int thisCount = ((DayList)subShows.get(i)).getCount();
			countText += " " + thisCount;
			count += thisCount;
		}

		if(!countText.equals(lastCountText)) {
			Logger2.ErrorLog.log("show", countText);
			lastCountText = countText;
		}

		dotsLayout.removeAllViews();
		// Dots appear only with two or more pages.
		AppHelper.setVisible(dotsLayout, count > 1);

		// Rebuilt here, one fragment per page, before the adapter that serves it is set; the click
		// listeners and the indicators all index into this list.
		fragments = new ArrayList<Fragment>();
		for (int i = 0; i < count; i++) {
			fragments.add(getItem(i));

			ImageView icon = new ImageView(context);
			icon.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.dot));
			dotsLayout.addView(icon);
			ViewGroup.LayoutParams layoutParams = icon.getLayoutParams();
			// 60 is the unscaled width and is scaled below like the rest of the tree.
			layoutParams.width = 60;
			layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
			icon.setLayoutParams(layoutParams);
			// Scaling runs after the width is set, so 60 becomes 60 times the screen scale.
			AppHelper.scaleViewTree(icon, AppHelper.screenScale(metrics));
			// The tag carries the page index for the click listener; a dot tap stops auto advance
			// and jumps there without animation.
			icon.setTag(new Integer(i));
			icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pauseSlides();
					viewPager.setCurrentItem((Integer) v.getTag(), false);
				}
			});
		}
		// BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT lets only the page on screen reach the resumed
		// state.
		viewPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
			@Override
			public int getCount() {
				return fragments.size();
			}

			@Override
			public Fragment getItem(int position) {
				return fragments.get(position);
			}

		});
		// Auto advance scrolls over scrollDuration; pauseSlides lowers this to 100 ms for manual
		// paging.
		viewPager.setScrollDuration(scrollDuration);
		viewPager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch stops auto advance; returning false leaves the event to the pager so
				// swiping still works.
				pauseSlides();
				return false;
			}
		});
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			// This method will be invoked when a new page becomes selected.
			@Override
			public void onPageSelected(int position) {
				updatePageIndicators(position);
			}

			// This method will be invoked when the current page is scrolled
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
		});
		// updatePageIndicators is called directly so the dots and buttons match startItem even
		// when no page change is reported.
		viewPager.setCurrentItem(startItem, false);
		updatePageIndicators(startItem);

		// Auto advance runs only when slides are on and countdowns are off or in list mode; the
		// first delay is the start page's present duration without scroll time.
		if((showState.countdownMode == AppHelper.modeList || !showState.showCountdowns) && showState.autoSlide) {
			handler.postDelayed(autoAdvance, getPresentDurationMillis());
		}
		Logger2.ErrorLog.log("show","runShow end");
	}

	/**
	 * Only non-premium builds return the show state, and only to a caller from the package in the
	 * check; the state is written into the launching intent and set as the OK result before
	 * finishing.
	 */
	public void returnResult() {
		if(!AppHelper.isPremiumBuild()) {
			ComponentName callingActivity = getCallingActivity();
			if (callingActivity != null && callingActivity.getPackageName().equals("com.gallatra.countdowns")) {
				Intent intent = getIntent();
				showState.writeToIntent(intent);
				setResult(RESULT_OK, intent);
			}
		}
	}

	@Override
	public void hideButtons() {
		AppHelper.setInvisibleIfFalse(periodButton, false);
		AppHelper.setInvisibleIfFalse(activityImage, false);
	}

	/**
	 * Relies on dotsLayout holding one dot per entry in fragments, which runShow keeps by adding
	 * both in the same loop.
	 */
	public void updatePageIndicators(int position) {
		for (int i = 0; i < fragments.size(); i++) {
			((ImageView) dotsLayout.getChildAt(i)).setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), (i == position ? R.drawable.dot_s : R.drawable.dot)));
		}
		PageFragment fragment = ((PageFragment)fragments.get(viewPager.getCurrentItem()));
		AppHelper.setInvisibleIfFalse(compactImage, fragment.isTappable());
		AppHelper.setInvisibleIfFalse(periodButton, fragment.isCompactable());
		AppHelper.setInvisibleIfFalse(activityImage, fragment.isAdjustable());
		activityImage.setImageResource(fragment.getIconResource());
	}

	//called by DayList when the last display is over: 0 restarts the shows, a positive value runs the next show, a negative value ends
	@Override
	public void refreshPage(int nextSubScreenOnEntering) {
		Logger2.ErrorLog.log("show", "onSubShowEnd nextSubAnimation:" + nextSubScreenOnEntering);
		// 0 stops the show and restarts the chain with fresh settings, leaving firstShow
		// unchanged.
		if(nextSubScreenOnEntering == 0) {
			onSubShowPrepareEnd();
			restartShows();
			return;
		}
		firstShow = false;
		onSubShowPrepareEnd();
		// Positive values rebuild the pager for the next show; negative values return the result
		// and finish, as autoAdvance does with -1.
		if(nextSubScreenOnEntering >= 0) {
			runShow(nextSubScreenOnEntering);
		}
		else {
			returnResult();
			finish();
		}
	}

	@Override
	public void showPage(int index) {
		// Jumps without animation and leaves any pending auto advance in place.
		viewPager.setCurrentItem(index, false);
	}

	@Override
	public void pauseSlides() {
		Logger2.ErrorLog.log("show","onTapped:");
		//cancel auto advance if running
		handler.removeCallbacks(autoAdvance);
		viewPager.setScrollDuration(100);
	}

	@Override
	public void onCountdownEdit(final int index) {
		// Opens the editor for this countdown after any ad, under request code 1; the tag and
		// index let onActivityResult reload or remove this entry.
		this.runWithAd(new ActionCallback() {
			@Override
			public void run() {
				CountdownItem item = new CountdownItem();
				item.config = appSettings.purchaseSettings.countdowns.get(index);
				item.tag = "countdownListIndex"+index;
				item.index = index;
				AppState appState = createAppState();
				appState.inAppInfo = appState.appSettings.countdownsProduct;
				CountdownFragment.launch(activity, appState, item, 1, CountdownEasyActivity.class);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results arriving before the first focus are dropped, since the views and the chain are
		// not set up yet.
		if (!windowFocusGained) return;
		switch (requestCode) {
			// Code 0 is the settings hub opened from initShow: if ads no longer apply, the banner
			// is removed and adShown cleared, then the shows restart.
			case 0:
				if(adContainer != null && !shouldShowAd()) {
					adContainer.removeAllViews();
					adContainer.setMinimumHeight(0);
					adContainer = null;
				}
				if(adShown && !shouldShowAd()) adShown = false;
				restartShows();
				break;
			case 9: //new countdown
				if (resultCode == RESULT_OK) {
					// The new countdown goes to the front of the list and is saved before the
					// restart.
					CountdownItem newItem = new CountdownItem();
					newItem.restoreFromIntent(data, context);
					appSettings.purchaseSettings.countdowns.add(0, newItem.config);
					AppHelper.saveAppSettings(context, appSettings);
					restartShows();
				}
				break;
			case 1: //edited countdown
				if (resultCode == RESULT_OK) {
					CountdownItem resultItem = new CountdownItem();
					resultItem.restoreFromIntent(data, context);
					// A non-null config means the entry was edited and is reloaded from
					// preferences under its tag; a null config means it was deleted and is removed
					// by index.
					if(resultItem.config != null) appSettings.purchaseSettings.countdowns.get(resultItem.index).loadFromPreferences(prefs, resultItem.tag);
					else appSettings.purchaseSettings.countdowns.remove(resultItem.index);
					AppHelper.saveAppSettings(context, appSettings);
					restartShows();
				}
				break;
			// Codes 10 and 11 only reload the settings and workout settings on success; no restart
			// follows.
			case 11:
			case 10:
				if(resultCode == RESULT_OK) {
					appSettings.load(AppHelper.getAppPreferences(context));
					appSettings.workoutSettings.loadFromPreferences(context);
				}
				break;
		}
	}

	@Override
	public void onBackPressed() {
		Logger2.ErrorLog.log("show","onBackPress:");
		// Stops auto advance and sets the result before the default back handling finishes the
		// activity.
		onSubShowPrepareEnd();
		returnResult();
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger2.ErrorLog.log("show","onCreate savedInstanceState: "+String.valueOf(savedInstanceState != null));
		super.onCreate(savedInstanceState);
		// Flags start cleared; the chain waits for the first window focus.
		waitingForInit = false;
		windowFocusGained = false;
		hasStarted = false;
		context = this;
		prefs = AppHelper.getAppPreferences(this);

		//init showState
		Intent intent = getIntent();
		// Settings arrive serialized in the launching intent; pro builds started without them
		// migrate and load from preferences and derive the show state.
		appSettings = (AppSettings)intent.getSerializableExtra("appSettings");
		if(AppHelper.isProBuild() && appSettings == null) {
			AppHelper.migratePreferences(context, this);
			appSettings = new AppSettings(this);
			appSettings.load(prefs);
			showState = AppHelper.createShowSettings(appSettings);
			AppHelper.migrateSettings(this, prefs, appSettings, null);
		}
		else {
		// A fresh start reads the show state from the intent; a re-creation reads it from the
		// bundle written in onSaveInstanceState.
		if(savedInstanceState == null) {
			showState.readFromIntent(intent, context);
		}
		else {
			showState.readFromBundle(savedInstanceState);
		}
		}
		//keep screen on, show when locked, dismiss keyguard
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

		// The weather intro animates only without discount access for the weather product.
		animateIntro = !appSettings.hasDiscountAccess(appSettings.weatherProduct.productId, prefs);

		//init subshows
		subShows = new ArrayList();
		FragmentManager fragmentManager = getSupportFragmentManager();

		Logger2.ErrorLog.log("show","showGoodMorning: " + showState.showGoodMorning + " weatherAnimation:" + showState.weatherAnimation + " showCountdowns: " + showState.showCountdowns);
		// The order of these adds sets page order. Good morning is added whenever it is enabled,
		// since firstShow is still true in onCreate; the other sub shows follow their own flags.
		if(showState.showGoodMorning && (firstShow || (!showState.weatherAnimation && !showState.showCountdowns && !showState.showWorkout))) subShows.add(new GoodMorningPagerAdapter(fragmentManager));
		if(showState.weatherAnimation) subShows.add(new WeatherPagerAdapter(fragmentManager, animateIntro));
		if(showState.showWorkout) subShows.add(new WorkoutPagerAdapter(fragmentManager));
		if(showState.showCountdowns) subShows.add(new CountdownPagerAdapter(fragmentManager));

		subShowIndex = 0;
		startItem = firstPosition;
		if(savedInstanceState != null) {
			startItem = savedInstanceState.getInt("startItem", firstPosition);
		}
		else {
			// Without saved state, single countdown modes, neither list nor preview, start on the
			// current countdown's page.
			if (showState.showCountdowns && (showState.countdownMode != AppHelper.modeList) && (showState.countdownMode != AppHelper.modePreview)) {
				startItem = CountdownPagerAdapter.indexOfCurrentCountdown(showState);
			}
		}
		Logger2.ErrorLog.log("show","onCreate finished");
	}

	@Override
	public void onDestroy() {
		// Removes the pending advance so it cannot run after destruction.
		handler.removeCallbacks(autoAdvance);
		adManager.destroy();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		adManager.pause();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		adManager.resume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Logger2.ErrorLog.log("show","onSaveInstanceState waitingForInit:"+waitingForInit);
		// Saves the page on screen as startItem for onCreate to read back.
		if(viewPager != null) outState.putInt("startItem", viewPager.getCurrentItem());
		showState.writeToBundle(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		adManager.start();
		// Pro builds sync purchases on each start and restart the shows when the sync callback
		// runs.
		if(AppHelper.isProBuild()) {
			AppHelper.syncPurchases(context, this, appSettings, new ActionCallback() {
				@Override
				public void run() {
					restartShows();
				}
			});
		}
	}

	@Override
	protected void onStop() {
		Logger2.ErrorLog.log("show", "onStop");
		adManager.stop();
		super.onStop();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		Logger2.ErrorLog.log("show","onWindowFocusChanged: hasFocus:"+hasFocus+" windowsFocusCame:"+windowFocusGained);
		super.onWindowFocusChanged(hasFocus);
		hasWindowFocus = hasFocus;
		Logger2.ErrorLog.log("show","onWindowFocusChanged: 2");
		// While the chain runs, focus changes are ignored entirely, including the sub show
		// notifications below.
		if(waitingForInit) return;
		for(int i=0; i<subShows.size(); i++) ((DayList)subShows.get(i)).onPrimaryChanged(hasFocus);

		Logger2.ErrorLog.log("show","onWindowFocusChanged: 3");
		if(hasFocus) {
			// The first gain builds the show; later gains only restart it if a sub show needs a
			// refresh.
			if (!windowFocusGained) {
				Logger2.ErrorLog.log("show","onWindowFocusChanged: 4");
				windowFocusGained = true;
				initShow();
			} else {
				refreshIfNeeded();
			}
		}
		Logger2.ErrorLog.log("show","onWindowFocusChanged: 5");

		if(hasFocus) {
			// The ad focus handling and the pro purchase check run on every focus gain, after the
			// show work above.
			adManager.onFocus(adShown);
			if(AppHelper.isProBuild() ) AppHelper.ensureProPurchase(context, activity, prefs, appSettings, null);
		}
		Logger2.ErrorLog.log("show", "onWindowFocusChanged: end");
	}

	@Override
	public void runWithAd(ActionCallback callback) {
		// adShown tells the ad manager how to treat the callback.
		adManager.runWithAd(adShown, callback);
	}

	@Override
	public void onAddCountdown() {
		// Opens the chooser for a new, empty countdown after any ad, under request code 9, which
		// onActivityResult adds to the list.
		runWithAd(new ActionCallback() {
			@Override
			public void run() {
				CountdownItem item = new CountdownItem();
				item.config = new CountdownConfig("");
				AppState appState = createAppState();
				appState.inAppInfo = appState.appSettings.countdownsProduct;
				CountdownFragment.launch(activity, appState, item, 9, CountdownChooseActivity.class);
			}
		});
	}

	@Override
	public boolean isFirstShow() {
		return firstShow;
	}

}
