/*
 * Draws two rows of squares across the full width, each square half the view's height, alternating
 * the two paints as on a chessboard. Setting either colour updates its paint and invalidates the
 * view so the strip is redrawn.
 */
package com.calvelix.chess.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A preview of a square colour pair: a strip of alternating light and dark squares.
 */
public class ColorCheckerViewer extends View {
	private final Paint lightPaint = new Paint();
	private final Paint darkPaint = new Paint();

	public ColorCheckerViewer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setLightColor(int color) {
		lightPaint.setColor(color);
		invalidate();
	}

	public void setDarkColor(int color) {
		darkPaint.setColor(color);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int size = getHeight() / 2;
		// A view less than 2 pixels high gives a size of 0, and x would then never advance in the
		// column loop.
		if (size <= 0) {
			return;
		}
		for (int row = 0; row < 2; row++) {
			for (int x = 0, column = 0; x < getWidth(); x += size, column++) {
				// (row + column) even picks light, so the top-left square is light and row 1,
				// column 0 is dark; the last square in a row can run past the width.
				canvas.drawRect(x, row * size, x + size, (row + 1) * size, (row + column) % 2 == 0 ? lightPaint : darkPaint);
			}
		}
	}
}
