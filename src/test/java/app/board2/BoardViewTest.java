/*
 * Renders a 2D BoardView onto a 512 × 512 bitmap under Robolectric's native graphics and samples
 * single pixels to check pieces, square colours and the selection highlight. layout builds a fresh
 * view over the start position with 64 px cells and the given orientation, draw paints it, and
 * pixel maps a square number to its on-screen cell. Each test must call layout before draw,
 * because setUp only stores default settings.
 */
package app.board2;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.board.Orientation;
import app.chess.Prefs;
import app.chess.StringIds;
import chess.ChessGame;
import colors.ColorScheme;
import com.calvelix.chess.preferences.ColorSchemePreference;

/**
 * The 2D painter draws the start position, the selection and the square colours onto a bitmap.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BoardViewTest {
	private static final int CELL = 64;
	private static final int WOOD_LIGHT = Color.rgb(222, 184, 135);
	private static final int WOOD_DARK = Color.rgb(120, 72, 30);

	private Context context;
	private BoardView view;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// the settings' defaults, as the main screen stores them at its start
		Prefs.setDefaults(context);
	}

	/**
	 * The view is backed by a SurfaceView's holder and the main looper's handler; the cells are
	 * CELL wide and high, matching the bitmap draw creates.
	 */
	private void layout(boolean flipped) {
		view = new BoardView(new SurfaceView(context).getHolder(), context, new Handler(Looper.getMainLooper()), () -> { }, false);
		view.setLayout(Orientation.PORTRAIT, 0, 0, 0, CELL, CELL);
		view.setGame(new ChessGame(null, null), flipped, true);
		view.setInteractive(true);
	}

	private Bitmap draw() {
		Bitmap bitmap = Bitmap.createBitmap(8 * CELL, 8 * CELL, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** The pixel at (dx, dy) inside the cell where the square is shown. */
	private static int pixel(Bitmap bitmap, int square, boolean flipped, int dx, int dy) {
		// Squares count from a1 = 0 to h8 = 63 as rank × 8 + file; bitmap rows run downward, hence
		// 7 − rank. Example: e2 = 12 unflipped lands at x = 4 × 64 = 256, y = 6 × 64 = 384;
		// flipped it becomes 51, giving x = 192, y = 64.
		int shown = flipped ? 63 - square : square;
		return bitmap.getPixel((shown % 8) * CELL + dx, (7 - shown / 8) * CELL + dy);
	}

	@Test
	public void drawsPiecesOnTheirSquaresFlippedAndNot() {
		for (boolean flipped : new boolean[]{false, true}) {
			layout(flipped);
			Bitmap bitmap = draw();
			// e2 white pawn, e7 black pawn, d1 white queen, e8 black king, e4 empty (light square)
			assertEquals(Color.WHITE, pixel(bitmap, 12, flipped, CELL / 2, CELL / 2));
			assertEquals(Color.BLACK, pixel(bitmap, 52, flipped, CELL / 2, CELL / 2));
			assertEquals(Color.WHITE, pixel(bitmap, 3, flipped, CELL / 2, CELL / 2));
			assertEquals(Color.BLACK, pixel(bitmap, 60, flipped, CELL / 2, CELL / 2));
			// Square 28 is e4, with no piece at the start, so its centre shows the light wood
			// itself.
			assertEquals(WOOD_LIGHT, pixel(bitmap, 28, flipped, CELL / 2, CELL / 2));
		}
	}

	@Test
	public void lightAndDarkSquaresAgreeInBothPaths() {
		// Textured (wood, the default): a8 and h1 light, a1 and h8 dark, corners free of pieces.
		layout(false);
		Bitmap bitmap = draw();
		// Offset (1, 1) samples a cell's corner, away from where a piece is drawn.
		assertEquals(WOOD_LIGHT, pixel(bitmap, 56, false, 1, 1));
		assertEquals(WOOD_LIGHT, pixel(bitmap, 7, false, 1, 1));
		assertEquals(WOOD_DARK, pixel(bitmap, 0, false, 1, 1));
		assertEquals(WOOD_DARK, pixel(bitmap, 63, false, 1, 1));

		// Plain colours of the selected scheme.
		Prefs.putString(context, StringIds.BOARD_THEME, "COLORMAP");
		// The scheme is read after the theme changes, and the view is rebuilt so it picks up the
		// plain colours.
		ColorScheme scheme = ColorSchemePreference.getSelectedScheme(context, StringIds.COLOR_SCHEME);
		layout(false);
		bitmap = draw();
		assertEquals(scheme.getLightColor(), pixel(bitmap, 56, false, 1, 1));
		assertEquals(scheme.getDarkColor(), pixel(bitmap, 0, false, 1, 1));
	}

	@Test
	public void selectionFollowsAFlip() {
		int selected = Color.rgb(0, 200, 0);
		layout(false);
		view.setSelectedSquare(12);
		assertEquals(selected, pixel(draw(), 12, false, 1, 1));

		view.setFlipped(true);
		Bitmap bitmap = draw();
		// After the flip, e2 is looked up at its new cell and still carries the highlight.
		assertEquals(selected, pixel(bitmap, 12, true, 1, 1));
		// Square 51 (d7) now occupies the cell e2 had before the flip; plain light wood there
		// shows the highlight moved with the square instead of staying in screen position.
		assertEquals(WOOD_LIGHT, pixel(bitmap, 51, true, 1, 1));
	}
}
