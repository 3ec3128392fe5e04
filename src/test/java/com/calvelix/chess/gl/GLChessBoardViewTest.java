/*
 * Runs the 3D board view with the renderer's surface callbacks called by hand on the test thread,
 * as the GL thread would. Tests project square centres to the screen through the same camera the
 * view picks with, then tap there. A pick must therefore land back on the projected square.
 * Listener events are kept as strings, and attach calls are kept apart so the test can check which
 * object the listener was attached to.
 */
package com.calvelix.chess.gl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.opengl.GLU;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import app.board.BoardListener;
import app.gl.scene.PerspectiveCamera;
import app.scene.BoardScene;
import app.scene.SceneRenderer;
import chess.ChessGame;
import chess.Triple;

/**
 * The 3D board view under Robolectric: GL calls do nothing, the scene, camera and picking maths
 * run for real. The surface is 480 by 800 px.
 */
@RunWith(RobolectricTestRunner.class)
public class GLChessBoardViewTest {
	private static final int WIDTH = 480;
	private static final int HEIGHT = 800;
	private final List<String> events = new ArrayList<>();
	private final List<Object> attached = new ArrayList<>();
	private GLChessBoardView view;
	private SceneRenderer renderer;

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

		@Override
		public void attach(Object board) {
			attached.add(board);
		}
	};

	@Before
	public void setUp() {
		Context context = RuntimeEnvironment.getApplication();
		view = new GLChessBoardView(context, Robolectric.buildAttributeSet().build());
		// The renderer is a private field of the view; it is read by reflection so the test can
		// run its surface callbacks and reach its scene.
		renderer = ReflectionHelpers.getField(view, "renderer");
		view.setListener(listener);
		// What the GL thread does once the surface exists.
		renderer.onSurfaceCreated(null, null);
		// The size passed here must match WIDTH and HEIGHT, which screenPosition uses as the
		// viewport.
		renderer.onSurfaceChanged(null, WIDTH, HEIGHT);
		// By the end of setUp the listener has been attached once, to the renderer, as the first
		// test checks.
		view.setGame(new ChessGame(new Triple(), new Triple()), false, true, 1.0f);
		view.setCanApplyMove(true);
	}

	@Test
	public void surfaceReadyAttachesTheListener() {
		assertEquals(1, attached.size());
		// Identity, not equals: the attached board must be the renderer object itself.
		assertTrue(attached.get(0) == renderer);
	}

	@Test
	public void tapPicksTheSquareUnderTheFinger() {
		// e2, g1, a1 and h8 from White's side: a1 is bottom left, h8 top right.
		float[] a1 = screenPosition(0, false);
		// Squares count rank * 8 + file from a1, so e2 = 12, g1 = 6, a1 = 0 and h8 = 63.
		float[] h8 = screenPosition(63, false);
		assertTrue(a1[0] < WIDTH / 2 && a1[1] > HEIGHT / 2);
		assertTrue(h8[0] > WIDTH / 2 && h8[1] < HEIGHT / 2);
		for (int square : new int[]{12, 6, 0, 63}) {
			tap(screenPosition(square, false));
		}
		assertEquals(List.of("pressed 12", "pressed 6", "pressed 0", "pressed 63"), events);
	}

	@Test
	public void tapPicksTheSquareOnAFlippedBoard() {
		view.setBoardFlipped(true);
		// Flipped, a1 is top right.
		float[] a1 = screenPosition(0, true);
		assertTrue(a1[0] > WIDTH / 2 && a1[1] < HEIGHT / 2);
		for (int square : new int[]{52, 0, 63}) {
			tap(screenPosition(square, true));
		}
		assertEquals(List.of("pressed 52", "pressed 0", "pressed 63"), events);
	}

	@Test
	public void tapOffTheBoardOrOnABoardThatTakesNoMovesReportsNothing() {
		// (2, 2) is the top left corner of the 480 by 800 screen, where the test expects no square
		// to be picked.
		tap(new float[]{2, 2});
		view.setCanApplyMove(false);
		tap(screenPosition(12, false));
		assertTrue(events.isEmpty());
	}

	/**
	 * The centre of a square on the screen (y down), through the scene's camera. Flipped, the
	 * board is turned half round the y axis.
	 */
	private float[] screenPosition(int square, boolean flipped) {
		BoardScene scene = ReflectionHelpers.getField(renderer, "scene");
		PerspectiveCamera camera = ReflectionHelpers.getField(scene, "projection");
		// Squares are unit cells centred on the origin. Files a to h map to x -3.5 to 3.5 and
		// ranks 1 to 8 to z 3.5 to -3.5, so e2 (12) sits at x 0.5, z 2.5.
		float x = (square % 8) - 3.5f;
		float z = 3.5f - (square / 8);
		if (flipped) {
			// Negating both x and z is the half turn about the y axis.
			x = -x;
			z = -z;
		}
		float[] window = new float[3];
		GLU.gluProject(x, 0.0f, z, camera.getViewMatrix(), 0, camera.getProjectionMatrix(), 0, new int[]{0, 0, WIDTH, HEIGHT}, 0, window, 0);
		// gluProject counts window y up from the bottom, so HEIGHT minus it gives the view's y
		// counted down from the top.
		return new float[]{window[0], HEIGHT - window[1]};
	}

	private void tap(float[] point) {
		long now = SystemClock.uptimeMillis();
		view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point[0], point[1], 0));
		// The up comes 50 ms after the down at the same point, with no move between them.
		view.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, point[0], point[1], 0));
	}
}
