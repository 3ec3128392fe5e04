/*
 * An immutable value that pairs a move with a border style and a packed colour int, as GameState's
 * arrow getters build it.
 */
package board;

import app.move.Move;
import app.overlay.BorderStyle;

/**
 * A move drawn on the board in one colour and border style.
 */
public class Arrow {
	private final Move move;
	private final BorderStyle style;
	private final int color;

	public Arrow(Move move, BorderStyle style, int color) {
		this.move = move;
		this.style = style;
		this.color = color;
	}

	public Move getMove() {
		return move;
	}

	public BorderStyle getStyle() {
		return style;
	}

	public int getColor() {
		return color;
	}
}
