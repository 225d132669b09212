// Stand-in for Play services' FusedLocationProviderClient: hands on to Android's
// LocationManager. Results arrive asynchronously on the main looper; null when there is no fix,
// no enabled provider or no permission.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class FusedLocationProviderClient {
    private final LocationManager manager;

    FusedLocationProviderClient(Context context) {
        manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest last known fix of all enabled providers. */
    public Task<Location> getLastLocation() {
        TaskCompletionSource<Location> result = new TaskCompletionSource<>();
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
        result.trySetResult(best);
        return result.getTask();
    }

    /**
     * One fresh fix from the enabled provider that fits the priority. The cancel token is not
     * supported (the app passes null).
     */
    public Task<Location> getCurrentLocation(int priority, CancellationToken cancelToken) {
        final TaskCompletionSource<Location> result = new TaskCompletionSource<>();
        Criteria criteria = new Criteria();
        criteria.setAccuracy(priority == Priority.PRIORITY_HIGH_ACCURACY ? Criteria.ACCURACY_FINE : Criteria.ACCURACY_COARSE);
        criteria.setPowerRequirement(priority == Priority.PRIORITY_LOW_POWER ? Criteria.POWER_LOW : Criteria.NO_REQUIREMENT);
        String provider = manager.getBestProvider(criteria, true);
        if (provider == null) {
            result.trySetResult(null);
            return result.getTask();
        }
        try {
            // No time limit: the task stays open until a fix arrives or the provider is disabled,
            // whereas Play services completes it with null when no fix comes in time.
            manager.requestSingleUpdate(provider, new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    result.trySetResult(location);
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
                    result.trySetResult(null);
                }
            }, Looper.getMainLooper());
        } catch (SecurityException e) {
            result.trySetResult(null);
        }
        return result.getTask();
    }
}
