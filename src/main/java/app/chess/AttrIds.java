/*
 * Fixed integer ids for attribute resources, exposed as static constants on a final class.
 */
package app.chess;

/**
 * Resource ids.
 */
public final class AttrIds {
	public static final int attrOne = 2130903040;
	public static final int attrTwo = 2130903041;
	public static final int attrThree = 2130903042;
	public static final int promotion_pieces = 2130903043;
}
