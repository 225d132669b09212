package app.location;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import permissions.PermissionRequester;

/**
 * Locates the user or device by some mechanism. Remembers the last known location.
 */
public abstract class LocationFinder
{

    /**
     * Always false, since it is final and initialised here.
     */
    public final boolean isRunning = false;

    public final int maxAttempts = 1;
    public LocationCallback callback;
    public SavedLocation savedLocation;
    public Context context;
    public Activity activity;
    public SharedPreferences preferences;

    /**
     * Only stores the references that deliverLocation needs later. It does not request a location.
     */
    public void initialize(Activity activity, Context context, SharedPreferences preferences, LocationCallback callback)
    {
        // Usually done in findLocation()

        this.callback = callback;
        this.context = context;
        this.activity = activity;
        this.preferences = preferences;
    }

    public void findLocation(LocationCallback callback, Activity activity, Context context, PermissionRequester options, SharedPreferences preferences, boolean liveUpdate, boolean shouldAsk)
    {
        initialize(activity, context, preferences, callback);

        // Live update ignores the stored location, so a new request is always made.
        savedLocation = liveUpdate ? null : SavedLocation.load(preferences, "Location");

        // If there is no saved location, then get a new location.
        if (this.savedLocation == null)
        {
            this.requestLocation(this.context, options, shouldAsk);
        }
        else
        {
            // The stored location is delivered without saving it again, since it came from
            // preferences.
            this.deliverLocation(this.savedLocation, false);
        }
    }

    /**
     * Requests a new location to be delivered to {@link LocationCallback}.
     *
     * @param context     To get references to the Location Service
     */
    public abstract void requestLocation(Context context, PermissionRequester options, boolean shouldAsk);

    /**
     * preferences must already be set through initialize when saveLocation is true. A null
     * callback just skips the notification.
     */
    public void deliverLocation(final SavedLocation result, final boolean saveLocation)
    {
        // Saves under the same "Location" prefix that findLocation loads from.
        if (saveLocation)
        {
            // Saves the coordinates for later use.
            result.save(preferences, "Location");
        }

        // Notify the callback.
        if (callback != null)
        {
            callback.onLocationFound(result);
        }
    }
}
