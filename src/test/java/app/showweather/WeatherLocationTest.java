/*
 * Drives LocationFinder against Robolectric's shadow LocationManager. With every provider off it
 * reports one null result. With the network provider on and a fresh fix, it reports a location and
 * stores it in the given preferences under "Location". Results are collected through found::add.
 */
package app.showweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;

import app.location.SavedLocation;

@RunWith(RobolectricTestRunner.class)
public class WeatherLocationTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void detectsLocationThroughLocationManagerAndStoresIt() {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SharedPreferences prefs = context.getSharedPreferences("location", Context.MODE_PRIVATE);
        ShadowLocationManager manager = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        List<SavedLocation> found = new ArrayList<>();

        // no provider on: failure
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        manager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        manager.setProviderEnabled(LocationManager.PASSIVE_PROVIDER, false);
        new LocationFinder().findLocation(found::add, activity, activity, null, prefs, true, false);
        // Callbacks posted to the main thread run only when the paused main looper is idled, so
        // each check comes after idle().
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, found.size());
        // A failed search is delivered as a single null result, not as no call at all.
        assertNull(found.get(0));

        // a fresh network fix
        manager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(48.2);
        fix.setLongitude(16.37);
        fix.setTime(System.currentTimeMillis());
        // The wall-clock and elapsed-realtime stamps are both set to now, so the fix is current.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        manager.simulateLocation(fix);
        new LocationFinder().findLocation(found::add, activity, activity, null, prefs, true, false);
        shadowOf(Looper.getMainLooper()).idle();
        // found still holds the earlier null, so the new result is at index 1.
        assertEquals(2, found.size());
        SavedLocation stored = SavedLocation.load(prefs, "Location");
        // The stored copy has the fix's latitude and the same display name the callback received.
        assertEquals(48.2, stored.location.getLatitude(), 1e-9);
        assertEquals(found.get(1).displayName, stored.displayName);
    }
}
