/*
 * Models one workout and takes its catalogue details from a text resource. The first catalogue
 * lookup parses workouts.txt into a static map shared by every instance, and the four-argument
 * constructor copies one record into the fields. The empty constructor serves restores through
 * readFields. clone copies arrays and stats so the copy can change them without touching the
 * original.
 */
package i2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import util.PersistentObject;

/**
 * One workout: a catalogue entry, a favorite, the quick-start workout or a done workout in the
 * history store. Catalogue details (duration, levels, stats, 28-day schedule, name) come from
 * workouts.txt beside this class, looked up by id.
 */
public class WorkoutItem extends PersistentObject implements Serializable, Cloneable {
    public String id = "";
    public String category = "";
    public String displayName = "";
    /** Start time, or for own activities the day done, in ms. */
    public long timestamp;
    public int durationMinutes;
    /** beginners, sporty, overweight, seniors, families */
    public boolean[] levels = new boolean[5];
    public ChartData stats = new ChartData();
    /** Bit d set: due on 28-day plan day d (0-based). */
    public int planDays;

    /**
     * Built lazily by getCatalogue and keyed by the first field of each line.
     */
    private static HashMap<String, String[]> catalogue;

    public WorkoutItem() {
    }

    /**
     * n is the item's index in its category. A catalogue entry without a name is called after
     * its category: "Stretching in bed 1".
     */
    public WorkoutItem(String id, String categoryValue, String categoryEntry, int n) {
        this.id = id;
        this.category = categoryValue;
        this.displayName = categoryEntry + " " + (n + 1);
        // An id that is not in the catalogue keeps the default duration, levels, stats and plan,
        // and the category-based name.
        String[] fields = getCatalogue().get(id);
        if (fields != null) {
            // A record needs at least five fields: a number, five level digits, eight
            // comma-separated numbers and a schedule. Shorter data throws during parsing.
            durationMinutes = Integer.parseInt(fields[1].trim());
            for (int i = 0; i < levels.length; i++) {
                levels[i] = fields[2].charAt(i) == '1';
            }
            String[] statValues = fields[3].split(",");
            for (int i = 0; i < 8; i++) {
                stats.values[i] = Integer.parseInt(statValues[i].trim());
            }
            for (int day = 0; day < fields[4].length(); day++) {
                if (fields[4].charAt(day) == '1') {
                    // Day d sets bit d; e.g. a schedule starting "1010" with all other days 0
                    // gives planDays 5 (bits 0 and 2).
                    planDays |= 1 << day;
                }
            }
            // Because lines are split with limit -1, an empty trailing name arrives as "" and the
            // category-based name stays.
            if (fields.length > 5 && !fields[5].isEmpty()) {
                displayName = fields[5];
            }
        }
    }

    /** Lines: id;minutes;levels as 5 digits 0/1;8 stats;28-day schedule as 0/1 per day;name */
    static synchronized HashMap<String, String[]> getCatalogue() {
        // synchronized ensures the one-time load runs once even when first calls happen at the
        // same time.
        if (catalogue == null) {
            catalogue = new HashMap<>();
            try (InputStream in = WorkoutItem.class.getResourceAsStream("workouts.txt")) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.isEmpty() || line.startsWith("#")) {
                        continue;
                    }
                    String[] fields = line.split(";", -1);
                    // A later line with the same id replaces an earlier one.
                    catalogue.put(fields[0], fields);
                }
            } catch (IOException e) {
                // A read failure becomes an unchecked exception, so callers and the constructor
                // need no throws clause.
                throw new IllegalStateException(e);
            }
        }
        return catalogue;
    }

    public boolean isDueOnDay(int planDay) {
        // With planDays 5, days 0 and 2 are due and day 1 is not.
        return ((1 << planDay) & planDays) != 0;
    }

    @Override
    public WorkoutItem clone() {
        try {
            WorkoutItem copy = (WorkoutItem) super.clone();
            // super.clone shares the arrays and the stats object, so they are replaced with
            // copies; strings are immutable and can stay shared.
            copy.levels = levels.clone();
            copy.stats = new ChartData();
            copy.stats.values = stats.values.clone();
            copy.stats.achievedDays = stats.achievedDays;
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public void writeFields() {
        // These keys must match the ones in readFields. achievedDays is not among the written
        // fields.
        writeString("id", id);
        writeString("category", category);
        writeString("displayName", displayName);
        writeLong("timestamp", timestamp);
        writeInt("durationMinutes", durationMinutes);
        writeBooleans("levels", levels);
        writeInts("stats", stats.values);
        writeInt("planDays", planDays);
    }

    @Override
    public void readFields() {
        id = readString("id", id);
        category = readString("category", category);
        displayName = readString("displayName", displayName);
        timestamp = readLong("timestamp", timestamp);
        durationMinutes = readInt("durationMinutes", durationMinutes);
        levels = readBooleans("levels", levels);
        stats.values = readInts("stats", stats.values);
        planDays = readInt("planDays", planDays);
    }

    @Override
    public String toString() {
        return id;
    }
}
