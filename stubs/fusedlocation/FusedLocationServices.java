// Stand-in for Play services' LocationServices (renamed): hands out a FusedLocationClient that
// works on Android's LocationManager.
package fusedlocation;

import android.content.Context;

public class FusedLocationServices {
    public static FusedLocationClient getClient(Context context) {
        return new FusedLocationClient(context);
    }
}
