/*
 * A callback for selection changes that gets only a yes or no flag, not which days.
 */
package calendarview;

/**
 * Told whether at least one day is selected.
 */
public interface SelectionChangeListener {
    void onChange(boolean hasSelection);
}
