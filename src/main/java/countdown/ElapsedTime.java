/*
 * Plain result holder with no logic. nextUpdateTime starts at NONE and keeps that value unless a
 * selected unit sets a redraw time.
 */
package countdown;

/**
 * A span split into the units a CountdownConfig selects, as computed by
 * CountdownConfig.computeElapsed. Units that are not selected stay 0.
 */
public class ElapsedTime {
    public long years;
    public long months;
    public long weeks;
    public long days;
    public long hours;
    public long minutes;
    public long seconds;
    /** Epoch ms of the next redraw; NONE when no selected unit set it. */
    public long nextUpdateTime = NONE;

    public static final long NONE = -1;
}
