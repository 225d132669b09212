/*
 * Presents a screen of countdown kinds that the user picks from when creating or changing a
 * countdown. Most options, when clicked, build one candidate CountdownConfig per available style.
 * Each candidate copies the text, wake-up time and repeat start date of the countdown being
 * edited, and the list is handed to a picker activity through applyCountdownSelection. When the
 * picker returns, onActivityResult takes the picked index, replaces the edited config with that
 * candidate and ends through finishWithResult, which stores the config in the activity's intent.
 * The static countdownData is the state the fragment fills and the activity reads, so a click must
 * fill it before the picker opens. A separate option reads a shared countdown link from a dialog
 * and applies it directly, without the picker.
 */
package com.gallatra.gentlewakeup.SettingsStuff.Countdown;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.gallatra.countdowns.R;

import app.main.AppHelper;
import app.settings.AppSettings;
import app.settings.AppState;
import app.settings.BaseBillingFragment;
import app.settings.SettingsActivity;
import countdown.CountdownConfig;
import countdown.CountdownData;

/**
 * Hosts CountdownChoiceFragment and receives the picker's answer for it. The fragment it reaches
 * through the fragment field is the one set up by initWithFragment.
 */
public class CountdownChooseActivity extends CountdownActivity {

    /**
     * This list is static so the activity's onActivityResult can read the candidates the fragment
     * built. It is made once and kept when the screen is recreated, so a picker opened before a
     * rotation still finds its candidates. Each option click clears and refills it, so it only
     * ever holds the candidates of the most recent click.
     */
    static CountdownData countdownData;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the one applyCountdownSelection starts the picker with. The hasExtra
        // check means the default 0 of getIntExtra is never used as a real answer.
        if ((requestCode == 1) && (resultCode == Activity.RESULT_OK) && data != null && data.hasExtra("selectAnswer")) {
            // The returned index points into countdownData.countdowns as filled by the last
            // click. A result without a selection (the picker closed by Back) changes nothing.
            int selectAnswer = data.getIntExtra("selectAnswer", 0);
            // Example: with three styles the list holds three candidates in style order, so a
            // returned 2 selects the third style. The candidate replaces the whole config, but
            // addCountdown already copied the text, time and start date into it.
            fragment.countdownItem.config = countdownData.countdowns.get(selectAnswer);
            // The candidate's iconFile is the key of the option that built it, for example
            // "year_countdown", so that key becomes the result.
            fragment.finishWithResult(fragment.countdownItem.config.iconFile);
        }
        // The superclass still sees every result, including those handled above and those with
        // other request codes.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back is routed to goBack instead of the default finish.
        goBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("", "CountdownSettingsActivity");
        // savedInstanceState is passed on so initWithFragment can tell a first start from a
        // recreation.
        initWithFragment(new CountdownChoiceFragment(), savedInstanceState);
    }


    /**
     * A preference screen whose click listeners all follow the same steps: compute styles, clear
     * countdownData, add one candidate per style with option-specific fields, then open the
     * picker. Options differ only in the style source and the fields they set on each candidate.
     */
    public static class CountdownChoiceFragment extends CountdownFragment {

        /**
         * Left empty. onCreate calls it once after binding every option, so that call changes
         * nothing here.
         */
        @Override
        public void refreshUi() {

        }

        /**
         * Builds one candidate from a fresh CountdownConfig("") with the given style and iconFile.
         * It copies only the text, wake-up hour and minute, and repeat start day, month and year
         * from the edited config, so every other field keeps the fresh config's value until the
         * caller sets it. It needs countdownData to have been created in onCreate and
         * countdownItem.config to be non-null. It returns the candidate so unit and repeat
         * handlers can adjust it after it is already in the list.
         */
        CountdownConfig addCountdown(String iconFile, String style) {
            CountdownConfig countdownConfig = new CountdownConfig("");
            countdownConfig.setStyle(style);
            countdownConfig.iconFile = iconFile;

            countdownConfig.text = countdownItem.config.text;
            countdownConfig.wakeUpHour = countdownItem.config.wakeUpHour;
            countdownConfig.wakeUpMinute = countdownItem.config.wakeUpMinute;
            countdownConfig.repeatStartDay = countdownItem.config.repeatStartDay;
            countdownConfig.repeatStartMonth = countdownItem.config.repeatStartMonth;
            countdownConfig.repeatStartYear = countdownItem.config.repeatStartYear;
            // Candidates are appended in call order, so after a clear the list index equals the
            // style index. The picker's returned index relies on this order.
            countdownData.countdowns.add(countdownConfig);
            return countdownConfig;
        }



        /**
         * Holds the styles of the most recent click. Each handler overwrites it and loops over its
         * full length, so it yields exactly one candidate per style.
         */
        CharSequence[] styleValues;

        /**
         * In any mode other than 0 the preference is removed from the screen. In mode 0 it is
         * configured with the given listeners. The mode-0-only options go through this method; the
         * unit and auto-repeat options call showSoundPicker directly and therefore stay
         * visible in every mode.
         */
        void bindPreference(final Preference preference, BaseBillingFragment fragment, Context context, SettingsActivity activity, AppState purchaseHelper, int preVersion,
                            Preference.OnPreferenceChangeListener changeListener, Preference.OnPreferenceClickListener clickListener) {
            // The check runs once, when the option is bound. A mode change after onCreate does not
            // bring back an option that was removed.
            if (countdownItem.mode != 0) {
                AppHelper.removePreferenceFromTree(this, preference);
            } else {
                // In mode 0 the option gets the same treatment as the options that call
                // showSoundPicker directly, with both listeners forwarded unchanged.
                AppHelper.showSoundPicker(preference, fragment, context, activity, purchaseHelper, preVersion, changeListener, clickListener);
            }
        }

        /**
         * Builds the picker's launch intent from the current settings: compactView and
         * infoAlphaWakeupShow from appSettings, the three-per-page pick mode, the edited config's
         * style and the freshly filled countdownData. It then starts the picker. Every style
         * handler returns its result, so the constant false becomes the click listener's return
         * value.
         */
        public boolean applyCountdownSelection() {
            AppSettings appSettings = purchaseHelper.appSettings;
            Intent intent = AppHelper.createLaunchIntent(false, false, 0, false, appSettings.regionSettings.compactView, false, false, 0, false,
                    "", 0, true, 0, appSettings.infoAlphaWakeupShow,
                    AppHelper.modePickThreePerPage, countdownItem.config.style, countdownData, false, 0, false, null);
            // Request code 1 must stay in step with the check in onActivityResult, or the chosen
            // candidate is never applied.
            AppHelper.startActivityForResultWith(activity, 1, appSettings, intent);
            return false;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Load the preferences from an XML resource
            addPreferencesFromResource(R.xml.pref_choose_countdown);
            // Created before any listener can run, because addCountdown and onActivityResult both
            // dereference it without a null check.
            if (countdownData == null) countdownData = new CountdownData();

            // Yearly kind: the styles come from getYearStyles over countdownStylesValues. No field
            // beyond what addCountdown copies is set, so the candidates differ only by style.
            findPreference("year_countdown").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {

                    styleValues = countdownItem.getYearStyles(
                            context, R.array.countdownStylesValues, false);
                    // Clearing first makes the list start at index 0 and drops the previous
                    // click's candidates, so an index from the picker cannot land on a stale
                    // entry.
                    countdownData.countdowns.clear();

                    for (int index = 0; index < styleValues.length; index++) {
                        addCountdown(preference.getKey(), styleValues[index].toString());
                    }
                    return applyCountdownSelection();
                        }
                    }
            );


            // Monthly kind: same steps as the yearly option, with styles from getMonthStyles and
            // "month_countdown" as each candidate's iconFile.
            findPreference("month_countdown").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                      @Override
                      public boolean onPreferenceClick(final Preference preference) {

                          styleValues = countdownItem.getMonthStyles(
                                  context, R.array.countdownStylesValues, false);
                          countdownData.countdowns.clear();

                          for (int index = 0; index < styleValues.length; index++) {
                              addCountdown(preference.getKey(), styleValues[index].toString());
                          }
                          return applyCountdownSelection();
                      }
                  }
            );

            // Daily kind: same steps again, with styles from getDayStyles and "day_countdown" as
            // the iconFile.
            findPreference("day_countdown").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                              @Override
                              public boolean onPreferenceClick(final Preference preference) {

                                  styleValues = countdownItem.getDayStyles(
                                          context, R.array.countdownStylesValues, false);
                                  countdownData.countdowns.clear();

                                  for (int index = 0; index < styleValues.length; index++) {
                                      addCountdown(preference.getKey(), styleValues[index].toString());
                                  }
                                  return applyCountdownSelection();
                              }
                          }
            );


            // Imports a shared countdown from a pasted link instead of building candidates. The
            // dialog offers OK to apply, Paste to fill the field from the clipboard, and Cancel.
            findPreference("get_shared_countdown").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                                                                                    @Override
                                                                                    public boolean onPreferenceClick(Preference preference) {

                                                                                        final EditText linkInput = new EditText(context);
                                                                                        // Limits the visible height of the input to six
                                                                                        // lines. Longer text still fits and scrolls inside
                                                                                        // the field.
                                                                                        linkInput.setMaxLines(6);
                                                                                        final AlertDialog alertDialog = new AlertDialog.Builder(context)
                                                                                                .setMessage(R.string.enter_countdown_link)
                                                                                                .setView(linkInput)
                                                                                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                                                                    @Override
                                                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                                                        // success stays false on every path except a true
                                                                                                        // return from handleCountdownLink. That single flag
                                                                                                        // decides whether the invalid-link dialog appears.
                                                                                                        boolean success = false;
                                                                                                        if (linkInput.getText().toString() != null) {
                                                                                                            // Any exception from parsing or from
                                                                                                            // handleCountdownLink is swallowed, leaves success
                                                                                                            // false, and ends in the invalid-link dialog.
                                                                                                            try {
                                                                                                                // Trimming and removing CR and LF lets a link pasted
                                                                                                                // across several lines parse as one URI.
                                                                                                                String linkString = linkInput.getText().toString().trim().replace("\n", "").replace("\r", "");
                                                                                                                Uri countdownUri = Uri.parse(linkString);
                                                                                                                // The entered URI carries the countdown link in its
                                                                                                                // "link" query parameter, and that value is parsed
                                                                                                                // again as a Uri of its own.
                                                                                                                String urlString = countdownUri.getQueryParameter("link");
                                                                                                                // Without a "link" parameter nothing is applied and
                                                                                                                // the dialog reports the link as invalid.
                                                                                                                if (urlString != null) {
                                                                                                                    // The screen finishes only when handleCountdownLink
                                                                                                                    // succeeded. An exception while finishing is
                                                                                                                    // ignored, so it cannot change success.
                                                                                                                    success = AppHelper.handleCountdownLink(context, countdownItem.mode, countdownItem.config, Uri.parse(urlString), false);
                                                                                                                    try {
                                                                                                                        if (success) finishWithResult(countdownItem.config.iconFile);
                                                                                                                    } catch (Exception e) {
                                                                                                                    }
                                                                                                                }
                                                                                                            } catch (Exception e) {
                                                                                                            }
                                                                                                        }
                                                                                                        // Reached after every OK press, whether the link was
                                                                                                        // missing, malformed, rejected by
                                                                                                        // handleCountdownLink or raised an exception.
                                                                                                        if (!success) {
                                                                                                            AppHelper.showInfoDialog(context.getString(R.string.countdown_link_invalid), context);
                                                                                                        }
                                                                                                    }
                                                                                                })
                                                                                                .setNeutralButton(R.string.paste, null)
                                                                                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                                                                                    // Does nothing itself; the dialog closes as with any
                                                                                                    // button click.
                                                                                                    @Override
                                                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                                                    }
                                                                                                })
                                                                                                .create();
                                                                                        // show must come before getButton, because
                                                                                        // AlertDialog creates its buttons only when it is
                                                                                        // shown and getButton returns null before that.
                                                                                        alertDialog.show();


                                                                                        // Setting the View listener directly replaces the
                                                                                        // dialog's own handler, so pressing Paste fills the
                                                                                        // field without closing the dialog. The null
                                                                                        // listener given to setNeutralButton only creates
                                                                                        // the button.
                                                                                        alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                                                                                            @Override
                                                                                            public void onClick(View v) {
                                                                                                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                                                                                                // An empty clipboard leaves the field untouched.
                                                                                                // Otherwise the first clip item, coerced to text,
                                                                                                // replaces whatever the field held.
                                                                                                if (clipboard.hasPrimaryClip()) {
                                                                                                    linkInput.setText(clipboard.getPrimaryClip().getItemAt(0).coerceToText(context).toString());
                                                                                                }
                                                                                            }
                                                                                        });
                                                                                        // True marks the click as handled. The result
                                                                                        // arrives later through the dialog buttons.
                                                                                        return true;
                                                                                    }
                                                                                }
            );

            // The widget option exists only in mode 0, where a click just shows the add-widget
            // description.
            Preference widgetPreference = findPreference("widgets_countdown");
            if (countdownItem.mode != 0) {
                AppHelper.removePreferenceFromTree(this, widgetPreference);
            } else {
                widgetPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        AppHelper.showInfoDialog(activity.getString(R.string.add_widget_desc), context);
                        return true;
                    }
                });
            }

            // The seconds-only option is removed outside mode 0 by the same check bindPreference
            // makes, and is wired through showSoundPicker in mode 0.
            final Preference countdown_seconds_only = findPreference("countdown_seconds_only");
            if (countdownItem.mode != 0) {
                AppHelper.removePreferenceFromTree(this, countdown_seconds_only);
            } else {
                // The number 901 is passed through unchanged as preVersion, as for every option
                // below. No change listener is given, only the click handler.
                AppHelper.showSoundPicker(countdown_seconds_only, this, context, activity, purchaseHelper, 901, null, new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(final Preference preference) {

                        styleValues = countdownItem.getAllStyles(context);
                        countdownData.countdowns.clear();

                        for (int index = 0; index < styleValues.length; index++) {
                            CountdownConfig countdownConfig = addCountdown(preference.getKey(), styleValues[index].toString());
                            // The three fields together make each candidate count in seconds only:
                            // multiUnit 0, only UNIT_SECOND selected, and singleUnit "seconds".
                            // Example: with four styles, four seconds-only candidates are built,
                            // differing only in style.
                            countdownConfig.multiUnit = 0;
                            countdownConfig.selectOnlyUnit(CountdownConfig.UNIT_SECOND);
                            countdownConfig.singleUnit = "seconds";
                        }
                        return applyCountdownSelection();
                    }
                });
            }

            // Minutes-only option: like the seconds option, but with UNIT_MINUTE and "minutes". It
            // calls showSoundPicker with no mode check, so it stays in every mode.
            AppHelper.showSoundPicker(findPreference("countdown_minutes_only"), this, context, activity, purchaseHelper, 901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {

                    styleValues = countdownItem.getAllStyles(context);
                    countdownData.countdowns.clear();

                    for (int index = 0; index < styleValues.length; index++) {
                        CountdownConfig countdownConfig = addCountdown(preference.getKey(), styleValues[index].toString());
                        countdownConfig.multiUnit = 0;
                        countdownConfig.selectOnlyUnit(CountdownConfig.UNIT_MINUTE);
                        countdownConfig.singleUnit = "minutes";
                    }
                    return applyCountdownSelection();
                }
            });

            // Hours-only option: same pattern with UNIT_HOUR and singleUnit "hours", and no mode
            // check.
            AppHelper.showSoundPicker(findPreference("countdown_hours_only"), this, context, activity, purchaseHelper, 901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {

                    styleValues = countdownItem.getAllStyles(context);
                    countdownData.countdowns.clear();

                    for (int index = 0; index < styleValues.length; index++) {
                        CountdownConfig countdownConfig = addCountdown(preference.getKey(), styleValues[index].toString());
                        countdownConfig.multiUnit = 0;
                        countdownConfig.selectOnlyUnit(CountdownConfig.UNIT_HOUR);
                        countdownConfig.singleUnit = "hours";
                    }
                    return applyCountdownSelection();
                }
            });

            // Weeks-only option: same pattern with UNIT_WEEK and singleUnit "weeks", and no mode
            // check.
            AppHelper.showSoundPicker(findPreference("countdown_weeks_only"), this, context, activity, purchaseHelper, 901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {

                    styleValues = countdownItem.getAllStyles(context);
                    countdownData.countdowns.clear();

                    for (int index = 0; index < styleValues.length; index++) {
                        CountdownConfig countdownConfig = addCountdown(preference.getKey(), styleValues[index].toString());
                        countdownConfig.multiUnit = 0;
                        countdownConfig.selectOnlyUnit(CountdownConfig.UNIT_WEEK);
                        countdownConfig.singleUnit = "weeks";
                    }
                    return applyCountdownSelection();
                }
            });

            // Months-only option: same pattern with UNIT_MONTH and singleUnit "months", and no
            // mode check.
            AppHelper.showSoundPicker(findPreference("countdown_months_only"), this, context, activity, purchaseHelper, 901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {

                    styleValues = countdownItem.getAllStyles(context);
                    countdownData.countdowns.clear();

                    for (int index = 0; index < styleValues.length; index++) {
                        CountdownConfig countdownConfig = addCountdown(preference.getKey(), styleValues[index].toString());
                        countdownConfig.multiUnit = 0;
                        countdownConfig.selectOnlyUnit(CountdownConfig.UNIT_MONTH);
                        countdownConfig.singleUnit = "months";
                    }
                    return applyCountdownSelection();
                }
            });


            // Yearly auto-repeat: each candidate gets repeat "yearly" and no flag. Like the unit
            // options it is wired without a mode check.
            AppHelper.showSoundPicker(findPreference("auto_repeat_yearly"), this, context, activity, purchaseHelper, 901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {

                    styleValues = countdownItem.getAllStyles(context);
                    countdownData.countdowns.clear();

                    for (int index = 0; index < styleValues.length; index++) {
                        CountdownConfig countdownConfig = addCountdown(preference.getKey(), styleValues[index].toString());
                        countdownConfig.repeat = "yearly";
                    }
                    return applyCountdownSelection();
                }

            });

            // Monthly auto-repeat: same as yearly, with repeat "monthly" and no flag.
            AppHelper.showSoundPicker(findPreference("auto_repeat_monthly"), this, context, activity, purchaseHelper, 901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {

                    styleValues = countdownItem.getAllStyles(context);
                    countdownData.countdowns.clear();

                    for (int index = 0; index < styleValues.length; index++) {
                        CountdownConfig countdownConfig = addCountdown(preference.getKey(), styleValues[index].toString());
                        countdownConfig.repeat = "monthly";
                    }
                    return applyCountdownSelection();
                }

            });

            // Weekly auto-repeat: unlike the yearly and monthly options, each candidate also gets
            // the ANNIVERSARIES flag next to repeat "weekly".
            AppHelper.showSoundPicker(findPreference("auto_repeat_weekly"), this, context, activity, purchaseHelper, 901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {

                    styleValues = countdownItem.getAllStyles(context);
                    countdownData.countdowns.clear();

                    for (int index = 0; index < styleValues.length; index++) {
                        CountdownConfig countdownConfig = addCountdown(preference.getKey(), styleValues[index].toString());
                        countdownConfig.repeat = "weekly";
                        countdownConfig.addFlag(CountdownConfig.ANNIVERSARIES);
                    }
                    return applyCountdownSelection();
                }

            });




            // Monthly anniversary, mode 0 only: it adds the REPEAT_MONTHLY and ANNIVERSARIES flags
            // instead of setting the repeat string.
            bindPreference(findPreference("monthly_anniversary"), this, context, activity, purchaseHelper, 901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {

                    styleValues = countdownItem.getAllStyles(context);
                    countdownData.countdowns.clear();

                    for (int index = 0; index < styleValues.length; index++) {
                        CountdownConfig countdownConfig = addCountdown(preference.getKey(), styleValues[index].toString());
                        countdownConfig.addFlag(CountdownConfig.REPEAT_MONTHLY);
                        countdownConfig.addFlag(CountdownConfig.ANNIVERSARIES);
                    }
                    return applyCountdownSelection();
                }

            });


            // Weekly anniversary, mode 0 only: it adds the REPEAT_WEEKLY and ANNIVERSARIES flags.
            bindPreference(findPreference("weekly_anniversary"), this, context, activity, purchaseHelper, 901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {

                    styleValues = countdownItem.getAllStyles(context);
                    countdownData.countdowns.clear();

                    for (int index = 0; index < styleValues.length; index++) {
                        CountdownConfig countdownConfig = addCountdown(preference.getKey(), styleValues[index].toString());
                        countdownConfig.addFlag(CountdownConfig.REPEAT_WEEKLY);
                        countdownConfig.addFlag(CountdownConfig.ANNIVERSARIES);
                    }
                    return applyCountdownSelection();
                }

            });

            // Ten-day anniversary, mode 0 only: it adds the REPEAT_EVERY_10_DAYS and ANNIVERSARIES
            // flags.
            bindPreference(findPreference("anniversary_10_days"), this, context, activity, purchaseHelper, 901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {

                    styleValues = countdownItem.getAllStyles(context);
                    countdownData.countdowns.clear();

                    for (int index = 0; index < styleValues.length; index++) {
                        CountdownConfig countdownConfig = addCountdown(preference.getKey(), styleValues[index].toString());
                        countdownConfig.addFlag(CountdownConfig.REPEAT_EVERY_10_DAYS);
                        countdownConfig.addFlag(CountdownConfig.ANNIVERSARIES);
                    }
                    return applyCountdownSelection();
                }

            });

            // Twenty-five-day anniversary, mode 0 only: it adds the REPEAT_EVERY_25_DAYS and
            // ANNIVERSARIES flags.
            bindPreference(findPreference("anniversary_25_days"), this, context, activity, purchaseHelper, 901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {

                    styleValues = countdownItem.getAllStyles(context);
                    countdownData.countdowns.clear();

                    for (int index = 0; index < styleValues.length; index++) {
                        CountdownConfig countdownConfig = addCountdown(preference.getKey(), styleValues[index].toString());
                        countdownConfig.addFlag(CountdownConfig.REPEAT_EVERY_25_DAYS);
                        countdownConfig.addFlag(CountdownConfig.ANNIVERSARIES);
                    }
                    return applyCountdownSelection();
                }
            });

            // Ten-week anniversary, mode 0 only: it adds the EVERY_10_WEEKS and ANNIVERSARIES
            // flags.
            bindPreference(findPreference("anniversary_10_weeks"), this, context, activity, purchaseHelper, 901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {

                    styleValues = countdownItem.getAllStyles(context);
                    countdownData.countdowns.clear();

                    for (int index = 0; index < styleValues.length; index++) {
                        CountdownConfig countdownConfig = addCountdown(preference.getKey(), styleValues[index].toString());
                        countdownConfig.addFlag(CountdownConfig.EVERY_10_WEEKS);
                        countdownConfig.addFlag(CountdownConfig.ANNIVERSARIES);
                    }
                    return applyCountdownSelection();
                }
            });


            // Five-month anniversary, mode 0 only: it adds the EVERY_5_MONTHS and ANNIVERSARIES
            // flags.
            bindPreference(findPreference("anniversary_5_months"), this, context, activity, purchaseHelper, 901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {

                    styleValues = countdownItem.getAllStyles(context);
                    countdownData.countdowns.clear();

                    for (int index = 0; index < styleValues.length; index++) {
                        CountdownConfig countdownConfig = addCountdown(preference.getKey(), styleValues[index].toString());
                        countdownConfig.addFlag(CountdownConfig.EVERY_5_MONTHS);
                        countdownConfig.addFlag(CountdownConfig.ANNIVERSARIES);
                    }
                    return applyCountdownSelection();
                }

            });

            Preference option_last_2_weeks = findPreference("count_last_2_weeks");
            // The counter_not_whole_year text is appended after a space, in every mode, before
            // bindPreference runs. In other modes the preference is then removed anyway.
            option_last_2_weeks.setSummary(option_last_2_weeks.getSummary() + " " + context.getString(R.string.counter_not_whole_year));
            // Last-two-weeks option, mode 0 only: it adds the LAST_2_WEEKS flag alone, without
            // ANNIVERSARIES.
            bindPreference(option_last_2_weeks, this, context, activity, purchaseHelper, 901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {

                    styleValues = countdownItem.getAllStyles(context);
                    countdownData.countdowns.clear();

                    for (int index = 0; index < styleValues.length; index++) {
                        CountdownConfig countdownConfig = addCountdown(preference.getKey(), styleValues[index].toString());
                        countdownConfig.addFlag(CountdownConfig.LAST_2_WEEKS);
                    }
                    return applyCountdownSelection();
                }

            });



            Preference option_last_week = findPreference("count_last_week");
            // Same summary suffix as the two-week option. The lookup on the next line returns this
            // same preference.
            option_last_week.setSummary(option_last_week.getSummary() + " " + context.getString(R.string.counter_not_whole_year));
            // Last-week option, mode 0 only: it adds the LAST_WEEK flag alone.
            bindPreference(findPreference("count_last_week"), this, context, activity, purchaseHelper, 901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {

                    styleValues = countdownItem.getAllStyles(context);
                    countdownData.countdowns.clear();

                    for (int index = 0; index < styleValues.length; index++) {
                        CountdownConfig countdownConfig = addCountdown(preference.getKey(), styleValues[index].toString());
                        countdownConfig.addFlag(CountdownConfig.LAST_WEEK);
                    }
                    return applyCountdownSelection();
                }

            });

            Preference option_last_10_days = findPreference("count_last_10_days");
            // Same summary suffix, again applied before the mode check.
            option_last_10_days.setSummary(option_last_10_days.getSummary() + " " + context.getString(R.string.counter_not_whole_year));
            // Last-ten-days option, mode 0 only: it adds the LAST_10_DAYS flag alone.
            bindPreference(findPreference("count_last_10_days"), this, context, activity, purchaseHelper, 901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {

                    styleValues = countdownItem.getAllStyles(context);
                    countdownData.countdowns.clear();

                    for (int index = 0; index < styleValues.length; index++) {
                        CountdownConfig countdownConfig = addCountdown(preference.getKey(), styleValues[index].toString());
                        countdownConfig.addFlag(CountdownConfig.LAST_10_DAYS);
                    }
                    return applyCountdownSelection();
                }

            });
             // Runs after every option has been bound or removed, so it works on the final
             // preference tree of this screen.
             AppHelper.updateFeaturePreferences(this, context, purchaseHelper);
            refreshUi();

        }

        /**
         * Both paths end here. From onActivityResult the argument is the picked candidate's
         * iconFile. From the link dialog it is the iconFile of the config after
         * handleCountdownLink has run.
         */
        @Override
        public boolean finishWithResult(String iconFile) {
            // iconFile is stored on the config before saveToIntent and the superclass call run, so
            // both see the chosen value.
            countdownItem.config.iconFile = iconFile;
            // The edited item goes into the activity's own intent before the superclass call, so
            // the intent already holds the final config when that call runs.
            countdownItem.saveToIntent(activity.getIntent());
            return super.finishWithResult(iconFile);
        }
    }

}
