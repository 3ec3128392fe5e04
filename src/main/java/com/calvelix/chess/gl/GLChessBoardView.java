/*
 * Shows the chess board as an OpenGL ES 2.0 scene drawn by a SceneRenderer, and adapts the
 * BoardView interface to it. Most interface calls are passed straight to one renderer method,
 * while the arrow setters, the fade factor, animation clearing and theming do nothing. The touch
 * handler turns raw MotionEvents into taps, drags and two-finger pinches. It keeps the down
 * position, the last position, the time of the last down and the pinch, drag and pointer-up flags
 * from one event to the next.
 */
package com.calvelix.chess.gl;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;

import app.engine.MatchMode;

import board.Arrow;
import board.BoardView;
import app.board.BoardListener;
import app.move.Move;

import app.scene.SceneRenderer;

import geometry.Vector2;

import app.board2.Marker;

import chess.Board;

import app.overlay.BorderStyle;

public class GLChessBoardView extends GLSurfaceView implements BoardView {
    private static final String TAG = GLChessBoardView.class.getSimpleName();

    private SceneRenderer renderer;
    private boolean pinching;
    /**
     * Distance in pixels between pointers 0 and 1 at the last pinch event; each move zooms by how
     * much it changed.
     */
    private float pinchDistance;
    private boolean pointerUp;
    private float downX, downY;
    private float lastX, lastY;
    /**
     * Set only on ACTION_DOWN, so both 500 ms checks measure time since the finger first touched,
     * not since the last move.
     */
    private long lastTouchTime;
    private boolean dragging;

    public GLChessBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);

        pinching = false;
        pinchDistance = 0.0f;
        pointerUp = false;
        downX = 0.0f;
        downY = 0.0f;
        lastX = 0.0f;
        lastY = 0.0f;

        // GLSurfaceView needs the client version before setRenderer, which also starts the render
        // thread.
        setEGLContextClientVersion(2);
        renderer = new SceneRenderer(context);
        setRenderer(renderer);
    }

    @Override
    public void setListener(BoardListener boardListener) {
        renderer.setReadyCallback(boardListener);
    }

    @Override
    public void setFactor(float fadeFactor) {}

    @Override
    public void setGame(Board board, boolean whiteTurn, boolean inCheck, float durationScale) {
        renderer.setPlayerState(board, whiteTurn, inCheck);
    }

    @Override
    public void reset() {
        renderer.release();
    }

    @Override
    public void setTargets(Iterable<Marker> targets) {
        renderer.setPieces(targets);
    }

    @Override
    public void animateMove(Move move, BorderStyle style) {
        renderer.setPieceColor(move, style);
    }

    @Override
    public void highlightMove(Move move, BorderStyle style) {
        renderer.setPieceTexture(move, style);
    }

    @Override
    public void playMove(Move move, MatchMode mode, BorderStyle style) {
        renderer.setPieceModel(move, mode, style);
    }

    @Override
    public void setSelectedCell(int pos) {
        renderer.setMoveSpeed(pos);
    }

    public Bundle getState() {
        return new Bundle();
    }

    @Override
    public void clearAnimation() {}

    /** The 2D board themes do not apply to the 3D scene. */
    @Override
    public void applyTheme() {}

    @Override
    public void setThreatenedCells(Integer[] cells) {
        renderer.setHighlights(cells);
    }

    @Override
    public void setAnalysisArrows(Iterable<Arrow> arrows) {}

    @Override
    public void setOpeningBookArrows(Iterable<Arrow> arrows) {}

    @Override
    public void setThinkingArrows(Iterable<Arrow> arrows) {}

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // A new gesture clears the pinch and drag flags and makes the down point the reference for
        // both the per-move and the release distances.
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            downX = e.getX();
            downY = e.getY();
            lastX = e.getX();
            lastY = e.getY();
            lastTouchTime = SystemClock.elapsedRealtime();
            pinching = false;
            dragging = false;
        }

        // The second finger (pointer index 1) going down starts a pinch and records the starting
        // distance between the two fingers.
        if (((e.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) &&
            (e.getAction() >> MotionEvent.ACTION_POINTER_INDEX_SHIFT) == 1) {
            float dx = e.getX(1) - e.getX(0);
            float dy = e.getY(1) - e.getY(0);
            pointerUp = false;
            pinching = true;
            pinchDistance = (float) Math.sqrt(dx * dx + dy * dy);
        }

        // Once any extra finger lifts, all moves are ignored until the final ACTION_UP, so a pinch
        // never turns into a one-finger drag partway through.
        if ((e.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP) {
            pointerUp = true;
        }

        boolean rotate = false;
        if ((e.getAction() == MotionEvent.ACTION_MOVE) && !pointerUp) {
            if (pinching) {
                float dx = e.getX(1) - e.getX(0);
                float dy = e.getY(1) - e.getY(0);
                float distance = (float) Math.sqrt(dx * dx + dy * dy);
                // Spreading the fingers gives a positive delta and the renderer gets its negation;
                // for example, a distance going from 120 to 130 calls setZoom(-10).
                float delta = distance - pinchDistance;
                pinchDistance = distance;
                rotate = true;
                renderer.setZoom(-delta);
            }

            // A pinch also drives a drag with rotate set, using pointer 0's movement; without a
            // pinch, the same code moves the board with one finger.
            if (!pinching || rotate) {
                float x = e.getX(0);
                float y = e.getY(0);
                float dx = lastX - x;
                float dy = lastY - y;

                long currentTime = SystemClock.elapsedRealtime();
                lastX = x;
                lastY = y;
                // lastX and lastY advance on every move, so dx and dy are per-event steps. A step
                // counts as a drag if it is over 8 px, or if it is any nonzero step once 500 ms
                // have passed since the down. For example, a 3 px step at 200 ms is dropped, but
                // the same step at 600 ms drags.
                if ((Math.abs(dx) > 8) || (Math.abs(dy) > 8) || (((Math.abs(dx) > 0) || (Math.abs(dy) > 0)) && (currentTime - lastTouchTime > 500))) {
                    dragging = true;
                    renderer.onDrag(new Vector2(x, y), new Vector2(dx, dy), rotate);
                }
            }
        }

        if (e.getAction() == MotionEvent.ACTION_UP) {
            float x = e.getX();
            float y = e.getY();
            float dx = downX - x;
            float dy = downY - y;
            long currentTime = SystemClock.elapsedRealtime();
            // The && binds tighter than ||, so a release is a drag end if a drag already happened,
            // or if it lands at least 8 px from the down point and at least 500 ms after it. For
            // example, a release 10 px away after 300 ms with no drag is a tap.
            if (dragging || ((Math.abs(dx) >= 8) || (Math.abs(dy) >= 8)) && (currentTime - lastTouchTime >= 500)) {
                renderer.onDragEnd(new Vector2(x, y));
            } else {
                renderer.onTouch(new Vector2(x, y));
            }
            // pinching is left set here and is cleared only by the next ACTION_DOWN.
            dragging = false;
            pointerUp = false;
        }

        // Consuming every event, including ACTION_DOWN, keeps Android sending the rest of the
        // gesture to this view.
        return true;
    }

    @Override
    public void setBoardFlipped(boolean isFlipped) {
        renderer.setInputEnabled(isFlipped);
    }

    @Override
    public void setCanApplyMove(boolean hasTarget) {
        renderer.setAutoRotate(hasTarget);
    }
}
