/*
 * Two states an engine can be in: IDLE or BUSY.
 */
package app.engine;

public enum EngineStatus {
    IDLE,
    BUSY
}
