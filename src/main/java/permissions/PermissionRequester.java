/*
 * The callback receives the result for the given request code.
 */
package permissions;

/** Asks for permissions on behalf of a caller that has no activity of its own. */
public interface PermissionRequester {
	void requestPermissions(String[] permissions, int requestCode, PermissionCallback callback);
}
