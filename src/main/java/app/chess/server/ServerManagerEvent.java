/*
 * Whether a server has just joined or left the manager's set.
 */
package app.chess.server;

public enum ServerManagerEvent {
    SERVER_ATTACHED,
    SERVER_DETACHED
}
