/*
 * Holds one integer constant, resId, for other code to reference by name.
 */
package app.res;

public final class ResourceIds {
   public static final int resId = 0x7f080065;
}
