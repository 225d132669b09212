/*
 * Pairs labels with values by index; the constructor stores both arrays as given without checking
 * that their lengths match.
 */
package app.main;

/**
 * Parallel arrays of a choice list: the labels shown and the values behind them.
 */
public class ListEntries {
    public CharSequence[] labels;
    public CharSequence[] values;

    public ListEntries(CharSequence[] labels, CharSequence[] values) {
        this.labels = labels;
        this.values = values;
    }
}
