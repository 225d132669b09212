/*
 * Pairs an Android Location with a display name and persists it two ways. One is prefixed
 * SharedPreferences keys through writeTo, save and load; the other is Java serialization, where
 * writeObject and readObject handle provider, time, latitude and longitude in a fixed order. Both
 * paths keep only those four location fields plus the name, so any other Location data is lost on
 * a round trip. load returns null when no provider is stored, and LocationFinder then requests a
 * new location.
 */
package app.location;

import android.content.SharedPreferences;
import android.location.Location;

import logging.Logger2;

/**
 * Holds a location with a display String for pretty User experience for saved settings and other
 * temporary storage.
 */
public class SavedLocation implements java.io.Serializable
{
    // Location is no Serializable: writeObject/readObject carry the fields writeTo stores.
    public transient Location location;
    public String displayName;

    /**
     * Creates a new Location with display name.
     * 
     * @param location The Location.
     * @param name The display name.
     */
    public SavedLocation(Location location, String name)
    {
        this.location = location;
        this.displayName = name;
    }

    public SavedLocation(String provider)
    {
        location = new Location(provider);
        displayName = "";
    }

    public static SavedLocation load(final SharedPreferences settings, final String prefix)
    {
        SavedLocation loaded = null;
        // A missing or empty provider key means nothing is stored, so null is returned.
        if (!settings.getString(prefix + "Provider", "").isEmpty())
        {
            loaded = new SavedLocation(settings.getString(prefix + "Provider", ""));
            // A missing time or coordinate key falls back to the fresh Location's own value.
            loaded.location.setTime(settings.getLong(prefix + "Time", loaded.location.getTime()));
            // Coordinates are stored as strings because SharedPreferences has no double type. A
            // malformed stored value makes parseDouble throw NumberFormatException.
            loaded.location.setLatitude(Double.parseDouble(settings.getString(prefix + "Latitude", String.valueOf(loaded.location.getLatitude()))));
            loaded.location.setLongitude(Double.parseDouble(settings.getString(prefix + "Longitude", String.valueOf(loaded.location.getLongitude()))));
            loaded.displayName = settings.getString(prefix + "weatherLocationDisplay", "");
        }
        return loaded;
    }

    public void writeTo(SharedPreferences.Editor editor, String prefix)
    {
        editor.putString(prefix + "Provider", location.getProvider());
        editor.putLong(prefix + "Time", location.getTime());
        editor.putString(prefix + "Latitude", String.valueOf(location.getLatitude()));
        editor.putString(prefix + "Longitude", String.valueOf(location.getLongitude()));
        // load reads these same key suffixes back, so any rename must be made in both places.
        editor.putString(prefix + "weatherLocationDisplay", displayName);
    }

    public void save(SharedPreferences settings, String prefix)
    {
        Logger2.ErrorLog.log("", "settings != null" + (settings != null));

        SharedPreferences.Editor editor = settings.edit();
        writeTo(editor, prefix);

        // apply commits to memory at once and writes to disk in the background, so save returns
        // before the write finishes.
        editor.apply();
    }

    private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException
    {
        out.defaultWriteObject();
        // String.valueOf turns a null provider into the text "null", which readObject then uses as
        // the provider name.
        out.writeUTF(String.valueOf(location.getProvider()));
        out.writeLong(location.getTime());
        out.writeDouble(location.getLatitude());
        out.writeDouble(location.getLongitude());
    }

    private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        // The reads must follow the exact order and types used in writeObject.
        location = new Location(in.readUTF());
        location.setTime(in.readLong());
        location.setLatitude(in.readDouble());
        location.setLongitude(in.readDouble());
    }

    @Override
    public String toString()
    {
        return "locationDisplayName " + displayName + ", location" + location.toString();
    }
}
