/*
 * Common base for chess engines that keeps a listener list, a started flag and a latch, and leaves
 * loading, starting up and searching to subclasses. startLogging marks the engine started, resets
 * the latch, then loads and initialises it; awaitTermination blocks on that latch until a subclass
 * signals it. The public search controls are synchronized and hand straight to the abstract hooks.
 * Engine events fan out through dispatchEvent to a copy of the listener list, so listeners can add
 * or remove themselves during a callback.
 */
package com.calvelix.chess.engine;

import android.content.Context;

import app.chess.BooleanLatch;

import app.engine.Engine;
import app.engine.EngineListener;
import app.engine.MessageType;
import app.engine.SearchLimits;

import app.engine.options.EngineConfig;

import java.util.ArrayList;
import java.util.List;

import chess.Move;

public abstract class ChessEngine implements Engine {

    protected final List<EngineListener> listeners = new ArrayList<>();
    /**
     * Set by startLogging and cleared by subclasses; isIdle reports its negation, and UciEngine
     * only parses option lines while it is true.
     */
    protected boolean started;
    protected boolean stopRequested = false;
    /**
     * Reset by startLogging and waited on by awaitTermination; UciEngine signals it when the
     * engine reports uciok.
     */
    protected BooleanLatch waiter = new BooleanLatch(true);
    protected EngineConfig settings;

    public ChessEngine(EngineConfig engineSettings) {
        this.settings = engineSettings;
    }

    protected abstract boolean loadEngine(Context context);
    protected abstract void initEngine(Context context);
    protected abstract void stopThinking();
    protected abstract boolean ponderHit();
    protected abstract boolean startThinking(String boardFen,
                                             List<Move> moveList,
                                             SearchLimits limits,
                                             boolean ponder,
                                             boolean isOptimizationEnabled);

    @Override
    public EngineConfig getState() {
        return this.settings;
    }

    @Override
    public void setState(EngineConfig engineConfig) {
        this.settings = engineConfig;
    }

    @Override
    public boolean isIdle() {
        return !started;
    }

    @Override
    public void destroy() {
        release();
    }

    /**
     * Blocks for up to the given time on the latch that startLogging reset, returning what the
     * latch's await returns.
     */
    @Override
    public boolean awaitTermination(long time) throws InterruptedException {
        // Wait for stop
        return waiter.await(time);
    }

    @Override
    public synchronized boolean startSearch(String fen, List<Move> moves, SearchLimits limits, boolean ponder, boolean isOptimizationEnabled) {
        return startThinking(fen, moves, limits, ponder, isOptimizationEnabled);
    }

    /**
     * Returns whatever ponderHit returns, so calling it carries out the subclass's ponder-hit
     * step.
     */
    @Override
    public synchronized boolean isRunning() {
        return ponderHit();
    }

    @Override
    public synchronized void stop() {
        stopThinking();
    }

    @Override
    public void removeListener(EngineListener listener) {
        synchronized (this.listeners) {
            this.listeners.remove(listener);
        }
    }

    @Override
    public void addListener(EngineListener listener) {
        synchronized (this.listeners) {
            // Duplicates are ignored, so a listener added twice still gets each event once.
            if (!this.listeners.contains(listener)) {
                this.listeners.add(listener);
            }
        }
    }

    @Override
    public boolean startLogging(Context context) {
        // The flag is raised and the latch reset before loading, so any option lines the engine
        // emits while it loads or initialises are already parsed. If loadEngine fails, initEngine
        // is skipped, false is returned and started stays true.
        started = true;
        waiter.reset();
        if (loadEngine(context)) {
            initEngine(context);
            return true;
        }
        return false;
    }

    /**
     * Empty hook that destroy calls; subclasses may override it to free resources.
     */
    protected void release() {

    }

    /**
     * The second argument is the ponder move and may be null when the engine suggested none.
     */
    protected void onBestMove(String bestMove, String moveStr) {
        dispatchEvent(MessageType.BEST_MOVE, bestMove, moveStr);
    }

    protected void notifyListeners(MessageType messageType, Object object) {
        dispatchEvent(messageType, object, null);
    }

    protected void dispatchEvent(MessageType messageType, Object object, Object object2) {
        EngineListener[] listenerList;
        synchronized (this.listeners) {
            // The list is copied under the lock and the listeners are called outside it. A
            // listener that adds or removes itself therefore does not disturb the loop, and the
            // lock is not held during callbacks.
            listenerList = listeners.toArray(new EngineListener[0]);
        }

        for (EngineListener listener : listenerList) {
            listener.onMessage(this, messageType, object, object2);
        }
    }
}
