/*
 * Holds one resource id constant, assigned once in a static initializer.
 */
package resources;

public final class IdRes {
	public static final int id;

	static {
		id = 2131362003;
	}
}
