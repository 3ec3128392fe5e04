/*
 * Holds a single compile-time integer constant named resourceId.
 */
package resources;

public final class ResourceIds {
    public static final int resourceId = 0x7F090307;
}
