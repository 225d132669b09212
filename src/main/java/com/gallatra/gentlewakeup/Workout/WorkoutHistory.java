/*
 * Shows the workout history as a calendar with a medal icon for each recorded workout. For a
 * chosen day it shows that week's medals, a week score chart and the workouts done that day.
 * onCreate builds one calendar entry per stored workout, wires day taps to showDay and then shows
 * today. getMedalDrawable picks the icon from the highest completed streak that includes the week.
 */
package com.gallatra.gentlewakeup.Workout;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.applandeo.materialcalendarview.CalendarView;
import com.gallatra.countdowns.R;
import com.github.mikephil.charting.charts.BarChart;

import i2.ChartData;
import i2.WorkoutItem;

import app.main.AppHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import app.ui.CalendarEntry;

import calendarview.DaySelectListener;

public class WorkoutHistory extends WorkoutActivity
{

	View timeOfDayFrame;
	View historyView;
	CalendarView calendar;
	TextView weekTarget;
	View workoutWeekCard;
	LinearLayout workoutsLayout;
	BarChart weekScoreChart;
	CardView calendarCard;
	LinearLayout bronzeLayout;
	LinearLayout silverLayout;
	LinearLayout goldLayout;
	ImageView shareButton;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);


		setContentView(R.layout.workout_history);

		timeOfDayFrame = findViewById(R.id.timeOfDayMainFrame);
		calendar = findViewById(R.id.calendarView);
		workoutsLayout = findViewById(R.id.workoutsLayout);
		weekTarget = findViewById(R.id.weekTarget);
		workoutWeekCard = findViewById(R.id.workoutWeekCardView);
		weekScoreChart = findViewById(R.id.workoutWeekScoreChart);
		calendarCard = findViewById(R.id.calendarCardView);
		bronzeLayout = findViewById(R.id.bronzeLayout);
		silverLayout = findViewById(R.id.silverLayout);
		goldLayout = findViewById(R.id.goldLayout);
		shareButton = findViewById(R.id.share);
		historyView = findViewById(R.id.history);

		// Starts hidden; this screen never shows it again.
		AppHelper.setVisible(historyView, false);


		ArrayList<CalendarEntry> events = new ArrayList<>();
		// Each stored workout becomes its own entry at its timestamp, so a day with several
		// workouts gets several entries.
		for (WorkoutItem item : appSettings.workoutSettings.store.workouts)
		{
			// This local hides the calendar view field inside the loop.
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(item.timestamp);
			int weekNumber = appSettings.workoutSettings.getWeekNumber(item.timestamp);
			int drawableId = getMedalDrawable(weekNumber);
			events.add(new CalendarEntry(calendar, drawableId));
		}
		calendar.setEvents(events);


		calendar.setOnDayClickListener(new DaySelectListener() {
			@Override
			public void onDayClicked(CalendarEntry day)
			{
				showDay(day.getCalendar());
			}
		});

		AppHelper.setupShareButton(shareButton, timeOfDayFrame, context, calendarCard, appSettings);
		AppHelper.styleChart(context, weekScoreChart);
		AppHelper.scaleViewTree(timeOfDayFrame, AppHelper.screenScale(metrics));

		showDay(Calendar.getInstance());
	}


	/**
	 * Checked from gold down, so only the highest medal applies: four complete weeks give gold,
	 * two give silver, and one gives bronze. Otherwise the plain workout icon is used. null is
	 * passed as the second argument.
	 */
	private int getMedalDrawable(int weekNumber)
	{
		int resourceId = R.drawable.workout;

		if (appSettings.workoutSettings.isFourWeeksComplete(weekNumber, null))
		{
			resourceId = R.drawable.medal_gold;
		}
		else if (appSettings.workoutSettings.isTwoWeeksComplete(weekNumber, null))
		{
			resourceId = R.drawable.medal_silver;
		}
		else if (appSettings.workoutSettings.isWeekCompleteFor(weekNumber, null))
		{
			resourceId = R.drawable.medal_bronze;
		}

		return resourceId;
	}


	/**
	 * Clears the list, then sets each medal layout separately, so several can show at once. It
	 * then charts the week's stats and lists the day's workouts in reverse of the order
	 * getWorkoutsOn returns.
	 */
	private void showDay(Calendar calendarDay)
	{
		workoutsLayout.removeAllViews();

		long timestamp = calendarDay.getTimeInMillis();
		int weekNumber = appSettings.workoutSettings.getWeekNumber(timestamp);
		ArrayList<WorkoutItem> workouts = appSettings.workoutSettings.getWorkoutsOn(timestamp, null);


		AppHelper.setVisible(bronzeLayout, appSettings.workoutSettings.isWeekCompleteFor(weekNumber, null));
		AppHelper.setVisible(silverLayout, appSettings.workoutSettings.isTwoWeeksComplete(weekNumber, null));
		AppHelper.setVisible(goldLayout, appSettings.workoutSettings.isFourWeeksComplete(weekNumber, null));

		ChartData chartData = appSettings.workoutSettings.getWeekStats(weekNumber);
		AppHelper.drawChart(weekScoreChart, chartData, null);

		// 24-hour time of day, taken from the workout's timestamp.
		SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
		for (int i = workouts.size() - 1; i >= 0; i--)
		{
			final WorkoutItem workoutItem = workouts.get(i);
			final View row = getLayoutInflater().inflate(R.layout.workout_history_row, null);

			// The medal depends only on the week, so every row of the day gets the same icon.
			int awardImageId = getMedalDrawable(weekNumber);
			ImageView awardImage = row.findViewById(R.id.awardImage);
			awardImage.setImageResource(awardImageId);

			TextView txtWorkoutDate = row.findViewById(R.id.workoutDate);
			txtWorkoutDate.setText(timeFormat.format(workoutItem.timestamp));

			TextView txtWorkoutName = row.findViewById(R.id.workoutText);
			// Shown as "name - duration", with the duration formatted from minutes.
			txtWorkoutName.setText(String.format("%s - %s", workoutItem.displayName, AppHelper.formatMinutes(workoutItem.durationMinutes)));

			workoutsLayout.addView(row);
		}

		AppHelper.scaleViewTree(workoutsLayout, AppHelper.screenScale(metrics));
	}
}
