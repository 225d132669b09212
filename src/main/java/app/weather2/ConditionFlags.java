/*
 * Holds 24 on/off flags; clear sets every one back to false.
 */
package app.weather2;

public class ConditionFlags {
    public boolean[] flags = new boolean[24];

    public void clear() {
        for (int i = 0; i < 24; i++) {
            this.flags[i] = false;
        }
    }
}
