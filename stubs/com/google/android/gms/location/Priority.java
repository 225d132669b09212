// Stand-in for Play services' location Priority constants.
package com.google.android.gms.location;

public final class Priority {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_LOW_POWER = 104;

    private Priority() {
    }
}
