/*
 * Finds the device's position and hands it on as a SavedLocation. requestLocation checks the
 * coarse-location permission, either showing an explanatory dialog or asking at once, and once
 * access is held startLocationLookup runs the fused provider and the legacy LocationManager side
 * by side. Each path takes a last-known fix no older than ten minutes, and otherwise asks for a
 * fresh one, with a five-second timeout on the legacy side. The shared done flag lets only the
 * first reportLocation or deliverFailure through, and the lastLocation field lets the legacy
 * timeout fall back to an outdated fused fix.
 */
package app.showweather;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

import com.gallatra.countdowns.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.main.AppHelper;
import app.location.SavedLocation;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import permissions.PermissionRequester;
import permissions.PermissionCallback;
import logging.Logger2;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * A helper class for retrieving the coarse location of a device. It queries both the fused location
 * provider and the legacy location manager and handles the permission checks.
 */
public class LocationFinder extends app.location.LocationFinder
        implements LocationListener, PermissionCallback {
    /**
     * Reverse-geocodes the position with an English Geocoder and takes the first address's
     * locality. If geocoding throws IOException, finds no address, or gives a null or empty
     * locality, it falls back to the coordinates formatted with %f, such as 20.750280 -156.500275.
     * The lookup runs on the calling thread.
     */
    static public String describeLocation(Location location, Context context) {
        String name = "";
        Geocoder geo = new Geocoder(context, Locale.ENGLISH);
        List<Address> addresses = null;
        try {
            addresses = geo.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
        } catch (IOException ie) {
        }
        if (addresses != null && addresses.size() > 0) {
            name = addresses.get(0).getLocality();
        }
        // No locality found?
        if (name == null || name.isEmpty())
            name = String.format("%f %f", location.getLatitude(), location.getLongitude());
        return name;
    }

    /**
     * Asks for coarse location with request code 1, the only code that onRequestPermissionsResult
     * handles; the result goes to the given callback.
     */
    void requestPermission(PermissionRequester locationOptions, PermissionCallback permissionCallback) {
        locationOptions.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1, permissionCallback);
    }

    @Override
    public void requestLocation(Context context, PermissionRequester locationOptions, boolean shouldAsk) {
        // Runtime permission checks apply only from API 23, so older devices go straight to the
        // lookup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int locationPermissionStatus = androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
            if (locationPermissionStatus != PackageManager.PERMISSION_GRANTED) {
                // Pro builds, and callers passing shouldAsk false, skip the explanatory dialog and
                // go straight to the system prompt.
                if (AppHelper.isProBuild() || !shouldAsk)
                    requestPermission(locationOptions, this);
                else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(R.string.accessRequired);
                    builder.setMessage(R.string.location_detect_question);
                    // Not cancelable, so the user has to pick one of the two buttons.
                    builder.setCancelable(false);
                    builder.setPositiveButton(R.string.detect,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    requestPermission(locationOptions, LocationFinder.this);
                                }
                            });
                    builder.setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Declining starts no lookup and delivers a fixed demo position,
                            // flagged as a success.
                            SavedLocation location = new SavedLocation("SampleProvider");
                            location.location.setLatitude(20.750280);
                            location.location.setLongitude(-156.500275);
                            // This exact name is matched in WeatherPagerAdapter.onForecastLoaded,
                            // which then sets useDemoLocation to false.
                            location.displayName = "Hawaii (Demo)";
                            deliverLocation(location, true);
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            } else
                startLocationLookup();
        } else
            startLocationLookup();
    }

    /**
     * Names the fix with describeLocation, delivers it as a SavedLocation and logs a success
     * event, at most once per lookup.
     */
    public void reportLocation(Location location)
    {
        // Make sure we only do once.
        if (done)
            return;

        // done is set before delivery, so any result that comes later returns at the check above,
        // whether it is from the other provider, the legacy listener or the timeout.
        done = true;
        deliverLocation(new SavedLocation(location, describeLocation(location, context)), true);
        logLocationResult(true);
    }

    /**
     * Delivers a null location with success false and logs a failure event, at most once per
     * lookup.
     */
    public void deliverFailure() {
        // Make sure we only do once.
        if (done)
            return;

        done = true;
        deliverLocation(null, false);
        logLocationResult(false);
    }

    /**
     * Logs a my_loc analytics event whose boolean success parameter records how the lookup ended.
     */
    public void logLocationResult(boolean success)
    {
        Bundle bundle = new Bundle();
        bundle.putBoolean("success", success);
        FirebaseAnalytics
                .getInstance(context)
                .logEvent("my_loc", bundle);
    }

    // Method which is called upon permission request result
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1, the one requestPermission uses, is handled; any other code is
        // ignored.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startLocationLookup();
                } else {
                    // On a denial or a cancelled request (empty grantResults), the inherited
                    // savedLocation is delivered with success false instead of null.
                    deliverLocation(savedLocation, false);
                }
                break;
            }
        }
    }

    private void startLocationLookup() {
        Logger2.ErrorLog.log("Location", "getLocationFromSystem");
        // Resetting done and the shared lastLocation lets a new lookup run after an earlier one
        // has finished.
        done = false;
        lastLocation = null;

        // Query the fused and the legacy provider at once; the first result delivered wins.
        requestFusedLocation();
        requestLegacyLocation();
    }

    boolean done;
    Location lastLocation;

    /**
     * Returns true for a null fix, for one more than ten minutes old, or for one whose timestamp
     * is ahead of the elapsed-realtime clock, which gives a negative delta. Minutes are truncated,
     * so a fix 10 min 59 s old gives 10 and counts as fresh, while one 11 min old gives 11 and is
     * stale.
     */
    private boolean isStale(Location loc, String providerName) {
        long deltaMinutes = 0;
        if (loc != null) {
            deltaMinutes = TimeUnit.NANOSECONDS.toMinutes(
                    SystemClock.elapsedRealtimeNanos() - loc.getElapsedRealtimeNanos());
            Logger2.ErrorLog.log("Location", String.format("%s last known location: %d minutes ago %f %f", providerName, deltaMinutes, loc.getLatitude(), loc.getLongitude()));
        }
        return !(loc != null && deltaMinutes <= 10 && deltaMinutes >= 0);
    }

    private void requestFusedLocation() {
        // First takes the provider's last location, and asks for a current low-power fix only when
        // that one is missing or stale.
        final FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context);
        fusedLocationProviderClient.getLastLocation().addOnCompleteListener(new OnCompleteListener<Location>() {
            @Override
            public void onComplete(Task<Location> task) {
                // A result was already delivered.
                if (done)
                    return;
                // Stored in the field even when stale, so the legacy timeout can fall back to it.
                lastLocation = task.getResult();
                Logger2.ErrorLog.log("Location", "flpc getLastLocation onComplete location!=null " + (lastLocation != null));
                if (isStale(lastLocation, "flpc") && !done)
                {
                    Logger2.ErrorLog.log("Location", "flpc getCurrentLocation");
                    // No cancellation token is passed. A null result here ends the whole lookup
                    // through deliverFailure, and any later legacy result is then dropped by the
                    // done check.
                    fusedLocationProviderClient.getCurrentLocation(Priority.PRIORITY_LOW_POWER, null).addOnCompleteListener(new OnCompleteListener<Location>() {
                        @Override
                        public void onComplete(Task<Location> task) {
                            Location location = task.getResult();
                            Logger2.ErrorLog.log("Location", "flpc getCurrentLocation onComplete location!=null " + (location != null));
                            if (location != null) {
                                reportLocation(location);
                            }
                            else {
                                deliverFailure();
                            }
                        }
                    });
                }
                else
                    reportLocation(lastLocation);
            }
        });
    }

    private void requestLegacyLocation() {
        // Legacy location manager.
        final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Asks for coarse accuracy with no bearing or speed; getBestProvider with true looks only
        // at enabled providers and returns null when none fits.
        Criteria criteria = new Criteria();
        criteria.setBearingRequired(false);
        criteria.setSpeedRequired(false);
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        String bestProvider = manager.getBestProvider(criteria, true);
        Logger2.ErrorLog.log("Location", "lm best provider: " + bestProvider);
        // With no usable provider the lookup fails at once, and this failure also causes a later
        // fused result to be ignored.
        if (bestProvider == null) {
            deliverFailure();
            return;
        }
        // This local lastLocation shadows the field; the timeout below reads both, and reaches the
        // field through LocationFinder.this.
        final Location lastLocation = manager.getLastKnownLocation(bestProvider);
        if (isStale(lastLocation, "lm") && !done) {
            final LocationListener self = this;
            // new Handler() binds to the calling thread's Looper, so the lookup has to start on a
            // thread that has one, such as the main thread.
            Handler handler = new Handler();
            // After 5000 ms the timeout cancels the single update. If nothing has been delivered
            // yet, it reports the fused last location first, then the legacy one, and fails only
            // when both are null.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The pending single update is cancelled even when the fused result came first.
                    manager.removeUpdates(self);
                    if (done)
                        return;
                    List<String> providers = manager.getAllProviders();
                    String list = "";
                    for (int i=0; i<providers.size(); i++)
                    {
                        list += "provider " + String.valueOf(i) + " " + providers.get(i) + " " + manager.isProviderEnabled(providers.get(i))+"\n";
                    }
                    Logger2.ErrorLog.log("Location", "lm !singleUpdateResponded, providers: " + providers.toString());
                    // No fresh result arrived: fall back to the outdated fused or legacy location.
                    if (LocationFinder.this.lastLocation != null) {
                        Logger2.ErrorLog.log("Location", "flpc using outdated last location");
                        reportLocation(LocationFinder.this.lastLocation);
                    }
                    else if (lastLocation != null)
                    {
                        Logger2.ErrorLog.log("Location", "lm using outdated last location");
                        reportLocation(lastLocation);
                    }
                    else {
                        deliverFailure();
                    }
                }
            }, 5000);
            // Its result arrives on the activity's main looper through onLocationChanged.
            manager.requestSingleUpdate(bestProvider, this, activity.getMainLooper());
        }
        else
            reportLocation(lastLocation);
    }

    /**
     * Receives the legacy single update and sends it through the same once-only reportLocation
     * gate.
     */
    @Override
    public void onLocationChanged(Location location) {
        Logger2.ErrorLog.log("Location", "onLocationChanged");
        reportLocation(location);
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
        Logger2.ErrorLog.log("Location", "onStatusChanged");
    }

    @Override
    public void onProviderEnabled(String s) {
        Logger2.ErrorLog.log("Location", "onProviderEnabled");
    }

    @Override
    public void onProviderDisabled(String s) {
        // Sets done and delivers a failure without first checking done, and logs no analytics
        // event.
        Logger2.ErrorLog.log("Location", "onProviderDisabled");
        done = true;
        deliverLocation(null, false);
    }
}
