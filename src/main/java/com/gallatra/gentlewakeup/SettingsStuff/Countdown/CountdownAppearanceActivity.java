/*
 * Hosts a settings screen that edits how one countdown is displayed, writing each change straight
 * into countdownItem.config. The activity creates an AppearanceFragment and passes it to
 * initWithFragment. The fragment's onCreate loads the preference XML and, for each preference,
 * checks whether the matching view exists in the inherited layout `view`. It removes the
 * preference when that view is absent, and otherwise seeds it from the config and attaches a
 * listener that updates the config and calls refreshUi. refreshUi then recomputes enabled states
 * and summaries from the config before delegating to the parent fragment.
 */
package com.gallatra.gentlewakeup.SettingsStuff.Countdown;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.util.Log;

import com.gallatra.countdowns.R;

import countdown.CountdownConfig;

import app.main.AppHelper;

import java.util.HashSet;
import java.util.Set;

public class CountdownAppearanceActivity extends CountdownActivity {
    /**
     * Kept as a field so the activity holds the same fragment instance it passed to
     * initWithFragment.
     */
    AppearanceFragment appearanceFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("", "CountdownAppearanceActivity");

        // The fragment is built before initWithFragment, so savedInstanceState reaches the
        // parent's setup together with this instance.
        appearanceFragment = new AppearanceFragment();
        initWithFragment(appearanceFragment, savedInstanceState);
    }

    /**
     * Settings screen for how a countdown looks. Every preference is tied to one view of the
     * current layout (view) and is removed from the screen when that view is absent, so only
     * the options that affect the shown countdown remain.
     */
    public static class AppearanceFragment extends CountdownFragment{
        @Override
        public void refreshUi() {
            // The single-unit choice is usable only when the layout has a single-value view and
            // automatic unit selection is off. For example, with autoUnit true it is disabled, and
            // the summary goes to the units list instead.
            singleUnit.setEnabled(view.findViewById(R.id.countdownSingleValue)!=null && !countdownItem.config.autoUnit);

            String noSec = "";
            if (countdownItem.noSeconds!=0) noSec = "\n\n" + context.getString(R.string.no_seconds_note);

            // Only one summary is rewritten per call. An enabled single-unit list shows the entry
            // label matching config.singleUnit, and otherwise the multi-unit list shows
            // config.describeUnits.
            if (singleUnit.isEnabled()){
                singleUnit.setSummary(AppHelper.lookupEntryByValue(countdownItem.config.singleUnit, singleUnit.getEntries(), singleUnit.getEntryValues()) + noSec);
            }else{
                units.setSummary(countdownItem.config.describeUnits(context) + noSec);
            }

            // The up-arrow switch can only be toggled while counting forward, so flipping
            // countForward changes it on the next refresh.
            arrowUp.setEnabled(countdownItem.config.forward);

            // Runs after this class's own summary and enabled-state updates, so the parent's
            // refresh sees them already applied.
            super.refreshUi();
        }
        /**
         * Held as fields because refreshUi reads units, singleUnit and arrowUp after onCreate has
         * finished.
         */
        MultiSelectListPreference units;
        ListPreference singleUnit;
        SwitchPreference autoUnit;
        SwitchPreference showZeros;
        SwitchPreference showDate;
        SwitchPreference arrowUp;
        SwitchPreference arrowDown;
        SwitchPreference showUnits;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_countdown_appearance);

            // ---------------------------------- Number of units ------------------
            units = (MultiSelectListPreference) findPreference("countdownMultiUnit");
            // The multi-unit list is tied to the presence of the years view in the layout.
            if (view.findViewById(R.id.years) == null){
                AppHelper.removePreferenceFromTree(this, units);
            }else{

                if (countdownItem.noSeconds!=0){
                    AppHelper.removeEntryByValue(units, "seconds");
                }

                // Translates the config's unit selection into the string entry values the list
                // expects, one per selected unit.
                Set<String> on = new HashSet<String>();
                if (countdownItem.config.isUnitSelected(CountdownConfig.UNIT_YEAR)) on.add("years");
                if (countdownItem.config.isUnitSelected(CountdownConfig.UNIT_MONTH)) on.add("months");
                if (countdownItem.config.isUnitSelected(CountdownConfig.UNIT_WEEK)) on.add("weeks");
                if (countdownItem.config.isUnitSelected(CountdownConfig.UNIT_DAY)) on.add("days");
                if (countdownItem.config.isUnitSelected(CountdownConfig.UNIT_HOUR)) on.add("hours");
                if (countdownItem.config.isUnitSelected(CountdownConfig.UNIT_MINUTE)) on.add("minutes");
                if (countdownItem.config.isUnitSelected(CountdownConfig.UNIT_SECOND)) on.add("seconds");
                units.setValues(on);

                // The change listener for this list is handed to AppHelper.showSoundPicker
                // together with purchaseHelper and 901, rather than set directly as it is for the
                // plain switches below.
                AppHelper.showSoundPicker(
                        units, this, context, activity,
                        purchaseHelper, 901, new Preference.OnPreferenceChangeListener() {
                            @Override
                            public boolean onPreferenceChange(Preference preference, Object value) {
                                // The new value arrives as the set of checked entry values and is
                                // cast to HashSet.
                                HashSet<String> selection = (HashSet<String>) value;
                                // Clearing multiUnit before re-adding means units the user
                                // unchecked are dropped. For example, a selection of {"days",
                                // "hours"} leaves only UNIT_DAY and UNIT_HOUR set.
                                countdownItem.config.multiUnit = 0;
                                if (selection.contains("years")) countdownItem.config.addUnit(CountdownConfig.UNIT_YEAR);
                                if (selection.contains("months")) countdownItem.config.addUnit(CountdownConfig.UNIT_MONTH);
                                if (selection.contains("weeks")) countdownItem.config.addUnit(CountdownConfig.UNIT_WEEK);
                                if (selection.contains("days")) countdownItem.config.addUnit(CountdownConfig.UNIT_DAY);
                                if (selection.contains("hours")) countdownItem.config.addUnit(CountdownConfig.UNIT_HOUR);
                                if (selection.contains("minutes")) countdownItem.config.addUnit(CountdownConfig.UNIT_MINUTE);
                                if (selection.contains("seconds")) countdownItem.config.addUnit(CountdownConfig.UNIT_SECOND);
                                refreshUi();
                                return true;
                            }
                        },
                        null);
            }

            // ---------------------------------- Automatic unit ------------------
            autoUnit = (SwitchPreference) findPreference("countdownAutoUnit");
            // Automatic unit selection applies only to layouts with a single-value view, the same
            // view that gates the single-unit list.
            if (view.findViewById(R.id.countdownSingleValue) == null){
                AppHelper.removePreferenceFromTree(this, autoUnit);
            }else{
                autoUnit.setChecked(countdownItem.config.autoUnit);
                AppHelper.showSoundPicker(
                        autoUnit, this, context, activity,
                        purchaseHelper, 901, new Preference.OnPreferenceChangeListener() {
                            @Override
                            public boolean onPreferenceChange(Preference preference, Object value) {
                                // The refresh that follows re-evaluates whether the single-unit
                                // list is enabled, since that depends on autoUnit.
                                countdownItem.config.autoUnit = (boolean) value;
                                refreshUi();
                                return true;
                            }
                        },
                        null);
            }

            // --------------------------- Show leading zeros ---------------------------
            showZeros = (SwitchPreference) findPreference("countdownShowZeros");
            // Leading zeros are offered under the same condition as the multi-unit list, the
            // presence of the years view.
            if (view.findViewById(R.id.years) == null){
                AppHelper.removePreferenceFromTree(this, showZeros);
            }else{
                showZeros.setChecked(countdownItem.config.showZeros);
                showZeros.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object value) {
                        countdownItem.config.showZeros = (boolean) value;
                        refreshUi();
                        return true;
                    }
                });
            }

            // -------------------------- Show the target date -----------------
            showDate = (SwitchPreference) findPreference("countdownShowDate");
            // The date switch stays if either the short or the long target view exists, and is
            // removed only when both are missing.
            if (view.findViewById(R.id.countdownTargetShort)==null
                    && view.findViewById(R.id.countdownTargetLong)==null){
                AppHelper.removePreferenceFromTree(this, showDate);
            }else{
                showDate.setChecked(countdownItem.config.showDate);
                showDate.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        countdownItem.config.showDate = (boolean) newValue;
                        refreshUi();
                        return true;
                    }
                });
            }

            // ------------------------ Show Up-Arrow --------------------
            arrowUp = (SwitchPreference) findPreference("countdownArrowUp");
            // Both arrow switches depend on one shared arrow view, so they are always removed or
            // kept together.
            if (view.findViewById(R.id.countdownArrow)==null){
                AppHelper.removePreferenceFromTree(this, arrowUp);
            }else{
                arrowUp.setChecked(countdownItem.config.arrowUp);
                arrowUp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        countdownItem.config.arrowUp = (boolean) newValue;
                        refreshUi();
                        return true;
                    }
                });
            }

            // ------------------------ Show Down-Arrow --------------------
            arrowDown = (SwitchPreference) findPreference("countdownArrowDown");
            if (view.findViewById(R.id.countdownArrow)==null){
                AppHelper.removePreferenceFromTree(this, arrowDown);
            }else{
                arrowDown.setChecked(countdownItem.config.arrowDown);
                arrowDown.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        countdownItem.config.arrowDown = (boolean) newValue;
                        refreshUi();
                        return true;
                    }
                });
            }

            // -------------------------- Show units ----------------------
            showUnits = (SwitchPreference) findPreference("countdownShowUnits");
            // Kept when any one of the three unit-label views is present.
            if (view.findViewById(R.id.yearsUnit)==null
                    && view.findViewById(R.id.countdownSingleUnitShort)==null
                    && view.findViewById(R.id.countdownSingleUnitLong)==null){
                AppHelper.removePreferenceFromTree(this, showUnits);
            }else{
                showUnits.setChecked(countdownItem.config.showUnits);
                showUnits.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        countdownItem.config.showUnits = (boolean) newValue;
                        refreshUi();
                        return true;
                    }
                });
            }

            // ------------------------ Count forward or backward----------------------------
            SwitchPreference countForward = (SwitchPreference) findPreference("countdownForward");
            countForward.setChecked(countdownItem.config.forward);
            countForward.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    countdownItem.config.forward = (boolean) newValue;
                    // The refresh re-applies the rule that the up arrow is enabled only when
                    // forward is true.
                    refreshUi();
                    return true;
                }
            });

            // ------------------------ Which unit? ----------------------------------
            singleUnit = (ListPreference) findPreference("countdownSingleUnit");
            if (view.findViewById(R.id.countdownSingleValue)==null){
                AppHelper.removePreferenceFromTree(this, singleUnit);
            }else{
                if (countdownItem.noSeconds!=0){
                    AppHelper.removeEntryByValue(singleUnit, "seconds");
                }
                // The config's singleUnit string must match one of the entry values for the list
                // and the summary lookup in refreshUi to resolve it.
                singleUnit.setValue(countdownItem.config.singleUnit);
                AppHelper.showSoundPicker(
                        singleUnit, this, context, activity,
                        purchaseHelper, 901, new Preference.OnPreferenceChangeListener() {
                            @Override
                            public boolean onPreferenceChange(Preference preference, Object value) {
                                countdownItem.config.singleUnit = (String) value;
                                refreshUi();
                                return true;
                            }
                        },
                        null);
            }


            // ------------------------- Preview ----------------------------
            findPreference("preview").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AppHelper.buildMirrorCountdown(activity, 1, purchaseHelper, countdownItem);
                    return true;
                }
            });

            // The initial refresh runs last because refreshUi reads singleUnit, units and arrowUp,
            // and these are all assigned only in the steps above.
            refreshUi();
        }
    }

}
