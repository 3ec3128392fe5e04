/*
 * Fixed integer ids for two dimension resources, as static constants.
 */
package app.chess;

/**
 * Resource ids.
 */
public final class DimenIds {
	public static final int dimenOne = 2131165265;
	public static final int dimenTwo = 2131165275;
}
