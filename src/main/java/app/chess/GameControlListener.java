/*
 * Callback that receives controller events with up to two event-specific payload objects.
 */
package app.chess;

public interface GameControlListener {
    void onGameEvent(AppSettings controller, GameEvent event, Object data1, Object data2);
}
