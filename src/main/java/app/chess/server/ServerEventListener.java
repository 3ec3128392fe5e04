/*
 * Receives events from one chess server, with two event-specific arguments.
 */
package app.chess.server;

public interface ServerEventListener {
	void onServerEvent(ChessServer server, ServerEvent2 event, Object arg1, Object arg2);
}
