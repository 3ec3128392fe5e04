package app.match;

/**
 * This is the listener interface for receiving events raised by the tournament registry.
 */
public interface RegistryListener {
	/**
	 * Invoked when an events occurs on the registry.
	 * 
	 * @param event Type of event to notify
	 * @param data Stores the value of the event parameter
	 * @param user A custom data set by user
	 */
	void onEvent(RegistryEvent event, Object data, Object user);
}
