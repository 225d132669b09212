/*
 * Persists the workout list under "workoutStore" and acts as its own item factory, so each stored
 * entry reads back as a new WorkoutItem.
 */
package workouts;

import java.io.Serializable;
import java.util.ArrayList;

import i2.WorkoutItem;
import util.ItemFactory;
import util.PersistentObject;

/**
 * The history of done workouts, newest first (WorkoutSettings.insertSorted keeps the order).
 */
public class WorkoutStore extends PersistentObject implements Serializable, ItemFactory {
    public ArrayList<WorkoutItem> workouts = new ArrayList<>();

    public WorkoutStore() {
    }

    @Override
    public PersistentObject createItem() {
        return new WorkoutItem();
    }

    @Override
    public void writeFields() {
        writeList("workoutStore", workouts);
    }

    @Override
    public void readFields() {
        // With no stored size, the current list is kept as it is.
        workouts = readList("workoutStore", workouts, this);
    }
}
