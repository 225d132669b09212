/*
 * Routes every permission request through ActivityCompat and passes the result to the callback
 * that was stored last.
 */
package base;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import permissions.PermissionRequester;
import permissions.PermissionCallback;

/**
 * Base of the wake-up show: a FragmentActivity (its pages are support fragments) that asks for
 * permissions on behalf of its sub-shows and hands the answer to the one who asked last.
 */
public abstract class BaseShowActivity extends FragmentActivity implements PermissionRequester {
    PermissionCallback permissionCallback;

    @Override
    public void requestPermissions(String[] permissions, int requestCode, PermissionCallback callback) {
        // Only one callback is kept: a second request before the answer replaces the first, and
        // the callback stays set after it has answered.
        permissionCallback = callback;
        ActivityCompat.requestPermissions(this, permissions, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Without a stored callback, the answer only reaches the base.
        if (permissionCallback != null)
            permissionCallback.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
