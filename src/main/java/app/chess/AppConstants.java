package app.chess;

import chess.XmlIds;

/**
 * Application-wide constants.
 */
public final class AppConstants {
	/**
	 * The preference screen whose defaults Prefs.setDefaults applies.
	 */
	public static final int preferencesXml = XmlIds.preferences;

	/**
	 * The analytics property the tracker reports to.
	 */
	public static final String trackingId = "app.chess";
}
