package app.weather2;

/**
 * Which forecast entry one page shows. kind: 0 time-of-day groups, 1 days, 2 three-hour groups,
 * 3 hours. previous: a "Now" header page comes first, so index - 1 is the entry and -1 is the
 * current conditions. adjustByTimeOfDay: skip the Night group, so Evening is followed by the next
 * Morning.
 */
public class ForecastParams {
    public int index;
    public int kind;
    public boolean previous;
    public boolean adjustByTimeOfDay;

    public ForecastParams(int index, int kind, boolean previous, boolean adjustByTimeOfDay) {
        this.index = index;
        this.kind = kind;
        this.previous = previous;
        this.adjustByTimeOfDay = adjustByTimeOfDay;
    }
}
