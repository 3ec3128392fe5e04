/*
 * Names a board layout orientation, with NONE beside the two screen orientations.
 */
package app.board;

public enum Orientation {
	NONE, PORTRAIT, LANDSCAPE
}
