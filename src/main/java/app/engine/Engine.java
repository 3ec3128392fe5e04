/*
 * Contract for a chess engine the app drives. Callers configure it through setState and setOptions
 * and register EngineListener objects for its output. They start a search from a FEN plus the
 * moves played after it, under SearchLimits, and later stop it or destroy it.
 */
package app.engine;

import android.content.Context;

import java.util.List;

import app.engine.options.ButtonOption;
import app.engine.options.EngineConfig;
import chess.Move;

public interface Engine {
    EngineConfig getState();

    boolean isIdle();

    void destroy();

    boolean awaitTermination(long timeout) throws InterruptedException;
    boolean startSearch(String fen, List<Move> moves, SearchLimits limits, boolean isAnalysis, boolean isHint);
    void stop();

    boolean startLogging(Context context);
    void addListener(EngineListener listener);
    void setOptions(ButtonOption settings);
    void removeListener(EngineListener listener);
    void setState(EngineConfig options);

    boolean isRunning();
}
