/*
 * Holds seven on/off flags for which clock details are shown, and moves them between
 * SharedPreferences and a set of flag names. load and save build each key from the flag name
 * followed by a caller-given postfix, so separate copies can sit side by side in one preferences
 * file. getValues and setValues carry the same flags as a string set, and toString renders them as
 * a fragment that begins with a comma.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.content.SharedPreferences;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * Display settings, stored under keys with a given postfix
 *
 */
public class DisplaySettings implements Serializable {
    /**
     * Each initializer is the default that load falls back to, so with no stored keys every flag
     * is on except showSeconds.
     */
    public boolean showDayOfWeek = true;
    public boolean showNextAlarm = true;
    public boolean showNextAlarmStartMinutes = true;
    public boolean showTime = true;
    public boolean showSeconds = false;
    public boolean showDate = true;
    public boolean showTimeLeft = true;


    /**
     * Holds the names of enabled flags only, so a set with every flag off is empty. Each name must
     * match the string setValues checks, or that flag reads back as false.
     */
    Set<String> getValues() {
        Set<String> set = new HashSet<>();
        if (showDate) set.add("showDate");
        if (showDayOfWeek) set.add("showDayOfWeek");
        if (showTime) set.add("showTime");
        if (showSeconds) set.add("showSeconds");
        if (showNextAlarm) set.add("showNextAlarm");
        if (showNextAlarmStartMinutes) set.add("showNextAlarmStartMinutes");
        if (showTimeLeft) set.add("showTimeLeft");
        return set;
    }

    /**
     * Reads each flag from the key name plus the postfix. For example, postfix "_nightMode" reads
     * showDate from "showDate_nightMode". The current field value is the fallback, so a missing
     * key leaves that flag unchanged.
     */
    public void load(SharedPreferences preferences, String postfix) {
        showDayOfWeek = preferences.getBoolean("showDayOfWeek" + postfix, showDayOfWeek);
        showNextAlarm = preferences.getBoolean("showNextAlarm" + postfix, showNextAlarm);
        showNextAlarmStartMinutes = preferences.getBoolean("showNextAlarmStartMinutes" + postfix, showNextAlarmStartMinutes);
        showTime = preferences.getBoolean("showTime" + postfix, showTime);
        showSeconds = preferences.getBoolean("showSeconds" + postfix, showSeconds);
        showDate = preferences.getBoolean("showDate" + postfix, showDate);
        showTimeLeft = preferences.getBoolean("showTimeLeft" + postfix, showTimeLeft);
    }

    /**
     * Writes all seven flags under the keys load reads. It only fills the editor, so the caller
     * must still apply or commit it.
     */
    public void save(SharedPreferences.Editor edit, String postfix) {
        edit.putBoolean("showDayOfWeek" + postfix, showDayOfWeek);
        edit.putBoolean("showNextAlarm" + postfix, showNextAlarm);
        edit.putBoolean("showNextAlarmStartMinutes" + postfix, showNextAlarmStartMinutes);
        edit.putBoolean("showTime" + postfix, showTime);
        edit.putBoolean("showSeconds" + postfix, showSeconds);
        edit.putBoolean("showDate" + postfix, showDate);
        edit.putBoolean("showTimeLeft" + postfix, showTimeLeft);
    }

    /**
     * Unlike load, this overwrites every flag: a name missing from the set turns that flag off, so
     * an empty set clears all seven. A null set throws NullPointerException at the first contains
     * call.
     */
    void setValues(Set<String> set) {
        showDate = set.contains("showDate");
        showDayOfWeek = set.contains("showDayOfWeek");
        showTime = set.contains("showTime");
        showSeconds = set.contains("showSeconds");
        showNextAlarm = set.contains("showNextAlarm");
        showNextAlarmStartMinutes = set.contains("showNextAlarmStartMinutes");
        showTimeLeft = set.contains("showTimeLeft");
    }

    @Override
    public String toString() {
        // Begins with ", " so it can be appended after other fields, as NightModeSettings.toString
        // does.
        return
                ", showDayOfWeek=" + showDayOfWeek +
                ", showNextAlarm=" + showNextAlarm +
                ", showNextAlarmStartMinutes=" + showNextAlarmStartMinutes +
                ", showTime=" + showTime +
                ", showSeconds=" + showSeconds +
                ", showDate=" + showDate +
                ", showTimeLeft=" + showTimeLeft;
    }
}
