/*
 * Holds the fixed integer id of the primary color resource.
 */
package app.chess;

/**
 * Resource ids.
 */
public final class ColorIds {
	public static final int colorPrimary = 2131099704;
}
