package app.match;

/**
 * This is the listener interface for receiving events raised by a tournament.
 */
public interface MatchListener {
	/**
	 * Invoked when an event occurs on the tournament
	 * @param event Type of event to notify
	 * @param data Stores the value of the event parameter
	 * @param user A custom data set by user
	 */
	void onEvent(MatchEvent event, Object data, Object user);
}
