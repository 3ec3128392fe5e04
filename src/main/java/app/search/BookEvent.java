package app.search;

/**
 * Enumerates the different types of book events.
 */
public enum BookEvent {
    /**
     * An opening book is registered
     */
    BOOK_REGISTERED,
    /**
     * An opening book is unregistered
     */
    BOOK_UNREGISTERED,
    /**
     * The current opening book changed
     */
    CURRENT_BOOK_CHANGED;
}
