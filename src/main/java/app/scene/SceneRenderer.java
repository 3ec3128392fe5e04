/*
 * Runs a BoardScene from the GL renderer callbacks and forwards input and game state to it. Each
 * scene call except the one in setReadyCallback happens under sceneLock, and release nulls the
 * scene so later calls do nothing. drawLock, together with the frameReady and waiting flags, paces
 * drawing. After a draw during which no frame was requested, the next onDrawFrame waits up to 500
 * ms, and requestFrame or onFrameDone ends that wait early.
 */
package app.scene;

import android.content.Context;
import android.opengl.GLSurfaceView;

import app.board.BoardListener;
import app.move.Move;
import app.board2.Marker;
import app.chess.FrameListener;
import app.engine.MatchMode;
import app.overlay.BorderStyle;
import chess.Board;
import geometry.Vector2;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class SceneRenderer implements GLSurfaceView.Renderer, FrameListener {
    private static final String TAG = SceneRenderer.class.getSimpleName();
    /**
     * Guards frameReady and waiting, and is the monitor onDrawFrame waits on.
     */
    private Object drawLock = new Object();
    /**
     * Set when a frame is requested and cleared at the start of each draw.
     */
    private boolean frameReady = false;
    private BoardListener readyCallback;
    /**
     * Guards the scene reference; it is held around each call into the scene except in
     * setReadyCallback.
     */
    private Object sceneLock = new Object();
    private BoardScene scene;
    /**
     * True when the next draw should block until a frame is requested.
     */
    private boolean waiting = false;
    private long lastFrameTime;
    private long fpsWindowStart;
    private long frameCount;
    private long drawTimeTotal;

    public SceneRenderer(Context context) {
        this.scene = new BoardScene(context, this);
    }

    private void clearFrameReady() {
        synchronized (this.drawLock) {
            this.frameReady = false;
        }
    }

    private void swapWaitFlags() {
        // If no frame was requested during the draw, waiting ends up true, whether it already was
        // or becomes so here. A request during the draw leaves frameReady true and waiting false.
        if (this.waiting == this.frameReady) {
            synchronized (this.drawLock) {
                if (this.waiting == this.frameReady) {
                    this.waiting = !this.frameReady;
                }
            }
        }
    }

    private void waitForFrame() {
        if (this.waiting) {
            synchronized (this.drawLock) {
                if (this.waiting) {
                    try {
                        // Waits at most 500 ms, so without requests a draw still happens roughly
                        // every half second; an interrupt just ends the wait.
                        this.drawLock.wait(500);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
    }

    /**
     * Marks a frame as ready and, if onDrawFrame is blocked or about to block, clears waiting and
     * wakes it.
     */
    public void onFrameDone() {
        if (!this.frameReady) {
            synchronized (this.drawLock) {
                if (!this.frameReady) {
                    this.frameReady = true;
                    if (this.waiting) {
                        this.waiting = false;
                        this.drawLock.notifyAll();
                    }
                }
            }
        }
    }

    /**
     * The scene's frame requests, as a FrameListener.
     */
    @Override
    public void requestFrame() {
        // Delegates to onFrameDone, so a scene request wakes a waiting draw.
        onFrameDone();
    }

    public void onTouch(Vector2 location) {
        synchronized (this.sceneLock) {
            if (this.scene != null) {
                this.scene.handleTap(location);
            }
        }
    }

    public void release() {
        synchronized (this.sceneLock) {
            if (this.scene != null) {
                // The scene gets a last tick before the reference is dropped; afterwards each
                // forwarding method and onDrawFrame do nothing.
                this.scene.tick();
            }
            this.scene = null;
        }
    }

    public void onDrag(Vector2 start, Vector2 delta, boolean multiTouch) {
        synchronized (this.sceneLock) {
            if (this.scene != null) {
                this.scene.handleDrag(start, delta, multiTouch);
            }
        }
    }

    public void onDragEnd(Vector2 position) {
        synchronized (this.sceneLock) {
            if (this.scene != null) {
                this.scene.handleDragEnd(position);
            }
        }
    }

    public void setInputEnabled(boolean value) {
        synchronized (this.sceneLock) {
            if (this.scene != null) {
                this.scene.setInputEnabled(value);
            }
        }
    }

    public void setAutoRotate(boolean autoRotate) {
        synchronized (this.sceneLock) {
            if (this.scene != null) {
                this.scene.setAutoRotate(autoRotate);
            }
        }
    }

    public void setPlayerState(Board player, boolean ourTurn, boolean allowInput) {
        synchronized (this.sceneLock) {
            if (this.scene != null) {
                this.scene.setPlayerState(player, ourTurn, allowInput);
            }
        }
    }

    public void setPieceModel(Move model, MatchMode matchMode, BorderStyle board) {
        synchronized (this.sceneLock) {
            if (this.scene != null) {
                this.scene.setPieceModel(model, matchMode, board);
            }
        }
    }

    public void setPieceTexture(Move model, BorderStyle board) {
        synchronized (this.sceneLock) {
            if (this.scene != null) {
                this.scene.setPieceTexture(model, board);
            }
        }
    }

    public void setReadyCallback(BoardListener listener) {
        // Acts only on a new listener. The listener is kept for onSurfaceCreated and passed to the
        // scene at once if one exists.
        if (this.readyCallback != listener) {
            this.readyCallback = listener;
            if (this.scene != null) {
                this.scene.setReadyCallback(listener);
            }
        }
    }

    public void setPieceColor(Move model, BorderStyle turn) {
        synchronized (this.sceneLock) {
            if (this.scene != null) {
                this.scene.setPieceColor(model, turn);
            }
        }
    }

    public void setMoveSpeed(int index) {
        synchronized (this.sceneLock) {
            if (this.scene != null) {
                this.scene.setMoveSpeed(index);
            }
        }
    }

    public void setPieces(Iterable<Marker> pieces) {
        synchronized (this.sceneLock) {
            if (this.scene != null) {
                this.scene.setPieces(pieces);
            }
        }
    }

    public void onDrawFrame(GL10 gl) {
        if (this.scene != null) {
            // The wait comes before frameReady is cleared, so a request made during the wait is
            // served by this draw.
            waitForFrame();
            clearFrameReady();
            // frameTime is the milliseconds since the previous draw, and lastFrameTime moves to
            // now; 16 ms becomes a 0.016 s advance.
            long frameTime = System.currentTimeMillis() - this.lastFrameTime;
            this.lastFrameTime += frameTime;
            synchronized (this.sceneLock) {
                long drawStart = System.currentTimeMillis();
                // Checked again under the lock because release may null the scene after the
                // unlocked check above.
                if (this.scene != null) {
                    this.scene.advance(((float) frameTime) / 1000.0f);
                }
                // Time spent in advance accumulates here until the counters reset.
                this.drawTimeTotal += System.currentTimeMillis() - drawStart;
            }
            swapWaitFlags();
            this.frameCount++;
            // Once a window passes 1000 ms, the frame count, draw time and window start reset.
            if (this.lastFrameTime - this.fpsWindowStart > 1000) {
                String.format("FPS: %d Draw time: %d", Long.valueOf((this.frameCount * 1000) / (this.lastFrameTime - this.fpsWindowStart)), Long.valueOf(this.drawTimeTotal));
                this.frameCount = 0;
                this.fpsWindowStart = this.lastFrameTime;
                this.drawTimeTotal = 0;
            }
        }
    }

    public void onSurfaceChanged(GL10 gl, int width, int height) {
        synchronized (this.sceneLock) {
            if (this.scene != null) {
                this.scene.setupGl(width, height);
            }
        }
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig eglConfig) {
        synchronized (this.sceneLock) {
            if (this.scene != null) {
                // Timing restarts with the surface, so the first frameTime is measured from here
                // rather than from construction.
                this.lastFrameTime = System.currentTimeMillis();
                this.fpsWindowStart = System.currentTimeMillis();
                this.frameCount = 0;
                this.drawTimeTotal = 0;
                this.scene.refreshContext();
                // The ready callback is attached only after refreshContext, on each surface
                // creation.
                if (this.readyCallback != null) {
                    this.readyCallback.attach(this);
                }
            }
        }
    }

    public void setHighlights(Integer[] squares) {
        synchronized (this.sceneLock) {
            if (this.scene != null) {
                this.scene.setHighlights(squares);
            }
        }
    }

    public void setZoom(float zoom) {
        synchronized (this.sceneLock) {
            if (this.scene != null) {
                this.scene.setZoom(zoom);
            }
        }
    }
}
