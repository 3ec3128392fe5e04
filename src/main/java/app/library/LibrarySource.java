/*
 * Where a game library comes from; stored by name in JSON.
 */
package app.library;

public enum LibrarySource {
    BUILT_IN,
    SD_CARD,
    SERVER
}
