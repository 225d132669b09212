/*
 * Holds one page's position in a forecast list. The constructor copies all four values unchanged,
 * and nothing here checks their ranges.
 */
package app.weather2;

/**
 * Which forecast entry one page shows. kind: 0 time-of-day groups, 1 days, 2 three-hour groups,
 * 3 hours. hasHeader: a "Now" header page comes first, so index - 1 is the entry and -1 is the
 * current conditions. adjustByTimeOfDay: skip the Night group, so Evening is followed by the next
 * Morning.
 */
public class ForecastParams {
    public int index;
    public int kind;
    public boolean hasHeader;
    public boolean adjustByTimeOfDay;

    public ForecastParams(int index, int kind, boolean hasHeader, boolean adjustByTimeOfDay) {
        this.index = index;
        this.kind = kind;
        this.hasHeader = hasHeader;
        this.adjustByTimeOfDay = adjustByTimeOfDay;
    }
}
