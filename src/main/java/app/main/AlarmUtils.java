/*
 * Builds comma-separated summaries one item at a time; for example, appendItem("Mon", "Fri") gives
 * "Mon, Fri".
 */
package app.main;

/**
 * Small text helpers for settings summaries.
 */
public class AlarmUtils {

	/** Appends item to a comma separated list; an empty list becomes just the item. */
	public static String appendItem(String list, String item) {
		return list.isEmpty() ? item : list + ", " + item;
	}
}
