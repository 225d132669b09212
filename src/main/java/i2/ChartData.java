/*
 * values always has length 8 on a new instance; WorkoutItem fills and copies all eight slots.
 */
package i2;

import java.io.Serializable;

/**
 * The 8 stat slots of a workout or a week, and for a week the number of achieved days.
 */
public class ChartData implements Serializable {
    public int[] values = new int[8];
    public int achievedDays;

    public ChartData() {
    }
}
