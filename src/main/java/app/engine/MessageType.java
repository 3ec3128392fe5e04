/*
 * Kinds of engine message: search info, a best move, or a cancelled search.
 */
package app.engine;

public enum MessageType {
    INFO,
    BEST_MOVE,
    CANCELLED
}
