/*
 * Receives each message an EnginePlayer handles, together with the search mode that produced it.
 */
package app.chess.game;

import app.engine.MessageType;
import app.engine.SearchMode;

public interface EnginePlayerListener {

    void onPlayerEvent(EnginePlayer player, MessageType messageType, SearchMode state, Object arg1, Object arg2);
}
