/*
 * Keys the stored board sizes in Preferences, one pair of entries per constant.
 */
package app.display;

/**
 * The screens whose board size is kept apart: the game screen with the controls alone, with the
 * navigator, or with the navigator and analysis; the board editor; the opening-book explorer.
 */
public enum AppMode {
	ACTIVE, COMPLETE, ANALYSIS, EDITOR, OPENINGS
}
