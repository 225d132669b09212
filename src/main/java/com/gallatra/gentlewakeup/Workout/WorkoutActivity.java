/*
 * Base screen logic for workout lists. bindWorkoutRow links one row view to a WorkoutItem by
 * storing the item as the row's tag. Every click handler later climbs back to that row and reads
 * the tag rather than holding the item itself. The duration and date handlers open dialogs whose
 * results change the item and then redraw the row through updateWorkoutInfo, while the favorite
 * icon toggles the item in appSettings.workoutSettings.favorites and saves at once. appSettings is
 * built in onCreate and reloaded in onActivityResult, so rows can only be bound after onCreate has
 * run.
 */
package com.gallatra.gentlewakeup.Workout;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.main.AlarmUtils;
import app.main.AppHelper;
import app.settings.AppSettings;
import app.settings.AppState;
import app.settings.BaseBillingFragment;

import com.gallatra.countdowns.R;
import com.gallatra.gentlewakeup.SettingsStuff.PremiumPreferenceActivity;
import com.github.mikephil.charting.charts.BarChart;

import i2.ChartData;
import i2.WorkoutItem;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class WorkoutActivity extends AppCompatActivity {

    SharedPreferences preferences;
    DisplayMetrics metrics;
    /**
     * Used only for dates other than today in updateWorkoutInfo, so 5 March shows as 05/03.
     */
    DateFormat dateFormat = new SimpleDateFormat("dd/MM");
    Context context;
    /**
     * Shared by all row handlers: toggleFavorite changes and saves it, and onActivityResult
     * reloads its contents from preferences.
     */
    AppSettings appSettings;

    /**
     * In non-pro builds this opens the purchase screen for the workouts product with request code
     * 901, whose result comes back to onActivityResult; pro builds only show a message.
     */
    public static void openPremiumGate(Activity activity, AppSettings appSettings) {
        if (!AppHelper.isProBuild()) {
            AppState state = new AppState();
            state.appSettings = appSettings;
            state.inAppInfo = appSettings.workoutsProduct;
            BaseBillingFragment.startActivityWithHelper(activity, state, 901, PremiumPreferenceActivity.class);
        } else {
            AppHelper.showFullAppDialog(activity, AppHelper.premiumFreeMessage(activity));
        }
    }

    /**
     * The settings travel as the "appSettings" extra; the caller still has to start the returned
     * intent.
     */
    static Intent createIntent(Activity activity, AppSettings appSettings, Class<?> cls) {
        Intent intent = new Intent(activity, cls);
        intent.putExtra("appSettings", appSettings);
        return intent;
    }

    public void startPremiumGate() {
        openPremiumGate(this, appSettings);
    }

    Intent createIntentFor(Class<?> cls) {
        return createIntent(this, appSettings, cls);
    }

    /**
     * lockedId decides whether the favorite icon shows, and the same id is handed to both button
     * listeners so that later redraws apply the same lock state.
     */
    void bindWorkoutRow(View view, WorkoutItem item, String lockedId, int viewIndex) {
        ImageView favoriteIcon = (ImageView) view.findViewById(R.id.favoriteImage);
        Button plus30 = (Button) view.findViewById(R.id.plus30min);
        Button date = (Button) view.findViewById(R.id.date);
        Button workoutText = (Button) view.findViewById(R.id.workoutText);
        BarChart workoutWeekScoreChart = (BarChart) view.findViewById(R.id.workoutWeekScoreChart);
        // All click handlers depend on this tag: they find the item again from the row instead of
        // capturing it.
        view.setTag(item);

        AppHelper.styleChart(context, workoutWeekScoreChart);
        // The +30 and date buttons appear only for items in the workout_my_activities category,
        // the same check updateWorkoutInfo uses for the date text.
        AppHelper.setVisible(plus30, item.category.equals("workout_my_activities"));
        AppHelper.setVisible(date, item.category.equals("workout_my_activities"));
        plus30.setOnClickListener(new DurationClickListener(this, lockedId));
        date.setOnClickListener(new DateClickListener(this, lockedId));

        // A locked id hides the favorite icon, so favorites cannot be toggled for locked content.
        AppHelper.setVisible(favoriteIcon, !AppHelper.isLocked(lockedId, appSettings));
        updateFavoriteIcon(favoriteIcon, item);
        favoriteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The view four levels up from the icon must be the row LinearLayout tagged in
                // bindWorkoutRow; a different nesting breaks the cast.
                LinearLayout row = (LinearLayout) AppHelper.getAncestor(view, 4);
                toggleFavorite((ImageView) view, (WorkoutItem) row.getTag());
            }
        });

        TextView workoutName = (TextView) view.findViewById(R.id.workoutName);
        workoutName.setText(item.displayName);
    }

    /**
     * Lets the user pick a new duration from two parallel string arrays: the entry shown at
     * position n maps to the value at position n, which must parse as whole minutes.
     */
    static class DurationClickListener implements View.OnClickListener {
        final WorkoutActivity activity;
        final String lockedId;

        DurationClickListener(WorkoutActivity activity, String lockedId) {
            this.activity = activity;
            this.lockedId = lockedId;
        }

        @Override
        public void onClick(final View view) {
            LinearLayout row = (LinearLayout) AppHelper.getAncestor(view, 4);
            WorkoutItem wItem = (WorkoutItem) row.getTag();
            String[] workoutDurationEntries = activity.getResources().getStringArray(R.array.workoutDurationEntries);
            String[] workoutDurationValues = activity.getResources().getStringArray(R.array.workoutDurationValues);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity.context);
            builder.setTitle(R.string.duration);

            // The item and row are read at click time and handed to the dialog listener, so the
            // chosen value applies to the row that was tapped.
            builder.setItems(workoutDurationEntries, new DurationDialogListener(this, wItem, workoutDurationValues, row));
            AlertDialog dialog = builder.create();
            dialog.show();
        }

        static class DurationDialogListener implements DialogInterface.OnClickListener {
            final DurationClickListener parent;
            final WorkoutItem wItem;
            final CharSequence[] workoutDurationValues;
            final LinearLayout row;

            DurationDialogListener(DurationClickListener parent, WorkoutItem wItem, CharSequence[] workoutDurationValues, LinearLayout row) {
                this.parent = parent;
                this.wItem = wItem;
                this.workoutDurationValues = workoutDurationValues;
                this.row = row;
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the tapped entry's position and indexes the values array; a value that
                // is not an integer makes parseInt throw.
                int newDuration = Integer.parseInt(workoutDurationValues[which].toString());
                // Values are rescaled before the redraw so the row shows the new duration and
                // chart data together.
                parent.activity.scaleWorkoutValues(wItem, newDuration);
                parent.activity.updateWorkoutInfo(row, parent.lockedId);
            }
        }
    }

    /**
     * Opens a date picker preset to the item's current timestamp and writes the picked day back to
     * the item.
     */
    static class DateClickListener implements View.OnClickListener {
        final WorkoutActivity activity;
        final String lockedId;

        DateClickListener(WorkoutActivity activity, String lockedId) {
            this.activity = activity;
            this.lockedId = lockedId;
        }

        @Override
        public void onClick(final View view) {
            LinearLayout row = (LinearLayout) AppHelper.getAncestor(view, 4);
            WorkoutItem wItem = (WorkoutItem) row.getTag();
            Calendar calendar = Calendar.getInstance();
            // Calendar's months are zero-based, as DatePickerDialog expects, so the month passes
            // through unchanged.
            calendar.setTimeInMillis(wItem.timestamp);
            DatePickerDialog dialog = new DatePickerDialog(
                    activity.context,
                    new DateSetListener(this, calendar, wItem, row),
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH)
            );
            dialog.show();
        }

        static class DateSetListener implements DatePickerDialog.OnDateSetListener {
            final DateClickListener parent;
            final Calendar calendar;
            final WorkoutItem wItem;
            final LinearLayout row;

            DateSetListener(DateClickListener parent, Calendar calendar, WorkoutItem wItem, LinearLayout row) {
                this.parent = parent;
                this.calendar = calendar;
                this.wItem = wItem;
                this.row = row;
            }

            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // Sets local midnight of the chosen day with zero milliseconds, so the timestamp
                // marks the start of that day.
                calendar.set(year, month, dayOfMonth, 0, 0, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                wItem.timestamp = calendar.getTimeInMillis();
                parent.activity.updateWorkoutInfo(row, parent.lockedId);
            }
        }
    }

    /**
     * Scales the first eight stats values to the new duration. durationMinutes must be nonzero and
     * must still hold the old duration during the loop. Example: a value of 10 at 20 minutes
     * becomes 10*30/20 = 15 at 30 minutes.
     */
    void scaleWorkoutValues(WorkoutItem wItem, int newDuration) {
        for (int i = 0; i < 8; i++) {
            wItem.stats.values[i] = wItem.stats.values[i] * newDuration / wItem.durationMinutes;
        }
        // Updated only after the loop, because every step of the loop divides by the old duration.
        wItem.durationMinutes = newDuration;
    }

    /**
     * Matches by id, so a favorite is removed even when it is held by a different object. Adding
     * only when absent keeps at most one entry per id on this path. The change is saved before the
     * icon is refreshed from the updated list.
     */
    void toggleFavorite(ImageView favorite, WorkoutItem wItem) {
        int i = appSettings.workoutSettings.indexOfFavorite(wItem.id);
        if (i >= 0)
            appSettings.workoutSettings.favorites.remove(i);
        else
            appSettings.workoutSettings.favorites.add(wItem);
        AppHelper.saveWorkouts(context, appSettings);
        updateFavoriteIcon(favorite, wItem);
    }

    public void refreshWorkouts() { }

    void updateFavoriteIcon(ImageView favorite, WorkoutItem wItem) {
        int found = appSettings.workoutSettings.indexOfFavorite(wItem.id);
        favorite.setImageResource(found >= 0 ? R.drawable.favorite_on : R.drawable.favorite_off);
    }

    /**
     * Redraws one row's text and chart from the WorkoutItem in its tag, so the layout must already
     * have been tagged by bindWorkoutRow.
     */
    public void updateWorkoutInfo(LinearLayout workoutItemLayout, String lockedId) {
        TextView workoutDesc = (TextView) workoutItemLayout.findViewById(R.id.workoutDesc);
        Button date = (Button) workoutItemLayout.findViewById(R.id.date);
        BarChart workoutWeekScoreChart = (BarChart) workoutItemLayout.findViewById(R.id.workoutWeekScoreChart);
        TextView workoutDuration = (TextView) workoutItemLayout.findViewById(R.id.workoutDuration);

        WorkoutItem wItem = (WorkoutItem) workoutItemLayout.getTag();

        workoutDuration.setText(AppHelper.formatMinutes(wItem.durationMinutes));
        // The formatted duration is written first and then replaced by the 28-days text when
        // locked, which also hides the chart.
        if (AppHelper.isLocked(lockedId, appSettings)) {
            workoutDuration.setText(R.string.days_28);
            AppHelper.setVisible(workoutWeekScoreChart, false);
        }

        if (wItem.category.equals("workout_my_activities")) {
            // Comparing day numbers rather than raw times makes any timestamp on the current day
            // show as today.
            long today = appSettings.workoutSettings.getDayNumber(System.currentTimeMillis());
            long wday = appSettings.workoutSettings.getDayNumber(wItem.timestamp);
            if (wday == today) {
                date.setText(R.string.today);
            } else
                date.setText(dateFormat.format(wItem.timestamp));
        } else {
            AppHelper.setVisible(date, false);
        }

        long ts = System.currentTimeMillis();
        // Both chart series use the week that contains now, not the item's timestamp: the plain
        // week stats, and the same week with this item included.
        int weekIndex = appSettings.workoutSettings.getWeekNumber(ts);
        ChartData chartData = appSettings.workoutSettings.getWeekStats(weekIndex);
        ChartData workoutData = appSettings.workoutSettings.getWeekStatsWith(weekIndex, wItem);

        // Each true flag among the first five levels adds its audience label in a fixed order. For
        // example, levels 0 and 3 give beginners followed by seniors, and with no flag set the
        // description stays empty.
        String descText = "";
        if (wItem.levels[0]) {
            descText = AlarmUtils.appendItem(descText, getString(R.string.beginners));
        }
        if (wItem.levels[1]) {
            descText = AlarmUtils.appendItem(descText, getString(R.string.sporty));
        }
        if (wItem.levels[2]) {
            descText = AlarmUtils.appendItem(descText, getString(R.string.overweight));
        }
        if (wItem.levels[3]) {
            descText = AlarmUtils.appendItem(descText, getString(R.string.seniors));
        }
        if (wItem.levels[4]) {
            descText = AlarmUtils.appendItem(descText, getString(R.string.families));
        }

        workoutDesc.setText(descText);
        AppHelper.drawChart(workoutWeekScoreChart, chartData, workoutData);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        appSettings.load(preferences);
        appSettings.workoutSettings.loadFromPreferences(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        preferences = AppHelper.getAppPreferences(this);
        getIntent();

        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        appSettings = new AppSettings(context);
        appSettings.load(preferences);
        // Workout data is loaded separately, after the general settings.
        appSettings.workoutSettings.loadFromPreferences(context);
        Window win = getWindow();
        // Lets this screen appear over the lock screen and dismiss a non-secure keyguard.
        win.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up returns RESULT_OK with the launching intent, so the caller can reload what was
            // changed here.
            setResult(Activity.RESULT_OK, getIntent());
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back answers like Up, so the workout page reloads what was done here.
        setResult(Activity.RESULT_OK, getIntent());
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each time the screen becomes visible, any workout reminder notification is cleared
        // before the list refreshes.
        WorkoutReminder.cancelNotification(this);
        refreshWorkouts();
    }
}
