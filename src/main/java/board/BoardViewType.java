/*
 * Only two choices, with no data or behaviour attached to either constant.
 */
package board;

/**
 * The board view a game screen shows: the 3D scene or the 2D canvas.
 */
public enum BoardViewType {
	GL, CANVAS
}
