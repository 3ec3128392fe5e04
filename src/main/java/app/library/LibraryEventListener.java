/*
 * Receives library events; the manager passes the changed object as data1.
 */
package app.library;

public interface LibraryEventListener {
    void onLibraryEvent(LibraryEvent event, Object data1, Object data2);
}
