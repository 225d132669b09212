/*
 * Shows the workouts of one category as rows, lets the user choose a 28-day plan or start a
 * workout, and sends a started workout on to the finish screen. onCreate reads the category from
 * the intent or from saved state. rebuildWorkoutRows inflates and binds one row per workout, and
 * refreshWorkouts then hides, renames and dims rows by the plan's current day. startWorkout stores
 * a clone in pendingWorkout after an access check. openFinishedScreen runs from onStart, on
 * regained focus and from startWorkout; it launches WorkoutFinished with that item and clears it,
 * and onActivityResult rebuilds the rows when that screen returns.
 */
package com.gallatra.gentlewakeup.Workout;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.gallatra.countdowns.R;

import i2.WorkoutItem;

import app.main.AppHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;

public class CategoryWorkouts extends WorkoutActivity {

	/**
	 * Static, so it holds across instances; WorkoutFinished reads it to skip analytics, and when
	 * true openFinishedScreen opens the finish screen without waiting for elapsed time.
	 */
	public static boolean isQuickMode = false;

	final int version = 1;

	/**
	 * Key used for the image lookup, loading the workouts and the active and locked checks;
	 * categoryEntry is only shown as the title.
	 */
	String categoryValue;
	String categoryEntry;

	View timeOfDayFrame;
	LinearLayout workoutRows;
	Button cancelButton;

	ImageView categoryImage;
	TextView categoryText;

	/**
	 * Replaced by a fresh list on every rebuild.
	 */
	ArrayList<WorkoutItem> workouts;

	TextView tomorrowText;
	TextView workoutsLeftText;
	LinearLayout progressLayout;

	app.main.AdManager adManager = new app.main.AdManager();
	private FrameLayout adContainer;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();

		setContentView(R.layout.workout_category_workouts);

		timeOfDayFrame = findViewById(R.id.timeOfDayMainFrame);
		categoryImage = findViewById(R.id.categoryImage);
		categoryText = findViewById(R.id.categoryText);
		workoutRows = findViewById(R.id.workoutRows);
		cancelButton = findViewById(R.id.cancelled);
		tomorrowText = findViewById(R.id.tomorrow);
		workoutsLeftText = findViewById(R.id.workoutsLeft);
		progressLayout = findViewById(R.id.workoutProgressLayout);

		// A fresh start reads the extras, while a recreated screen reads the keys written by
		// onSaveInstanceState and also gets back any workout that was started but not yet
		// finished.
		if (savedInstanceState == null)
		{
			categoryValue = intent.getStringExtra("categoryValue");
			categoryEntry = intent.getStringExtra("categoryEntry");
		}
		else
		{
			categoryValue = savedInstanceState.getString("categoryValue");
			categoryEntry = savedInstanceState.getString("categoryEntry");
			pendingWorkout = (WorkoutItem) savedInstanceState.getSerializable("postWorkoutItem");
		}

		categoryImage.setImageResource(AppHelper.getDrawableId(this, categoryValue));
		categoryText.setText(categoryEntry);

		AppHelper.scaleViewTree(timeOfDayFrame, AppHelper.screenScale(metrics));

		rebuildWorkoutRows();

		// The ad view is added only when the user lacks the no-ads discount access and countdown
		// text is not hidden; otherwise adContainer stays null.
		if (!appSettings.hasDiscountAccess(appSettings.noAdsProduct.productId, preferences) && !AppHelper.hideCountdownText)
		{
			adManager.init(this, preferences);

			adContainer = findViewById(R.id.ad_view_container);
			adContainer.addView(adManager.createAdView(context, getWindowManager()));
			adManager.createAdView(context, getWindowManager());
			adContainer.setMinimumHeight(150);
		}

		// On a fresh start a quickStart extra starts that workout at once, through the same access
		// check as a tap. A recreated screen has already started it.
		WorkoutItem quickStartWorkoutItem = (WorkoutItem) intent.getSerializableExtra("quickStart");
		if (quickStartWorkoutItem != null && savedInstanceState == null)
		{
			startWorkout(quickStartWorkoutItem);
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		super.onActivityResult(requestCode, resultCode, intent);

		// Any returning screen, including WorkoutFinished with request code 1, triggers a rebuild
		// so the plan progress saved there shows at once.
		rebuildWorkoutRows();
	}


	/**
	 * Keys match those read in onCreate; pendingWorkout goes under "postWorkoutItem" so a started
	 * workout survives recreation.
	 */
	protected void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);

		super.onSaveInstanceState(bundle);


		bundle.putString("categoryValue", this.categoryValue);
		bundle.putString("categoryEntry", this.categoryEntry);

		bundle.putSerializable("postWorkoutItem", pendingWorkout);
	}



	@Override
	protected void onStart() {
		super.onStart();

		// Coming back to this screen checks whether the pending workout has run long enough to
		// open the finish screen.
		openFinishedScreen();
	}


	@Override
	protected void onStop() {
		super.onStop();

	}


	@Override
	public void onWindowFocusChanged (boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		// Regaining focus, for example when a dialog closes, repeats the same check without going
		// through onStart.
		if (hasFocus)
		{
			openFinishedScreen();
		}
	}


	@Override
	protected void onDestroy() {

		super.onDestroy();

		adManager.destroy();
	}


	@Override
	protected void onPause() {
		super.onPause();

		adManager.pause();
	}


	@Override
	protected void onResume() {
		super.onResume();

		adManager.resume();
	}



	/**
	 * Reloads the workouts and recreates every row, then hands them to refreshWorkouts. The click
	 * handler and refreshWorkouts read each row's item back from the row layout's tag. The cancel
	 * button is shown only while the category is active.
	 */
	private void rebuildWorkoutRows()
	{
		workoutRows.removeAllViews();
		AppHelper.setVisible(cancelButton, false);

		long now = System.currentTimeMillis();

		workouts = AppHelper.getWorkouts(context, categoryValue, categoryEntry, appSettings);

		if (AppHelper.isCategoryActive(categoryValue, appSettings))
		{
			AppHelper.setVisible(cancelButton, true);
		}

		// Only the "my activities" list is sorted, by display name ignoring case. Other categories
		// keep their loaded order, which refreshWorkouts uses to number parts and to count due
		// rows.
		if (categoryValue.equals("workout_my_activities"))
		{
			Collections.sort(workouts, new Comparator<WorkoutItem>() {
				//compare method
				public int compare(WorkoutItem o1, WorkoutItem o2) {
					return o1.displayName.compareToIgnoreCase(o2.displayName);
				}
			});
		}


		for (int i = 0; i < workouts.size(); i++)
		{
			final WorkoutItem workoutItem = workouts.get(i);
			final View row = getLayoutInflater().inflate(R.layout.workout_row, null);

			// refreshWorkouts does not update timestamps for these items and startWorkout keeps
			// them, so the time of this rebuild is the timestamp they carry.
			if (workoutItem.category.equals("workout_my_activities"))
			{
				workoutItem.timestamp = now;
			}
			bindWorkoutRow(row, workoutItem, categoryValue, i);


			Button workoutText = row.findViewById(R.id.workoutText);

			workoutText.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					// The tapped button sits four view levels below the row layout that holds the
					// item as its tag; changing the row layout's nesting changes this depth.
					LinearLayout layout = (LinearLayout)AppHelper.getAncestor(v, 4);
					WorkoutItem item = (WorkoutItem)layout.getTag();

					// While no plan is chosen (the rows are plans), a tap makes this item's id the 28-day
					// category and resets the day and performed count to 0. It does not start the
					// workout.
					if (AppHelper.isLocked(categoryValue, appSettings))
					{
						appSettings.workoutSettings.workout28DaysCategory = item.id;
						appSettings.workoutSettings.workout28DaysCurrentDay = 0;
						appSettings.workoutSettings.workout28DaysCurrentDayPerformed = 0;
						AppHelper.saveAppSettings(context, appSettings);

						// The rebuild shows the rows of the plan that was just chosen.
						rebuildWorkoutRows();
					}
					else
					{
						startWorkout(item);
					}
				}
			});



			// After confirmation the saved 28-day plan is set to "", and the rows are rebuilt to
			// match.
			cancelButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)
				{
					AlertDialog.Builder alert = new AlertDialog.Builder(context);

					alert.setTitle(R.string.are_you_sure);
					alert.setMessage(R.string.cancel_workout);

					alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {

							appSettings.workoutSettings.workout28DaysCategory = "";
							AppHelper.saveAppSettings(context, appSettings);

							rebuildWorkoutRows();
						}
					});

					alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Canceled.
						}
					});


					alert.create().show();
				}
			});


			workoutRows.addView(row);
		}

		// Scaling runs after every row is added so the new rows match the scale of the rest of the
		// screen.
		AppHelper.scaleViewTree(workoutRows, AppHelper.screenScale(metrics));

		refreshWorkouts();
	}


	/**
	 * The workout that was started but not yet shown as finished. It is null when there is none,
	 * set by startWorkout and cleared by openFinishedScreen.
	 */
	WorkoutItem pendingWorkout;

	/**
	 * The access check answers through a callback, and a false result does nothing. A clone is
	 * stored so that setting its start time leaves the row's item unchanged. "My activities" items
	 * keep the timestamp from the rebuild, and every other item gets the current time. Quick mode
	 * and "my activities" go straight to the finish screen. Any other workout waits until a later
	 * onStart or focus change finds that enough time has passed.
	 */
	private void startWorkout(final WorkoutItem workoutItem)
	{
		AppHelper.checkWorkoutAccess(preferences, context, new app.main.BooleanCallback() {
			@Override
			public void onResult(boolean result) {

				if (result)
				{
					pendingWorkout = workoutItem.clone();
					if (!workoutItem.category.equals("workout_my_activities"))
					{
						pendingWorkout.timestamp = System.currentTimeMillis();
					}

					if (isQuickMode || workoutItem.category.equals("workout_my_activities"))
					{
						openFinishedScreen();
					}
					else
					{
						AppHelper.recordWorkout(context, pendingWorkout, appSettings);
					}
				}

			}
		});
	}


	@Override
	public void refreshWorkouts() {
		super.refreshWorkouts();

		AppHelper.bindWorkoutProgress(categoryValue, progressLayout, appSettings, context);

		// counter: index among the workouts of the current day; remaining: workouts still open
		int counter = 0;
		int remaining = 0;
		boolean prevIsDue = false;

		for (int i = 0; i < workoutRows.getChildCount(); i++)
		{
			LinearLayout workoutLayout = (LinearLayout) workoutRows.getChildAt(i);
			LinearLayout workoutButtonLayout = workoutLayout.findViewById(R.id.workoutButtonLayout);
			CardView workoutWeekLayout = workoutLayout.findViewById(R.id.workoutWeekLayout);
			TextView txtWorkoutName = workoutLayout.findViewById(R.id.workoutName);

			long now = System.currentTimeMillis();

			WorkoutItem item = (WorkoutItem) workoutLayout.getTag();

			AppHelper.setVisible(workoutButtonLayout, true);


			if (AppHelper.isCategoryActive(categoryValue, appSettings))
			{
				boolean tomorrow = AppHelper.isTomorrowAvailable(context, appSettings);


				// counter counts only due rows, hidden ones included, so it is the index of this
				// row among the day's due workouts.
				if (!item.isDueOnDay(appSettings.workoutSettings.workout28DaysCurrentDay) || appSettings.workoutSettings.isPerformedDay(counter))
				{
					AppHelper.setVisible(workoutLayout, false);
				}
				else
				{
					remaining++;


					if(item.isDueOnDay(appSettings.workoutSettings.workout28DaysCurrentDay))
					{
						// The saved day is zero-based and is shown one-based.
						int day = appSettings.workoutSettings.workout28DaysCurrentDay + 1;
						int part = 1;
						if (prevIsDue)
						{
							part = 2;
						}
						String workoutName = getString(R.string.workout);
						String name = String.format("%s %d.%d", workoutName, day, part);

						item.displayName = name;
						txtWorkoutName.setText(name);
					}
				}

				// When the next day is already available, the rows due on the current day are
				// dimmed to half opacity.
				workoutWeekLayout.setAlpha(tomorrow && item.isDueOnDay(appSettings.workoutSettings.workout28DaysCurrentDay) ? 0.5F : 1.0F);
				if(item.isDueOnDay(appSettings.workoutSettings.workout28DaysCurrentDay))
				{
					counter++;
				}
			}


			// Non-"my activities" items get the current time before updateWorkoutInfo reads the
			// row.
			if (!item.category.equals("workout_my_activities"))
			{
				item.timestamp = now;
			}
			updateWorkoutInfo(workoutLayout, categoryValue);

			// Remembered so that the next row, if also due, is numbered part 2.
			prevIsDue = item.isDueOnDay(appSettings.workoutSettings.workout28DaysCurrentDay);
		}


		AppHelper.setVisible(tomorrowText, AppHelper.isCategoryActive(categoryValue, appSettings));
		AppHelper.setVisible(workoutsLeftText, false);

		// In an active category the header reads "tomorrow" when the next day is available, or
		// "today" with the count of open workouts otherwise. In an inactive category both texts
		// are hidden.
		if (AppHelper.isCategoryActive(categoryValue, appSettings) && AppHelper.isTomorrowAvailable(context, appSettings))
		{
			tomorrowText.setText(R.string.tomorrow);
		}
		else if (AppHelper.isCategoryActive(categoryValue, appSettings) && !AppHelper.isTomorrowAvailable(context, appSettings))
		{
			tomorrowText.setText(R.string.today);
			String txt = String.format("Remaining workouts: %d", remaining);
			workoutsLeftText.setText(txt);
			AppHelper.setVisible(workoutsLeftText, true);
		}

	}


	/**
	 * Opens once more than half the planned duration has passed since the start timestamp, or at
	 * once for "my activities" and quick mode. Example: a 30-minute workout needs more than 900000
	 * ms. Clearing pendingWorkout afterwards stops onStart and the focus change from opening the
	 * screen twice.
	 */
	void openFinishedScreen()
	{
		long now = System.currentTimeMillis();

		if (pendingWorkout != null && (now - pendingWorkout.timestamp > TimeUnit.MINUTES.toMillis(pendingWorkout.durationMinutes) / 2 ||
				pendingWorkout.category.equals("workout_my_activities") || isQuickMode))
		{
			Intent intent = createIntentFor(WorkoutFinished.class);
			intent.putExtra("workoutItem", pendingWorkout);
			intent.putExtra("categoryValue", categoryValue);
			startActivityForResult(intent, 1);
			pendingWorkout = null;
		}
	}


}
