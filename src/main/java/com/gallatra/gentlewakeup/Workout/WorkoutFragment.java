/*
 * Builds the workout page of the paged wake-up screen. onCreateView loads the workout settings,
 * adds one clickable tile per category in the order fillCategories gives, and wires the
 * quick-start, choose, history and share buttons. It then calls updateWorkoutViews, which onResume
 * calls again to refresh favorites visibility, medal rows, 28-day progress, the week score chart
 * and the one-time medal share prompts. Category tiles, the start button and auto-start in onStart
 * all end in openCategory, which launches CategoryWorkouts for result with code 10. The
 * quick-start choice lives in config.workoutSettings.quickStartWorkout and is shared by the start
 * button, the label and the chooser dialog.
 */
package com.gallatra.gentlewakeup.Workout;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import app.main.ActionCallback;
import app.main.AppHelper;
import app.wakeup.PageFragment;

import com.gallatra.countdowns.R;
import com.github.mikephil.charting.charts.BarChart;

import i2.ChartData;
import i2.WorkoutItem;

import java.util.ArrayList;

public class WorkoutFragment extends PageFragment {

    ScrollView mainScroll;
    View timeOfDayFrame, wakeupWorkoutView;
    LinearLayout categoryLayout, bronzeLayout, silverLayout, goldLayout;
    TextView weekTargetText, quickStartNameText;
    CardView weeklyTargetCard;
    BarChart weekScoreChart;
    ImageView shareButton, historyButton;
    Button startButton, chooseButton;

    /**
     * Set on the first auto-start in onStart so later onStart calls on this instance do not
     * relaunch the workout.
     */
    boolean quickStartLaunched;

    /**
     * Carried across recreation through the "postWorkoutItem" bundle key: written in
     * onSaveInstanceState, read back in onCreateView.
     */
    WorkoutItem postWorkoutItem;

    /**
     * Starts the history screen through the hosting activity, so its result (code 11) is delivered
     * to the activity, not to this fragment.
     */
    View.OnClickListener historyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent workoutHistoryIntent = WorkoutActivity.createIntent(activity, config, WorkoutHistory.class);
            activity.startActivityForResult(workoutHistoryIntent, 11);
        }
    };


    /**
     * Shows the prompt only when the medal is achieved and its preference flag is still false. The
     * flag is written before show(), so the prompt is offered once even if the user answers no or
     * dismisses it. Yes runs whatever click handler setupShareButton installed on shareButton.
     * Each tier passes its own key, so bronze, silver and gold are each offered once,
     * independently.
     */
    private void showShareDialog(boolean achieved, int icon, String pref) {
        // Offer sharing an achieved medal only once
        if (achieved && !preferences.getBoolean(pref, false)) {
            AlertDialog.Builder shareDialog = new AlertDialog.Builder(context);
            shareDialog.setTitle(R.string.share);
            shareDialog.setMessage(R.string.share_award);
            shareDialog.setIcon(icon);
            shareDialog.setPositiveButton(
                    R.string.yes,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            shareButton.callOnClick();
                        }
                    });
            shareDialog.setNegativeButton(R.string.no,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            AlertDialog dialog = shareDialog.create();
            // apply() writes asynchronously, but the in-memory preferences see true at once, so a
            // resume straight after this does not show the same prompt again.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(pref, true);
            editor.apply();
            dialog.show();
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // WorkoutItem must be Serializable for this to work; a null item is stored as null.
        outState.putSerializable("postWorkoutItem", postWorkoutItem);
    }

    @Override
    public int getPresentDuration() {
        return state.workoutDuration;
    }

    public void onVisibilityHint(boolean visible) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // When activity is null, onCreateView returns before binding any views, so
        // updateWorkoutViews would hit null fields.
        if (activity == null) {
            return;
        }
        // Clears the reminder notification (id 4) once the user is on the workout page.
        WorkoutReminder.cancelNotification(context);
        updateWorkoutViews();
    }

    /**
     * Needs onCreateView to have added the category tiles first, because the favorites and 28-day
     * tiles are found by the tags set from the category values. If "workout_28_days" is not among
     * the values, view is null and view.getTag() throws.
     */
    private void updateWorkoutViews() {
        updateQuickStartName();

        View view;
        // Show favorites only if there are any
        view = categoryLayout.findViewWithTag("workout_favorites");
        // The favorites tile is hidden while the favorites list is empty and shown once it holds
        // at least one entry.
        AppHelper.setVisible(view, config.workoutSettings.favorites.size() > 0);

        AppHelper.setVisible(bronzeLayout, config.workoutSettings.isBronze());
        AppHelper.setVisible(silverLayout, config.workoutSettings.isSilver());
        AppHelper.setVisible(goldLayout, config.workoutSettings.isGold());

        view = categoryLayout.findViewWithTag("workout_28_days");
        // The tile's tag is the category value, so the progress shown is that of the 28-day
        // category.
        AppHelper.bindWorkoutProgress(
                (String) view.getTag(),
                view.findViewById(R.id.workoutProgressLayout),
                config,
                context);

        // Week score chart
        ChartData chartData = config.workoutSettings.getWeekStats(
                config.workoutSettings.getWeekNumber(System.currentTimeMillis()));
        // The week number is taken from the current time, so the chart always shows the current
        // week's stats.
        AppHelper.drawChart(weekScoreChart, chartData, null);

        // Show medal maybe
        showShareDialog(config.workoutSettings.isBronze(),
                R.drawable.medal_bronze,
                "bronzeShareOnce");

        showShareDialog(config.workoutSettings.isSilver(),
                R.drawable.medal_silver,
                "silverShareOnce");

        showShareDialog(config.workoutSettings.isGold(),
                R.drawable.medal_gold,
                "goldShareOnce");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment returns the view and the framework attaches
        // it.
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.wakeupshow_workout_viewpager,
                container, false);

        if (activity == null)
            return rootView;

        // Must run before anything below reads config.workoutSettings: tile progress, the
        // quick-start label and updateWorkoutViews.
        config.workoutSettings.loadFromPreferences(context);

        if (savedInstanceState != null) {
            postWorkoutItem = (WorkoutItem) savedInstanceState.getSerializable("postWorkoutItem");
        }

        mainScroll = (ScrollView) rootView.findViewById(R.id.mainFrame);

        // Prepare views
        timeOfDayFrame = rootView.findViewById(R.id.timeOfDayMainFrame);
        startButton = (Button) rootView.findViewById(R.id.start);
        chooseButton = (Button) rootView.findViewById(R.id.choose);
        wakeupWorkoutView = rootView.findViewById(R.id.wakeupWorkout);
        categoryLayout = (LinearLayout) rootView.findViewById(R.id.categoryLayout);
        weekTargetText = (TextView) rootView.findViewById(R.id.weekTarget);
        bronzeLayout = (LinearLayout) rootView.findViewById(R.id.bronzeLayout);
        silverLayout = (LinearLayout) rootView.findViewById(R.id.silverLayout);
        goldLayout = (LinearLayout) rootView.findViewById(R.id.goldLayout);
        weeklyTargetCard = (CardView) rootView.findViewById(R.id.weeklyTarget);
        weekScoreChart = (BarChart) rootView.findViewById(R.id.workoutWeekScoreChart);
        shareButton = (ImageView) rootView.findViewById(R.id.share);
        historyButton = (ImageView) rootView.findViewById(R.id.history);
        quickStartNameText = (TextView) rootView.findViewById(R.id.quickStartWorkoutName);

        mainScroll.setVerticalScrollBarEnabled(true);

        // Runs on every view creation, so the daily alarm is re-registered or cancelled to match
        // the current remindTraining setting.
        WorkoutReminder.scheduleReminder(config, context);

        // Styles the chart once here, before updateWorkoutViews draws data into it.
        AppHelper.styleChart(context, weekScoreChart);

        // Set listeners

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startQuickStart();
            }
        });

        // Configure category buttons
        ArrayList<String> entries = new ArrayList<String>(
                getResources().getStringArray(R.array.workoutCategoryEntries).length);
        // The array lengths only preset capacity; fillCategories clears both lists and fills them
        // in display order.
        ArrayList<String> values = new ArrayList<String>(
                getResources().getStringArray(R.array.workoutCategoryValues).length);
        fillCategories(entries, values);
        for (int i = 0; i < values.size(); i++) {
            // rootView is passed only to resolve layout params; the tile is attached later by
            // categoryLayout.addView.
            View tile = inflater.inflate(R.layout.workout_category_cardview, rootView, false);
            ((ImageView) tile.findViewById(R.id.categoryImage))
                    .setImageResource(AppHelper.getDrawableId(
                            context,
                            values.get(i)));
            ((TextView) tile.findViewById(R.id.categoryText)).setText(entries.get(i));
            // The tag carries the category value, which the click handler and findViewWithTag in
            // updateWorkoutViews both read.
            tile.setTag(values.get(i));
            AppHelper.bindWorkoutProgress(
                    values.get(i),
                    tile.findViewById(R.id.workoutProgressLayout),
                    config,
                    context);
            tile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View clicked) {
                    // The category is read from the clicked view's tag inside the callback, so it
                    // runs only when runWithAd invokes it. A null quick-start item makes
                    // openCategory open the plain category.
                    listener.runWithAd(new ActionCallback() {
                        @Override
                        public void run() {
                            String category = (String) clicked.getTag();
                            openCategory(category, null);
                        }
                    });
                }
            });
            categoryLayout.addView(tile);
        }

        historyButton.setOnClickListener(historyClickListener);

        AppHelper.setupShareButton(shareButton, rootView, context, weeklyTargetCard, config);

        // First refresh, placed after all tiles are added because it looks tiles up by tag.
        updateWorkoutViews();

        // Set the button
        chooseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One builder serves both steps: it first lists categories, then is reconfigured
                // inside the item handler to list that category's workouts.
                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.select_workout_type);

                final ArrayList<String> entries = new ArrayList<String>(
                        getResources().getStringArray(R.array.workoutCategoryEntries).length);
                final ArrayList<String> values = new ArrayList<String>(
                        getResources().getStringArray(R.array.workoutCategoryValues).length);
                fillCategories(entries, values);

                // Remove 28 days, own activities and empty favorites from list
                for (int i = values.size() - 1; i >= 0; i--) {
                    if (values.get(i).equals("workout_28_days")
                            || values.get(i).equals("workout_my_activities")
                            || (config.workoutSettings.favorites.size() == 0
                            && values.get(i).equals("workout_favorites"))) {
                        // Entries and values are removed at the same index so the two lists stay
                        // paired. The loop runs backwards so each removal shifts only indices
                        // already visited. Example: values [a, workout_28_days, b] drops index 1
                        // and leaves [a, b].
                        values.remove(i);
                        entries.remove(i);
                    }
                }

                builder.setCancelable(true);
                builder.setItems(
                        entries.toArray(new CharSequence[entries.size()]),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int position) {


                                // Picking an item from a setItems list dismisses the first dialog.
                                // Title and items are then replaced on the same builder, and
                                // create() yields a second dialog.
                                builder.setTitle(R.string.select_workout);
                                String categoryValue = values.get(position);
                                String categoryName = entries.get(position);
                                final ArrayList<WorkoutItem> items =
                                        AppHelper.getWorkouts(
                                                context,
                                                categoryValue,
                                                categoryName,
                                                config);
                                // Activities from "workout_my_activities" are skipped. rowItems
                                // grows in step with rowList, so the index of a tapped row maps
                                // straight to its WorkoutItem.
                                ArrayList<String> rowList = new ArrayList<String>(items.size());
                                final ArrayList<WorkoutItem> rowItems = new ArrayList<WorkoutItem>(items.size());
                                for (int i = 0; i < items.size(); i++) {
                                    if (!items.get(i).category.equals("workout_my_activities")) {
                                        rowList.add(formatWorkoutLabel(items.get(i)));
                                        rowItems.add(items.get(i));
                                    }
                                }
                                CharSequence[] list = rowList.toArray(new CharSequence[rowList.size()]);

                                builder.setCancelable(true);
                                builder.setItems(
                                        list,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                WorkoutItem workoutItem = rowItems.get(which);
                                                // The choice changes only the in-memory settings and
                                                // the label. It is saved only when state.requestCode
                                                // is 4, as checked below.
                                                config.workoutSettings.quickStartWorkout = workoutItem;
                                                updateQuickStartName();
                                                if (state.requestCode == 4) {
                                                    AppHelper.saveAppSettings(context, config);
                                                }
                                            }
                                        });
                                AlertDialog dialog2 = builder.create();
                                dialog2.show();
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        // Scale main time of day frame
        AppHelper.scaleViewTree(timeOfDayFrame, AppHelper.screenScale(metrics));

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // state can be null here, so it is checked before autoStartWorkout. Slides are paused
        // before the workout activity is launched.
        if (!quickStartLaunched && state != null
                && state.autoStartWorkout) {
            quickStartLaunched = true;
            listener.pauseSlides();
            startQuickStart();
        }
    }

    void startQuickStart() {
        // quickStartWorkout is dereferenced without a check, so it must be set before the start
        // button or auto-start runs.
        WorkoutItem workoutItem = config.workoutSettings.quickStartWorkout;
        openCategory(workoutItem.category, workoutItem);
    }

    /**
     * categoryEntry is the display name found by matching categoryValue against the parallel value
     * and entry arrays. The "quickStart" extra is added only when an item is given; tile clicks
     * pass null.
     */
    void openCategory(String categoryValue, WorkoutItem quickStartItem) {
        Intent catIntent = WorkoutActivity.createIntent(
                activity,
                config,
                CategoryWorkouts.class);
        catIntent.putExtra("categoryValue", categoryValue);
        catIntent.putExtra("categoryEntry", AppHelper.lookupEntryByValue(
                categoryValue,
                getResources().getStringArray(R.array.workoutCategoryEntries),
                getResources().getStringArray(R.array.workoutCategoryValues)
        ));
        if (quickStartItem != null) {
            catIntent.putExtra("quickStart", quickStartItem);
        }
        activity.startActivityForResult(catIntent, 10);
    }

    void updateQuickStartName() {
        // Like startQuickStart, this needs a non-null quickStartWorkout.
        quickStartNameText.setText(formatWorkoutLabel(
                config.workoutSettings.quickStartWorkout));
    }

    private String formatWorkoutLabel(WorkoutItem item) {
        // num_min is formatted with the duration, and the label becomes "name (formatted
        // minutes)". For example, if num_min renders 15 as "15 min", an item named Stretch gives
        // "Stretch (15 min)".
        String minutes = String.format(
                getString(R.string.num_min),
                item.durationMinutes);
        return String.format("%s (%s)",
                item.displayName,
                minutes);
    }


    /**
     * Returns categories in display order through the two lists, kept index-aligned. In a non-pro
     * build with values v0..v6 the order is v0, v3, v4, v5, v6, v1, v2. In a pro build the array
     * order is kept. The non-pro order needs the two arrays to be the same length with at least
     * five values; with four or fewer, the moved block reaches index 0 or below.
     */
    public void fillCategories(ArrayList<String> entries, ArrayList<String> values) {
        entries.clear();
        values.clear();
        String[] entryStrings = getResources().getStringArray(R.array.workoutCategoryEntries);
        String[] valueStrings = getResources().getStringArray(R.array.workoutCategoryValues);
        entries.add(entryStrings[0]);
        values.add(valueStrings[0]);
        if (!AppHelper.isProBuild()) {
            // Put the last four categories right after the first one
            for (int i = valueStrings.length - 4; i < valueStrings.length; i++) {
                entries.add(entryStrings[i]);
                values.add(valueStrings[i]);
            }

            for (int i = 1; i < valueStrings.length - 4; i++) {
                entries.add(entryStrings[i]);
                values.add(valueStrings[i]);
            }
        } else {
            for (int i = 1; i < valueStrings.length; i++) {
                entries.add(entryStrings[i]);
                values.add(valueStrings[i]);
            }
        }
    }
}
