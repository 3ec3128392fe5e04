/*
 * Callback contract a board view uses to report touches by square index; attach has an empty
 * default, so implementers need only the three square events.
 */
package app.board;

/**
 * Square events of a board view: a square pressed, the finger dragged onto a square, and the
 * finger lifted after a drag. The source is the board that reports it.
 */
public interface BoardListener {
	void onCellPressed(Object source, int index);

	void onCellDragged(Object source, int index);

	void onCellReleased(Object source);

	/**
	 * Called once the board that reports to this listener is ready.
	 */
	default void attach(Object board) {
	}
}
