package app.match;

/**
 * A tournament with engine can apply multiple status that produces different effects
 */
public enum TournamentAction {
	/**
	 * Pause a playing tournament
	 */
	PAUSE,
	/**
	 * Start a ready or paused tournament
	 */
	PLAY,
	/**
	 * Cancel a ready, playing or paused tournament
	 */
	CANCEL,
	/**
	 * Close a completed or cancelled tournament and remove it from the registry
	 */
	CLOSE,
}
