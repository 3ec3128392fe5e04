/*
 * Receives server attach and detach events with two event-specific arguments.
 */
package app.chess.server;

public interface ServerManagerListener {
    void onServerManagerEvent(ServerManager manager, ServerManagerEvent event, Object arg1, Object arg2);
}
