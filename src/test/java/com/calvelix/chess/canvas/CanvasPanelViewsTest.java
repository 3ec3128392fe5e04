/*
 * Measures, lays out and draws each panel view into a real bitmap with native graphics, then
 * checks single pixels. Each test sets the view's values before drawing, so the pixel positions
 * follow from the given size and values.
 */
package com.calvelix.chess.canvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import chess.Piece;

/**
 * The captured-pieces strip, material gauge and score graph show the values they are given.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CanvasPanelViewsTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private static Bitmap draw(View view, int width, int height) {
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, width, height);
		// An ARGB_8888 bitmap starts fully transparent, so any pixel the view leaves alone reads
		// as 0.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	@Test
	public void captureStripPacksWhiteFromTheLeftAndBlackFromTheRight() {
		CanvasChessPieceCaptureView strip = new CanvasChessPieceCaptureView(context, null);
		strip.setPieces(List.of(Piece.WHITE_QUEEN, Piece.WHITE_ROOK), List.of(Piece.BLACK_QUEEN));
		int size = (int) context.getResources().getDimension(app.chess.DimenIds.dimenTwo);
		strip.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		// Measured with no limit, the strip asks for one square of the dimenTwo size per piece, so
		// three pieces give 3 * size by size.
		assertEquals(3 * size, strip.getMeasuredWidth());
		assertEquals(size, strip.getMeasuredHeight());

		Bitmap bitmap = draw(strip, 10 * size, size);
		// Drawn ten squares wide, the two white pieces fill squares 0 and 1 from the left, the
		// black one fills the last square, and square 5 stays empty.
		assertEquals(Color.WHITE, bitmap.getPixel(size / 2, size / 2));
		assertEquals(Color.WHITE, bitmap.getPixel(size + size / 2, size / 2));
		assertEquals(Color.BLACK, bitmap.getPixel(10 * size - size / 2, size / 2));
		assertEquals(0, bitmap.getPixel(5 * size, size / 2));
	}

	@Test
	public void gaugeNeedleLeansTowardsTheSideAhead() {
		CanvasChessMaterialScoreView gauge = new CanvasChessMaterialScoreView(context, null);
		gauge.setScore(0);
		Bitmap bitmap = draw(gauge, 100, 50);
		assertEquals(Color.LTGRAY, bitmap.getPixel(50, 20));

		// 500 leans 50 degrees to the right: a point 30 px out along the needle is grey, its
		// mirror image is not.
		gauge.setScore(500);
		bitmap = draw(gauge, 100, 50);
		// sin 50° * 30 ≈ 23 px right and cos 50° * 30 ≈ 19 px up from the pivot at (50, 49) give
		// (73, 30); (27, 30) is the same point mirrored.
		assertEquals(Color.LTGRAY, bitmap.getPixel(50 + 23, 49 - 19));
		assertEquals(0, bitmap.getPixel(50 - 23, 49 - 19));
	}

	@Test
	public void scoreGraphDrawsBarsAndReportsTheTouchedPosition() {
		CanvasChessScoreGraphView graph = new CanvasChessScoreGraphView(context, null);
		List<Integer> selected = new ArrayList<>();
		graph.setListener(selected::add);
		graph.setScores(new float[]{1f, -1f, 2f});
		graph.setScoreCount(3);
		graph.setCurrentPosition(1);
		// 200 x 100: bars 56 px wide from x = 16, one score unit 23 px from the middle line
		Bitmap bitmap = draw(graph, 200, 100);
		// Bars start at x 16, 72 and 128. Score 1 rises 23 px, from y 50 up to 27, so (45, 40) is
		// inside the first bar and (45, 60) below it is empty.
		assertNotEquals(0, bitmap.getPixel(45, 40));
		assertEquals(0, bitmap.getPixel(45, 60));
		// The second bar, score -1, hangs from y 50 down to 73 and is the current position, drawn
		// with red and no green; above the line it is empty.
		int current = bitmap.getPixel(100, 60);
		assertEquals(0, Color.green(current));
		assertNotEquals(0, Color.red(current));
		assertEquals(0, bitmap.getPixel(100, 40));

		long now = SystemClock.uptimeMillis();
		graph.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 150, 50, 0));
		// x 150 falls in the third bar, since (150 - 16) / 56 = 2, so the listener gets 2 once for
		// the whole down and up.
		graph.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 150, 50, 0));
		assertEquals(List.of(2), selected);
	}
}
