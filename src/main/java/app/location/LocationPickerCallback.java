/*
 * Receives the chosen place. Both paths of showLocationPicker pass isFromMap as false.
 */
package app.location;

/**
 * Receives the place picked in AppHelper.showLocationPicker: found by name, or detected by the device (then
 * takeTimeZone is true: the place lies in the device's own time zone).
 */
public interface LocationPickerCallback {
    void onLocationPicked(SavedLocation location, boolean takeTimeZone, boolean isFromMap);
}
