/*
 * Declares a listener that receives a non-null message tagged with a preference string.
 */
package callback;

import androidx.annotation.RecentlyNonNull;

// Callback interface definition
public interface StringCallback
{
    public void onMessage (@RecentlyNonNull String preference, @RecentlyNonNull String message);
}
