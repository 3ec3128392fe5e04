/*
 * Names the kinds of change the library manager reports to listeners.
 */
package app.library;

public enum LibraryEvent {
    LIBRARY_REGISTERED,
    LIBRARY_UNREGISTERED,
    CURRENT_LIBRARY_CHANGED,
    CURRENT_GAME_CHANGED
}
