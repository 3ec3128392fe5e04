/*
 * Holds four immutable pixel coordinates, the top-left corners of a move's two cells, and offers
 * only getters.
 */
package app.move;

/**
 * Top-left pixel corners of a move's from and to cells.
 */
public class CellCorners {
	private final int fromX;
	private final int fromY;
	private final int toX;
	private final int toY;

	public CellCorners(int fromX, int fromY, int toX, int toY) {
		this.fromX = fromX;
		this.fromY = fromY;
		this.toX = toX;
		this.toY = toY;
	}

	public int getFromX() {
		return fromX;
	}

	public int getFromY() {
		return fromY;
	}

	public int getToX() {
		return toX;
	}

	public int getToY() {
		return toY;
	}
}
