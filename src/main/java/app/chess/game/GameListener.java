/*
 * Callback for game events, carrying two event-specific arguments.
 */
package app.chess.game;

public interface GameListener {

    void onGameEvent(BaseGame game, GameEvent e, Object arg1, Object arg2);
}
