/*
 * Shows one finished workout with the award it earns or the next award to aim for, and records it
 * when the user confirms. The item and category come from the intent or from saved state. onCreate
 * binds the row, picks the award cards by comparing the medal checks with and without this
 * workout, and wires Done and Cancel. Done, unless the workout is locked, moves the 28-day plan
 * forward or marks progress, inserts the workout into the history, logs analytics outside quick
 * mode, saves and finishes. Cancel and a confirmed back press only log an abort and finish.
 */
package com.gallatra.gentlewakeup.Workout;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallatra.countdowns.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import i2.WorkoutItem;

import app.main.AppHelper;

import java.util.ArrayList;

public class WorkoutFinished extends WorkoutActivity
{
	WorkoutItem workoutItem;
	String categoryValue;

	View timeOfDayFrame;

	Button cancelButton;
	Button doneButton;

	View nextAwardCard;
	TextView nextAwardText;
	ImageView nextAwardImage;

	View newAwardCard;
	TextView newAwardText;
	ImageView newAwardImage;

	View finished28Card;

	LinearLayout workoutRow;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();


		// A fresh start reads the extras; after recreation the item and category come from
		// onSaveInstanceState.
		if (savedInstanceState == null)
		{
			workoutItem = (WorkoutItem)intent.getSerializableExtra("workoutItem");
			categoryValue = intent.getStringExtra("categoryValue");
		}
		else
		{
			workoutItem = (WorkoutItem)savedInstanceState.getSerializable("workoutItem");
			categoryValue = savedInstanceState.getString("categoryValue");
		}


		setContentView(R.layout.workout_finished);

		timeOfDayFrame = findViewById(R.id.timeOfDayMainFrame);
		cancelButton = findViewById(R.id.cancelled);
		doneButton = findViewById(R.id.done);
		nextAwardCard = findViewById(R.id.nextAwardCardView);
		nextAwardText = findViewById(R.id.nextAwardText);
		nextAwardImage = findViewById(R.id.nextAwardImage);
		newAwardCard = findViewById(R.id.newAwardCardView);
		newAwardText = findViewById(R.id.newAwardText);
		newAwardImage = findViewById(R.id.newAwardImage);
		finished28Card = findViewById(R.id.finished28DaysCardView);
		workoutRow = findViewById(R.id.workoutRow);


		// The week is taken from the workout's own timestamp.
		int weekNumber = appSettings.workoutSettings.getWeekNumber(workoutItem.timestamp);

		appSettings.workoutSettings.getWeekStats(weekNumber);
		appSettings.workoutSettings.getWeekStatsWith(weekNumber, workoutItem);

		bindWorkoutRow(workoutRow, workoutItem, categoryValue, 0);
		updateWorkoutInfo(workoutRow, categoryValue);
		View workoutText = workoutRow.findViewById(R.id.workoutText);
		// The workout is already done here, so the row's start button is hidden.
		AppHelper.setVisible(workoutText, false);

		// Checks run from gold down, so when this workout reaches several tiers only the highest
		// new one is shown. When nothing new is earned, the card shows the lowest tier still
		// missing with this workout, and it is hidden if all three are reached.
		if (!appSettings.workoutSettings.isGold() && appSettings.workoutSettings.isGoldWith(workoutItem))
		{
			AppHelper.showGoldAward(newAwardImage, newAwardText);
			AppHelper.setVisible(nextAwardCard, false);
		}
		else if (!appSettings.workoutSettings.isSilver() && appSettings.workoutSettings.isSilverWith(workoutItem))
		{
			AppHelper.showSilverAward(newAwardImage, newAwardText);
			AppHelper.setVisible(nextAwardCard, false);
		}
		else if (!appSettings.workoutSettings.isBronze() && appSettings.workoutSettings.isBronzeWith(workoutItem))
		{
			AppHelper.showBronzeAward(newAwardImage, newAwardText);
			AppHelper.setVisible(nextAwardCard, false);
		}
		else
		{
			AppHelper.setVisible(newAwardCard, false);

			if (!appSettings.workoutSettings.isBronzeWith(workoutItem))
			{
				AppHelper.showBronzeAward(nextAwardImage, nextAwardText);
			}
			else if (!appSettings.workoutSettings.isSilverWith(workoutItem))
			{
				AppHelper.showSilverAward(nextAwardImage, nextAwardText);
			}
			else if (!appSettings.workoutSettings.isGoldWith(workoutItem))
			{
				AppHelper.showGoldAward(nextAwardImage, nextAwardText);
			}
			else
			{
				AppHelper.setVisible(nextAwardCard, false);
			}
		}


		// Shown only when this workout completes the plan's day and that day is the 28th (saved as
		// 27).
		AppHelper.setVisible(finished28Card, is28DaysComplete() && appSettings.workoutSettings.workout28DaysCurrentDay + 1 == 28);



		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				abortWorkout();
			}
		});


		doneButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				// A locked workout opens the premium gate and nothing is saved. A RESULT_OK return
				// with request code 901 refreshes the lock icon.
				if (AppHelper.isWorkoutLocked(categoryValue, appSettings, preferences))
				{
					startPremiumGate();
				}
				else
				{
					// A completed day moves on to the next day with its performed count reset,
					// except on the last day, where the plan is cleared. Example: day 26 becomes
					// 27; day 27 clears the plan.
					if (is28DaysComplete())
					{
						if (appSettings.workoutSettings.workout28DaysCurrentDay + 1 < 28)
						{
							appSettings.workoutSettings.workout28DaysCurrentDay++;
							appSettings.workoutSettings.workout28DaysCurrentDayPerformed = 0;
						}
						else
						{
							appSettings.workoutSettings.workout28DaysCategory = "";
						}
					}
					else if (appSettings.workoutSettings.hasCategory() &&
							workoutItem.category.equals("workout_28_days"))
					{
						// A day that is not yet complete marks every index in the last-28 list
						// whose id matches this workout as performed.
						ArrayList<WorkoutItem> items = AppHelper.getLast28Workouts(context, appSettings);

						for (int i = 0; i < items.size(); i++)
						{
							WorkoutItem wi = items.get(i);
							if (workoutItem.id.equals(wi.id))
							{
								appSettings.workoutSettings.setPerformedDay(i);
							}
						}
					}

					// The workout goes into the history in both cases, before settings are saved.
					appSettings.workoutSettings.insertSorted(workoutItem);

					if(!CategoryWorkouts.isQuickMode)
					{
						FirebaseAnalytics.getInstance(context).logEvent("my_workout_done", buildAnalyticsBundle());
					}

					AppHelper.saveAppSettings(context, appSettings);
					appSettings.workoutSettings.saveToPreferences(context);

					finish();
				}
			}
		});


		updateLockIcon();
		AppHelper.scaleViewTree(timeOfDayFrame, AppHelper.screenScale(metrics));
	}


	/**
	 * True only when a plan is chosen, this is a 28-day workout, and every other item in the
	 * last-28 list is already performed. Items with this workout's id are skipped because this
	 * workout is the one being finished. An empty list gives true.
	 */
	private boolean is28DaysComplete()
	{
		if (appSettings.workoutSettings.hasCategory() &&
				workoutItem.category.equals("workout_28_days"))
		{
			ArrayList<WorkoutItem> items = AppHelper.getLast28Workouts(context, appSettings);

			for (int i = 0; i < items.size(); i++)
			{
				WorkoutItem wi = items.get(i);

				if (workoutItem.id.equals(wi.id))
				{
					if (appSettings.workoutSettings.isPerformedDay(i))
					{

					}
				}

				if (workoutItem.id.equals(wi.id))
				{

				}
				else if (!appSettings.workoutSettings.isPerformedDay(i))
				{
					return false;
				}
			}

			return true;
		}

		return false;
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 901)
		{
			if (resultCode == RESULT_OK)
			{
				updateLockIcon();
			}
		}
	}


	void updateLockIcon()
	{
		if (AppHelper.isWorkoutLocked(categoryValue, appSettings, preferences))
		{
			// While the workout is locked, the Done button carries a lock icon.
			AppHelper.showLockIcon(context, doneButton, R.drawable.lock, 126, 75, metrics);
		}
		else
		{
			AppHelper.hideLockIcon(doneButton);
		}
	}


	private void abortWorkout()
	{
		if (!CategoryWorkouts.isQuickMode)
		{
			FirebaseAnalytics.getInstance(context).logEvent("my_workout_abort", buildAnalyticsBundle());
		}

		finish();
	}


	/**
	 * Adds the workout's id, display name and category, plus the settings' current award category,
	 * to the shared analytics fields.
	 */
	private Bundle buildAnalyticsBundle()
	{
		Bundle params = AppHelper.buildAnalyticsBundle(context);
		params.putString("workoutName", workoutItem.id);
		params.putString("workoutDisplayName", workoutItem.displayName);
		params.putString("workoutCategory", workoutItem.category);
		params.putString("workoutAward", appSettings.workoutSettings.getCategory());
		return params;
	}


	protected void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);

		bundle.putSerializable("workoutItem", workoutItem);
		bundle.putString("categoryValue", categoryValue);
	}


	/**
	 * Until "workoutBackPress" is stored, back asks for confirmation. "Do not ask" stores it and
	 * aborts. Once it is set, back finishes through the default path without logging an abort.
	 */
	public void onBackPressed()
	{
		if (!preferences.getBoolean("workoutBackPress", false))
		{
			new AlertDialog.Builder(context)
					.setMessage(R.string.back_press_workout)
					.setTitle(R.string.are_you_sure)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							abortWorkout();
						}
					})
					.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{

						}
					})
					.setNeutralButton(R.string.do_not_ask, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							SharedPreferences.Editor editor = preferences.edit();
							editor.putBoolean("workoutBackPress", true);
							editor.apply();

							abortWorkout();
						}
					})
					.show();
		}
		else
		{
			super.onBackPressed();
		}
	}
}
