package app.search;

/**
 * Enumerates the different types of book sources.
 */
public enum BookSource {
    /**
     * This book is built into the application
     */
    BUILT_IN,

    /**
     * This book resides on the SD card
     */
    SD_CARD,

    /**
     * This book resides on the remote server
     */
    SERVER;
}
