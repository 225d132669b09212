/*
 * Mirrors the platform's permission result: parallel arrays of permissions and grant results.
 */
package permissions;

/** Receives the result of a permission request. */
public interface PermissionCallback {
	void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
