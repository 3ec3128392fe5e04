/*
 * Two display choices for the captured-pieces panel, chosen by a preference.
 */
package app.ui.options;

/**
 * What the captured-pieces panel shows (preference prefCaptureMode): the material one side is
 * ahead by, or every piece captured.
 */
public enum CaptureMode {
	PIECES_AHEAD,
	PIECES_CAPTURED
}
