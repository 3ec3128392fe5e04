/*
 * Server and list-change events, a set separate from the ServerEvent2 values that BaseChessService
 * sends.
 */
package app.chess.server;

public enum ServerEvent {
    SERVER_ATTACHED,
    SERVER_DETACHED,
    SERVER_CONNECTED,
    SERVER_DISCONNECTED,
    CHALLENGES_UPDATED,
    SEEKS_UPDATED
}
