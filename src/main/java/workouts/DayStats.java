/*
 * Starts as eight zeros, and the public array can be replaced whole.
 */
package workouts;

import java.io.Serializable;

/**
 * The 8 stat slots summed over one day.
 */
public class DayStats implements Serializable {
    public int[] values = new int[8];
}
