/*
 * Draws a last-move marker and a hint arrow onto a 512 by 512 bitmap. It then reads single pixels
 * to check where they landed, both unflipped and flipped. `pixel` turns a square index into bitmap
 * coordinates the same way a board view would. That lets one set of checks run for both
 * orientations.
 */
package app.overlay;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.engine.MatchMode;
import app.move.Move;

/**
 * Last-move and hint arrows drawn over a 512 px board, 64 px a cell, flipped and not.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MoveIndicatorTest {
	/**
	 * Cell size in pixels; the bitmap is eight cells square.
	 */
	private static final int CELL = 64;
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Square 0 is a1 and indices run along each rank. Flipping mirrors the index with 63 minus
	 * square. The row is 7 minus rank because rank 1 is drawn at the bottom. For example, e3 (20)
	 * unflipped sits at x 256, y 320; flipped it becomes 43, at x 192, y 128, before dx and dy are
	 * added.
	 */
	private static int pixel(Bitmap bitmap, int square, boolean flipped, int dx, int dy) {
		int shown = flipped ? 63 - square : square;
		return bitmap.getPixel((shown % 8) * CELL + dx, (7 - shown / 8) * CELL + dy);
	}

	private static int middle(Bitmap bitmap, int square, boolean flipped) {
		return pixel(bitmap, square, flipped, CELL / 2, CELL / 2);
	}

	@Test
	public void arrowsCrossTheSquaresBetweenFromAndTo() {
		for (boolean flipped : new boolean[]{false, true}) {
			Bitmap bitmap = Bitmap.createBitmap(8 * CELL, 8 * CELL, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			// last move e2-e4 in yellow, hint h2-h4 in green
			MoveIndicator lastMove = new InsetBorderMarker(context, BorderStyle.BORDER_AND_ARROW, 0, 0, CELL, CELL, flipped, new Move(12, 28));
			MoveIndicator hint = new HintMoveIndicator(context, BorderStyle.ARROW, 0, 0, CELL, CELL, flipped, new Move(15, 31), MatchMode.SUGGEST);
			for (MoveIndicator indicator : new MoveIndicator[]{lastMove, hint}) {
				indicator.drawBorder(canvas);
				indicator.drawArrow(canvas);
			}
			// The middle of e3, between e2 and e4, must be covered by the opaque yellow last-move
			// arrow.
			assertEquals(0xFFFFFF00, middle(bitmap, 20, flipped));
			assertEquals(Color.GREEN, middle(bitmap, 23, flipped));
			// nothing beyond the arrows' ends, and the hint (ARROW only) marks no border
			assertEquals(0, middle(bitmap, 36, flipped));
			assertEquals(0, middle(bitmap, 39, flipped));
			// Insets 1 to 3 from h2's left edge, at mid-height, would hold a border if one were
			// drawn; the hint draws none.
			for (int inset = 1; inset < 4; inset++) {
				assertEquals(0, pixel(bitmap, 15, flipped, inset, CELL / 2));
			}
		}
	}
}
