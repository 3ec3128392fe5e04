package com.calvelix.chess.service;

import android.os.Handler;

/**
 * Stand-in for the catalog server client's answer callback: the answer (or the failure) is handed
 * over on the caller's handler, once; with no answer within the timeout it fails as timed out.
 */
public abstract class ServerCallback<T> {
    private final Handler handler;
    private boolean done;

    protected ServerCallback(Handler handler, long timeoutMillis) {
        this.handler = handler;
        handler.postDelayed(() -> fail("Timed out"), timeoutMillis);
    }

    protected abstract void onResult(T result);

    protected abstract void onFailure(String message);

    private synchronized boolean finish() {
        boolean first = !done;
        done = true;
        return first;
    }

    public void deliver(T result) {
        if (finish()) {
            handler.post(() -> onResult(result));
        }
    }

    public void fail(String message) {
        if (finish()) {
            handler.post(() -> onFailure(message));
        }
    }
}
