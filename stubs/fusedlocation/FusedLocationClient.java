// Stand-in for Play services' FusedLocationProviderClient (renamed): hands on to Android's
// LocationManager. Results arrive asynchronously on the main looper; null when there is no fix,
// no enabled provider or no permission.
package fusedlocation;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import tasks.AsyncResult;

public class FusedLocationClient {
    /** Play services' priority constants. */
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_LOW_POWER = 104;

    private final LocationManager manager;

    FusedLocationClient(Context context) {
        manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest last known fix of all enabled providers. */
    public AsyncResult<Location> getLastLocation() {
        AsyncResult<Location> result = new AsyncResult<>();
        Location best = null;
        try {
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getElapsedRealtimeNanos() > best.getElapsedRealtimeNanos()))
                    best = location;
            }
        } catch (SecurityException e) {
            best = null;
        }
        result.setResult(best);
        return result;
    }

    /**
     * One fresh fix from the enabled provider that fits the priority. The cancel token is not
     * supported (the app passes null).
     */
    public AsyncResult<Location> getCurrentLocation(int priority, Object cancelToken) {
        final AsyncResult<Location> result = new AsyncResult<>();
        Criteria criteria = new Criteria();
        criteria.setAccuracy(priority == PRIORITY_HIGH_ACCURACY ? Criteria.ACCURACY_FINE : Criteria.ACCURACY_COARSE);
        criteria.setPowerRequirement(priority == PRIORITY_LOW_POWER ? Criteria.POWER_LOW : Criteria.NO_REQUIREMENT);
        String provider = manager.getBestProvider(criteria, true);
        if (provider == null) {
            result.setResult(null);
            return result;
        }
        try {
            manager.requestSingleUpdate(provider, new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    result.setResult(location);
                }

                @Override
                public void onStatusChanged(String s, int i, Bundle bundle) {
                }

                @Override
                public void onProviderEnabled(String s) {
                }

                @Override
                public void onProviderDisabled(String s) {
                    manager.removeUpdates(this);
                    result.setResult(null);
                }
            }, Looper.getMainLooper());
        } catch (SecurityException e) {
            result.setResult(null);
        }
        return result;
    }
}
