package app.chess;

/**
 * Events the game controller sends to its GameControlListeners; what data1 carries depends on the
 * event.
 */
public enum GameEvent {

    ACTIVE_GAME_ACTIONS_CHANGED,
    ACTIVE_GAME_CHANGED,
    ACTIVE_GAME_CONFIRM_PROMOTION,
    ACTIVE_GAME_STATE_CHANGED,
    ACTIVE_GAME_TAKEBACK_REQUESTED,
    ERROR,
    GAMES_CHANGED,
    GAME_CREATED,
    HIDE_PROGRESS,
    SHOW_PROGRESS,
    SHOW_PURCHASE_DIALOG,
    VIEW_STYLE_CHANGED
}
