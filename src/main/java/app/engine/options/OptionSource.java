/*
 * Lists where an engine configuration came from. EngineConfig stores the constant's name in its
 * JSON.
 */
package app.engine.options;

public enum OptionSource {
    BUILT_IN,
    SD_CARD,
    SERVER,
    OPEN_EXCHANGE,
    EMBEDDED_RESOURCE;
}
