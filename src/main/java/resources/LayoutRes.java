/*
 * Holds one layout resource id as a hexadecimal compile-time constant.
 */
package resources;

public final class LayoutRes {
  public static final int layout = 0x7f040145;
}
