/*
 * Single-method callback through which code asks the render loop to redraw.
 */
package app.chess;

/**
 * Asks the render loop for another frame.
 */
public interface FrameListener {
	void requestFrame();
}
