package app.search;

/**
 * Interface to receive opening book events.
 */
public interface BookListener {

    /**
     * Called when opening book event is triggered
     *
     * @param code  An identifier of the event
     * @param book  The subject of the event
     * @param param Parameter
     */
    void onEvent(BookEvent code, Object book, Object param);
}
