/*
 * Runs the board's render loop on its own thread and forwards touch input and display settings to
 * a BoardView it builds in the constructor. Most setters and onTouchEvent take the surface
 * holder's monitor, and the loop takes the same monitor while drawing, so those changes wait until
 * a frame is drawn. The loop parks on this object's monitor until setRunning(true) or release.
 * While running, it draws a frame, then waits on a separate lock until requestFrame signals or 500
 * ms pass, then advances animations by the elapsed seconds. Once release stops it, the loop exits
 * and drops the board.
 */
package app.board2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import app.chess.FrameListener;
import app.engine.MatchMode;
import app.overlay.BorderStyle;
import board.Arrow;
import app.board.BoardListener;
import app.move.Move;
import app.board.Orientation;
import chess.Board;

/**
 * It is handed to BoardView as its FrameListener, so requestFrame is how the board side wakes the
 * loop for another frame.
 */
public class BoardThread extends Thread implements FrameListener {
    private static final String[] LABELS =
            new String[]{"A", "B", "C", "D", "E", "F", "G", "H"};

    private static final String TAG = BoardThread.class.getSimpleName();
    private final Paint fillPaint = new Paint();
    private final boolean ready;
    private final boolean lowQuality;

    /**
     * Monitor for the signaled and waiting flags; the loop sleeps on it in awaitSignal and
     * requestFrame wakes it, so a frame request does not have to wait for a draw holding the
     * holder monitor.
     */
    private final Object lock;
    /**
     * Doubles as the monitor that drawing and most board updates synchronize on.
     */
    private final SurfaceHolder holder;
    private BoardListener listener;
    private Context context;

    private BoardView board;
    private Handler handler;

    /**
     * Set by requestFrame and cleared by the loop after each wait; tells the loop whether another
     * frame was asked for.
     */
    private boolean signaled;
    /**
     * True when the loop should block in awaitSignal before the next frame; recomputed by
     * syncWaitState after each frame.
     */
    private boolean waiting;
    /**
     * Toggled by setRunning; while false the loop parks on this object's monitor instead of
     * drawing.
     */
    private boolean running;
    /**
     * Set once by release and never cleared; ends both loops in run.
     */
    private boolean stopped;

    /**
     * Set to PORTRAIT by setSurfaceSize2 and passed to the board layout.
     */
    private Orientation orientation = Orientation.NONE;

    /**
     * Touch positions in surface pixels: the down values come from ACTION_DOWN, the last values
     * from the most recent move or up event.
     */
    private float downX, lastX, downY, lastY;
    /**
     * Set once a move crosses the drag threshold; decides whether ACTION_UP is treated as a tap or
     * a swipe.
     */
    private boolean moved;

    /**
     * Elapsed realtime of the last ACTION_DOWN; both the move and up checks measure their 500 ms
     * thresholds from it.
     */
    private long lastTouchTime;
    /**
     * Layout values in pixels, derived in setSurfaceSize2 and handed to BoardView.setLayout.
     */
    private int margin;

    private int offsetX = 0;
    private int offsetY = 0;
    private int cellSize;

    /**
     * Last surface size seen, used to skip relayout when the size has not changed.
     */
    private int surfaceWidth;
    private int surfaceHeight;

    private Paint textPaint;

    /**
     * Builds the BoardView right away, so the holder, context and handler must be live; nothing is
     * drawn until the thread is started and setRunning(true) is called.
     */
    public BoardThread(SurfaceHolder sh, Context context, Handler h, boolean lowQuality) {
        this.lowQuality = false;
        ready = false;

        lock = new Object();
        signaled = false;
        waiting = false;

        holder = sh;
        this.context = context;
        this.handler = h;

        initBoard(lowQuality);
    }

    /**
     * Called after clearSignal each frame. With no new request, signaled is false and waiting
     * becomes true, so the next awaitSignal blocks; if requestFrame set signaled again in between,
     * waiting stays false and the next frame follows without a pause. The unlocked check skips the
     * lock when nothing would change and is repeated inside it.
     */
    private void syncWaitState() {
        if (waiting == signaled) {
            synchronized (lock) {
                if (waiting == signaled) {
                    waiting = !signaled;
                }
            }
        }
    }

    /**
     * Blocks at most 500 ms, so the loop still draws about two frames a second with no requests;
     * requestFrame clears waiting and notifies to end the wait early, and an interrupt just ends
     * it.
     */
    private void awaitSignal() {
        if (waiting) {
            synchronized (lock) {
                if (waiting) {
                    try {
                        lock.wait(500);
                    } catch (InterruptedException e) {
                        //ignore
                    }
                }
            }
        }
    }

    /**
     * Passes the point with the flag true, unlike a drag, then clears the board's dragging state.
     */
    private void handleTap(int x, int y) {
        board.handleTouch(x, y, true);
        board.setDragging(false);
    }

    private void drawBoard(Canvas canvas) {
        if (!stopped)
            board.draw(canvas);
    }

    /**
     * delta is in seconds since the previous frame, as computed in run.
     */
    private void updateAnimations(float delta) {
        if (!stopped)
            board.setAnimationFraction(delta);
    }

    /**
     * Passes the current point with the flag false; the deltas are not forwarded.
     */
    private void handleDrag(int x, int y, int dx, int dy) {
        board.handleTouch(x, y, false);
    }

    /**
     * The release position is not passed on; the board only has dragging cleared and is told of
     * the release.
     */
    private void handleSwipe(int x, int y) {
        board.setDragging(false);
        board.notifyReleased();
    }

    private void initBoard(boolean lowQuality) {
        synchronized (holder) {
            fillPaint.setColor(Color.rgb(0, 0, 0));

            textPaint = new Paint();
            textPaint.setColor(Color.rgb(128, 128, 128));
            textPaint.setTextSize(12);
            textPaint.setTypeface(Typeface.DEFAULT);
            textPaint.setAntiAlias(true);
            textPaint.setTextAlign(Paint.Align.CENTER);

            // BoardView gets this thread as its FrameListener, which lets it request frames.
            board = new BoardView(holder, context, handler, this, lowQuality);

            if (listener != null)
                listener.attach(this);
        }
    }

    private void clearSignal() {
        synchronized (lock) {
            signaled = false;
        }
    }

    public void resetBoard() {
        board.rebuildPieces();
    }

    public void refreshTheme() {
        synchronized (holder) {
            if (board != null)
                board.refreshTheme();
        }
    }

    /**
     * The first call after a frame sets signaled under the lock and, if the loop is blocked in
     * awaitSignal, clears waiting and wakes it; further calls before the loop clears the signal
     * return at the unlocked check.
     */
    public void requestFrame() {
        if (!signaled) {
            synchronized (lock) {
                if (!signaled) {
                    signaled = true;
                    if (waiting) {
                        waiting = false;
                        this.lock.notifyAll();
                    }
                }
            }
        }
    }

    /**
     * Frees the board and drops the listener, context and handler under the holder monitor, then
     * sets stopped and notifies this object's monitor so a paused run loop wakes and exits. Since
     * stopped is never cleared, the thread cannot resume, and a second call skips the notify.
     */
    public void release() {
        synchronized (holder) {
            board.release();
            listener = null;
            context = null;
            handler = null;
        }

        if (!stopped) {
            stopped = true;
            synchronized (this) {
                this.notify();
            }
        }
    }

    /**
     * Returns an empty Bundle once run has cleared the board on exit; otherwise the board's own
     * state sits under the key board.
     */
    public Bundle saveState() {
        synchronized (holder) {
            Bundle bundle = new Bundle();
            if (board != null) {
                bundle.putBundle("board", board.saveState());
            }

            return bundle;
        }
    }

    /**
     * Classifies each gesture as tap, drag or swipe under the holder monitor; returns true for
     * down and up, false for moves and ignored actions.
     */
    public boolean onTouchEvent(MotionEvent event) {
        synchronized (holder) {
            int action = event.getAction();

            // User just touched the screen (action = DN).
            if (action == MotionEvent.ACTION_DOWN) {
                downX = event.getX();
                downY = event.getY();
                lastX = downX;
                lastY = downY;

                lastTouchTime = SystemClock.elapsedRealtime();
                moved = false;
                return true;
            }

            // User moved finger (action = MV).
            if (action == MotionEvent.ACTION_MOVE) {
                float curX = event.getX();
                float curY = event.getY();
                // Deltas are previous minus current, so a finger moving right or down gives
                // negative values.
                float dx = lastX - curX;
                float dy = lastY - curY;
                long touchTime = SystemClock.elapsedRealtime();

                lastX = curX;
                lastY = curY;

                // A move counts as a drag if either axis jumped more than 8 px since the last
                // event, or if there is any movement more than 500 ms after the down. Example: a 3
                // px step 200 ms after touching is ignored, while the same step at 600 ms starts a
                // drag.
                if (Math.abs(dx) > 8.0F
                        || Math.abs(dy) > 8.0F
                        || ((Math.abs(dx) > 0 || Math.abs(dy) > 0)
                        && touchTime - lastTouchTime > 500L)) {
                    moved = true;
                    handleDrag((int) curX, (int) curY, (int) dx, (int) dy);
                }

                return false;
            }

            // User lifted finger up from touch screen (action = UP).
            if (action == MotionEvent.ACTION_UP) {
                // Use position of finger the moment it lifts from screen.
                float curX = event.getX();
                float curY = event.getY();
                // Unlike the move deltas, these are measured from the down point, not from the
                // last event.
                float dx = downX - curX;
                float dy = downY - curY;
                long touchTime = SystemClock.elapsedRealtime();

                // Save last position just in case the user touches screen again and causes
                // another touch event, which would otherwise be generated by an old position.
                lastX = curX;
                lastY = curY;

                // && binds tighter than ||, so with no drag seen this is a tap if the finger
                // stayed within 8 px on both axes or lifted within 500 ms. Example: lifting 20 px
                // away after 300 ms is still a tap, while any earlier drag turns the release into
                // a swipe.
                if (!moved && (Math.abs(dx) < 8.0F
                        && Math.abs(dy) < 8.0F
                        || touchTime - lastTouchTime < 500L)) {
                    handleTap((int) curX, (int) curY);
                } else {
                    handleSwipe((int) curX, (int) curY);
                }

                moved = false;
                return true;
            }

            // User interacted with touch screen but in a way we ignore.
            return false;
        }
    }

    public void setItems(Iterable<Arrow> items) {
        synchronized (holder) {
            if (board != null)
                board.setAnalysisCells(items);
        }
    }

    public void setGridVisible(boolean visible) {
        synchronized (holder) {
            if (board != null)
                board.setFlipped(visible);
        }
    }

    public void setHighlightEnabled(boolean enabled) {
        synchronized (holder) {
            if (board != null)
                board.setInteractive(enabled);
        }
    }

    public void setState(Board game, boolean animate, boolean resetSelection) {
        synchronized (holder) {
            board.setGame(game, animate, resetSelection);
        }
    }

    public void setPieceData(Move action, MatchMode matchMode, BorderStyle resign) {
        synchronized (holder) {
            if (board != null)
                board.setHintArrow(action, matchMode, resign);
        }
    }

    public void setPieceSet(Move action, BorderStyle resign) {
        synchronized (holder) {
            if (board != null)
                board.setLastMoveArrow(action, resign);
        }
    }

    /**
     * The identity check skips registering the same listener on the board again.
     */
    public void setListener(BoardListener listener) {
        synchronized (holder) {
            if (this.listener != listener) {
                this.listener = listener;
                this.board.setListener(listener);
            }
        }
    }

    public void run() {
        while (!stopped) {
            // Sleep until we are asked to start animating.
            try {
                // Waits on this object's monitor, which setRunning(true) and release notify; the
                // loop condition sends it back to waiting after a wakeup that leaves the state
                // unchanged.
                synchronized (this) {
                    while (!running && !stopped) {
                        this.wait();
                    }
                }
            } catch (InterruptedException e) {
                // ignore
            }
            if (stopped)
                break;

            // Counters for the statistics block at the end of each frame; they restart each time
            // rendering resumes.
            long lastMillis = System.currentTimeMillis();
            long lastDrawMillis = System.currentTimeMillis();
            long lockTime = 0;
            long drawTime = 0;
            long postTime = 0;
            long frames = 0;

            // Start animating.
            while (running && !stopped) {
                // Get a canvas for drawing.
                long start = System.currentTimeMillis();
                Canvas frame = null;
                try {
                    // lockCanvas can return null, for example before the surface exists; the frame
                    // is then skipped, but the loop still waits and animates.
                    frame = holder.lockCanvas();
                } finally {
                    long end = System.currentTimeMillis();
                    lockTime += end - start;
                }

                try {
                    // Draw the current frame.
                    if (frame != null) {
                        // Drawing holds the holder monitor, so synchronized setters and touch
                        // handling wait until the frame is drawn.
                        synchronized (holder) {
                            start = System.currentTimeMillis();
                            drawBoard(frame);
                            long end = System.currentTimeMillis();
                            drawTime += end - start;
                        }
                    }
                } finally {
                    // Allow the canvas to be flipped.
                    if (frame != null) {
                        start = System.currentTimeMillis();
                        // Posting in finally keeps the canvas from staying locked if drawing
                        // throws.
                        holder.unlockCanvasAndPost(frame);
                        long end = System.currentTimeMillis();
                        postTime += end - start;
                    }
                }

                // Wait for signal from board thread that it wants another frame.
                awaitSignal();

                // Time is sampled after the wait, so the animation step includes the time spent
                // blocked.
                long currentMillis = System.currentTimeMillis();
                // Clearing before updateAnimations means a requestFrame made by an animating piece
                // during the update survives, and syncWaitState then keeps the next frame from
                // waiting.
                clearSignal();

                // Calculate new component positions.
                updateAnimations((currentMillis - lastMillis) / 1e3F);

                // Update wait state, if necessary.
                syncWaitState();

                lastMillis = currentMillis;
                frames++;

                long deltaSinceLastDraw = currentMillis - lastDrawMillis;
                // About every 10 seconds the frame rate is computed and the counters reset; 610
                // frames over 10010 ms gives 60 fps by integer division.
                if (deltaSinceLastDraw > 10000) {
                    long fps = frames * 1000 / deltaSinceLastDraw;
                    Object[] log = new Object[]{fps, drawTime, lockTime, postTime};
                    String.format(
                            "FPS: %d Draw time: %d Lock time: %d Post time: %d", log);
                    frames = 0;
                    drawTime = 0;
                    lockTime = 0;
                    postTime = 0;
                    lastDrawMillis = currentMillis;
                }
            }
        }

        // Cleared only after both loops end, so the setters that check for null do nothing
        // afterwards.
        board = null;
    }

    public void setPieceList(Iterable<Arrow> cells) {
        synchronized (holder) {
            if (board != null)
                board.setOpeningBookCells(cells);
        }
    }

    /**
     * Only a change to true notifies; a change to false is seen by the inner loop's condition
     * after the current frame, and the thread then parks in the outer loop.
     */
    public void setRunning(boolean b) {
        synchronized (holder) {
            if (running != b) {
                running = b;
                if (running) {
                    // Start animating.
                    synchronized (this) {
                        this.notify();
                    }
                }
            }
        }
    }

    public void setSelected(int loc) {
        synchronized (holder) {
            if (board != null)
                board.setSelectedSquare(loc);
        }
    }

    /**
     * Recomputes layout only when the size changes. The layout is portrait with zero offsets and
     * uses only the width: margin works out to 0, and cellSize is the width less both margins
     * split into eight by integer division, so 1080 gives 135 and 1085 also gives 135.
     */
    public void setSurfaceSize2(int width, int height) {
        synchronized (holder) {
            if (surfaceWidth != width || surfaceHeight != height) {
                surfaceWidth = width;
                surfaceHeight = height;

                String.format("setSurfaceSize(%d, %d)", width, height);

                orientation = Orientation.PORTRAIT;

                offsetX = 0;
                offsetY = 0;
                margin = (int) Math.round(width * 0.0);
                cellSize = Math.round((width - (margin * 2)) / 8);

                board.setLayout(orientation, offsetX, offsetY, margin, cellSize, cellSize);
            }
        }
    }

    public void setHighlights(Iterable<Marker> highlights) {
        synchronized (holder) {
            if (board != null)
                board.setTargets(highlights);
        }
    }

    public void setMarkers(Iterable<Arrow> highlights) {
        synchronized (holder) {
            if (board != null)
                board.setThinkingCells(highlights);
        }
    }

    /**
     * Clears the analysis, opening book and thinking arrows.
     */
    public void clearAnimation() {
        setItems(null);
        setPieceList(null);
        setMarkers(null);
    }

    public void setIndices(Integer[] validSrcSquares) {
        synchronized (holder) {
            if (board != null)
                board.setThreatenedSquares(validSrcSquares);
        }
    }

    public void placePiece(Move action, BorderStyle resign) {
        synchronized (holder) {
            if (board != null)
                board.setNextMoveArrow(action, resign);
        }
    }
}
