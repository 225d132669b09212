/*
 * Holds all countdowns and the display flags, and decides which countdowns are active today. load
 * fills countdowns from numbered keys bounded by "countdownCount". clear splits them into active
 * ones and memorialDays. save writes both lists back as one run of indices, so a clear, save and
 * load cycle returns every countdown to countdowns. getActiveCountdowns and clear share isActive,
 * whose answer depends on countdownMode.
 */
package countdown;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * The user's countdowns with their presentation settings. Countdown i is stored with
 * CountdownConfig.saveToPreferences under the id "countdownListIndex"+i, the same key the editors
 * save under and the list and the show reload from.
 */
public class CountdownData implements Serializable {
    /** Countdown mode value: every countdown is active. */
    public static final String MODE_ALL = "all";
    /** Countdown mode value: a countdown with "last ..." or anniversary visibility is active only
     * on the days its flags fire. */
    public static final String MODE_VISIBLE = "visible";

    /**
     * Every countdown after load; only the active ones after clear.
     */
    public ArrayList<CountdownConfig> countdowns = new ArrayList<>();
    /** Countdowns taken out of countdowns by clear() because they are not active today. */
    public ArrayList<CountdownConfig> memorialDays = new ArrayList<>();
    /** Persisted compact view of the countdown show. */
    public boolean enabled = false;
    /** One of R.array.countdownModeValues (MODE_ALL, MODE_VISIBLE). */
    public String countdownMode = MODE_VISIBLE;

    /**
     * Resets to an empty, non-compact MODE_VISIBLE state; the context is not used.
     */
    public void applyDefaults(Context context) {
        countdowns.clear();
        memorialDays.clear();
        enabled = false;
        countdownMode = MODE_VISIBLE;
    }

    /**
     * The countdowns shown today under countdownMode, as the same instances that countdowns holds.
     */
    public ArrayList<CountdownConfig> getActiveCountdowns() {
        ArrayList<CountdownConfig> active = new ArrayList<>();
        // One clock reading serves the whole pass, so every countdown is judged at the same
        // instant.
        Calendar now = Calendar.getInstance();
        for (CountdownConfig config : countdowns) {
            if (isActive(config, now)) active.add(config);
        }
        return active;
    }

    private boolean isActive(CountdownConfig config, Calendar now) {
        // In MODE_VISIBLE a countdown is hidden only when it carries a past or anniversary flag
        // and computeMatchFlags(now) reports no match, e.g. an anniversary whose day is not today.
        if (MODE_ALL.equals(countdownMode) || !config.hasPastOrAnniversaryFlag()) return true;
        return config.computeMatchFlags(now) != 0;
    }

    /**
     * Keeps only the active countdowns in countdowns and moves the others to memorialDays. Both
     * lists are saved, so no countdown is lost; load() brings them all back into countdowns.
     */
    public void clear() {
        ArrayList<CountdownConfig> active = getActiveCountdowns();
        for (CountdownConfig config : countdowns) {
            if (!active.contains(config)) memorialDays.add(config);
        }
        // countdowns now points to a new list, so a reference to the old list held elsewhere still
        // sees every countdown.
        countdowns = active;
    }

    public void load(SharedPreferences prefs) {
        countdowns = new ArrayList<>();
        memorialDays = new ArrayList<>();
        // A missing count means no countdowns. Keys past count, left by an older and longer save,
        // are never read.
        int count = prefs.getInt("countdownCount", 0);
        for (int i = 0; i < count; i++) {
            CountdownConfig config = new CountdownConfig("");
            config.loadFromPreferences(prefs, "countdownListIndex" + i);
            countdowns.add(config);
        }
        // A missing key keeps the field's current value.
        enabled = prefs.getBoolean("countdownCompact", enabled);
        countdownMode = prefs.getString("countdownPresentMode", countdownMode);
    }

    public void save(SharedPreferences.Editor editor) {
        // Active countdowns come first, then memorialDays, so indices run from 0 to size-1 with no
        // gaps. For example, 3 active and 2 hidden countdowns become indices 0-4 with a count of
        // 5.
        ArrayList<CountdownConfig> all = new ArrayList<>(countdowns);
        all.addAll(memorialDays);
        for (int i = 0; i < all.size(); i++) {
            all.get(i).saveToPreferences(editor, "countdownListIndex" + i);
        }
        editor.putInt("countdownCount", all.size());
        editor.putBoolean("countdownCompact", enabled);
        editor.putString("countdownPresentMode", countdownMode);
    }
}
