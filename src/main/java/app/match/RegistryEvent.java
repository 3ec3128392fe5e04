package app.match;

/**
 * A registry event type that represent the occurred opperation
 */
public enum RegistryEvent {
	/**
	 * Occurs when a new tournament was stored into registry
	 */
	TOURNAMENT_REGISTERED,
	/**
	 * Occurs when a exising tournament was removed from lisking
	 */
	TOURNAMENT_UNREGISTERED,
	/**
	 * Occurs when the current selected tournament was changed
	 */
	CURRENT_TOURNAMENT_CHANGED;
}
