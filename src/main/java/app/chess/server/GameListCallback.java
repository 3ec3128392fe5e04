/*
 * Adapts a server's asynchronous list request to one handler thread and ensures exactly one
 * closing hook runs per request. onStarted records the server and schedules timeoutTask; each
 * outcome method cancels that task and posts its hook, and every path passes the synchronized
 * finish flag, so the first to arrive wins. Because all hooks go through the same handler, onStart
 * runs before any outcome posted after it. An instance serves one request only, since finished is
 * never reset.
 */
package app.chess.server;

import android.os.Handler;

/**
 * Receives the outcome of a list request. The server calls onStarted, then one of onCompleted,
 * onFailed or onUnavailable, from any thread; each is passed on to its hook on the handler's
 * thread. When no outcome arrives within the timeout after onStarted, onTimeout runs instead and
 * a later outcome is dropped.
 */
public abstract class GameListCallback<T> {
    private final Handler handler;
    private final long timeout;
    private boolean finished = false;
    /**
     * Set by onStarted and read by the timeout task, which has no other way to learn the server.
     */
    private ChessServer server;

    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            if (finish()) {
                onTimeout(server);
            }
        }
    };

    public GameListCallback(Handler handler, long timeout) {
        this.handler = handler;
        this.timeout = timeout;
    }

    // True only for the first outcome, so each request ends once.
    private synchronized boolean finish() {
        if (finished) {
            return false;
        }
        finished = true;
        return true;
    }

    public final void onStarted(final ChessServer server) {
        this.server = server;
        handler.post(() -> onStart(server));
        // Posted after onStart on the same handler, so the start hook always runs before the
        // timeout hook; the delay is in milliseconds, as postDelayed takes.
        handler.postDelayed(timeoutTask, timeout);
    }

    public final void onCompleted(final ChessServer server, final T result) {
        // Cancelling here stops a pending timeout; if it already ran, finish returns false in the
        // posted task and the result is dropped.
        handler.removeCallbacks(timeoutTask);
        handler.post(() -> {
            if (finish()) {
                onResult(server, result);
            }
        });
    }

    public final void onFailed(final ChessServer server, final Exception error) {
        handler.removeCallbacks(timeoutTask);
        handler.post(() -> {
            if (finish()) {
                onError(server, error);
            }
        });
    }

    public final void onUnavailable(final ChessServer server) {
        handler.removeCallbacks(timeoutTask);
        handler.post(() -> {
            if (finish()) {
                onEmpty(server);
            }
        });
    }

    protected void onStart(ChessServer server) {
    }

    protected abstract void onResult(ChessServer server, T result);

    protected void onError(ChessServer server, Exception error) {
    }

    /**
     * The server is not connected and logged in, so there is nothing to list.
     */
    protected void onEmpty(ChessServer server) {
    }

    protected void onTimeout(ChessServer server) {
    }
}
