/*
 * Receives cache events with the raising registry and two event-specific arguments.
 */
package app.chess.server;

public interface CacheEventListener {
    void onCacheEvent(ServerRegistry registry, ServerEvent event, Object arg1, Object arg2);
}
