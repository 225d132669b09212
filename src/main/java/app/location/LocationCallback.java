package app.location;

/**
 * Implement this interface to be notified when your location has been found.
 */
public interface LocationCallback
{
    /**
     * Receives whatever SavedLocation was given to deliverLocation, whether stored or newly found.
     */
    public void onLocationFound(SavedLocation result);
}
