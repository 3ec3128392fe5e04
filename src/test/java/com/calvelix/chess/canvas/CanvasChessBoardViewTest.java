/*
 * Drives the canvas board view with synthetic touches and records each listener call as a string,
 * so a test compares one ordered list. setUp gives the view its surface size, allows moves and
 * attaches the listener before any touch. A touch then maps to a cell by dividing each pixel
 * coordinate by the 64 px cell.
 */
package com.calvelix.chess.canvas;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.List;

import app.board.BoardListener;
import app.chess.Prefs;
import app.chess.StringIds;

/**
 * Touches on the canvas board reach the listener as square events: 512 px, 64 px a cell.
 */
@RunWith(RobolectricTestRunner.class)
public class CanvasChessBoardViewTest {
	private final List<String> events = new ArrayList<>();
	private CanvasChessBoardView view;

	private final BoardListener listener = new BoardListener() {
		@Override
		public void onCellPressed(Object source, int index) {
			events.add("pressed " + index);
		}

		@Override
		public void onCellDragged(Object source, int index) {
			events.add("dragged " + index);
		}

		@Override
		public void onCellReleased(Object source) {
			events.add("released");
		}
	};

	@Before
	public void setUp() {
		Context context = RuntimeEnvironment.getApplication();
		view = new CanvasChessBoardView(context, null);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		// Each registered callback is told of a 512 by 512 surface; without a size the view has no
		// cell width to map a touch to.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceChanged(holder, 0, 512, 512);
		}
		view.setCanApplyMove(true);
		view.setListener(listener);
	}

	@After
	public void tearDown() {
		view.reset();
	}

	private void touch(int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.onTouchEvent(event);
		// The event goes back to the pool once the view returns, so the view must not keep a
		// reference to it.
		event.recycle();
	}

	@Test
	public void tapReportsTheSquareFlippedAndNot() {
		// the middle of the cell in column 4, row 6 from the top: e2, or d7 when flipped
		touch(MotionEvent.ACTION_DOWN, 288, 416);
		touch(MotionEvent.ACTION_UP, 288, 416);
		// x 288 is column 288 / 64 = 4 (file e) and y 416 is row 6 from the top, so rank 2: e2 is
		// 1 * 8 + 4 = 12. Flipped, the file becomes 7 - 4 = 3 and the rank 7, so d7 is 6 * 8 + 3 =
		// 51.
		view.setBoardFlipped(true);
		touch(MotionEvent.ACTION_DOWN, 288, 416);
		touch(MotionEvent.ACTION_UP, 288, 416);
		assertEquals(List.of("pressed 12", "pressed 51"), events);
	}

	@Test
	public void dragThenLiftReportsDraggedAndReleased() {
		Prefs.putBoolean(RuntimeEnvironment.getApplication(), StringIds.ALLOW_ANY_TOUCH, true);
		touch(MotionEvent.ACTION_DOWN, 288, 416);
		// y 288 is row 4 from the top, so rank 4, and e4 is 3 * 8 + 4 = 28; the expected list
		// holds no press for the down on e2.
		touch(MotionEvent.ACTION_MOVE, 288, 288);
		touch(MotionEvent.ACTION_UP, 288, 288);
		assertEquals(List.of("dragged 28", "released"), events);
	}
}
