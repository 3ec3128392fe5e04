/*
 * Callback receiving each engine message with its MessageType, the sending engine and a source.
 */
package app.engine;

public interface EngineListener {
    void onMessage(Engine uci, MessageType type, Object message, Object source);
}
