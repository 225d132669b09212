// Stand-in for Play services' LocationServices: hands out a FusedLocationProviderClient that
// works on Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
