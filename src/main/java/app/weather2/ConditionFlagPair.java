/*
 * Pairs two ConditionFlags sets, first and second; reset clears both in place.
 */
package app.weather2;

public class ConditionFlagPair {
    public ConditionFlags first = new ConditionFlags();
    public ConditionFlags second = new ConditionFlags();

    public void reset() {
        this.second.clear();
        this.first.clear();
    }
}
