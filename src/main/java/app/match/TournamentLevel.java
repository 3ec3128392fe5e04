package app.match;

/**
 * Predefined tournament levels
 */
public enum TournamentLevel {
	/**
	 * Initialized as tournament in blitz mode
	 */
	BLITZ(0),
	/**
	 * An option that uses the depth mode by default
	 */
	SEARCH_DEPTH(1),
	/**
	 * An option that uses the time per move mode by default
	 */
	TIME_PER_MOVE(2),
	/**
	 * An option that limits the search by nodes
	 */
	NODES(3);

	/**
	 * Get the level for the specified index
	 * @param index Index of the level
	 * @return The level with the specified index
	 */
	public static TournamentLevel fromIndex(int index) {
		// Looks up by the stored index, not the ordinal. An unknown index throws RuntimeException.
		for (TournamentLevel mode : TournamentLevel.values()) {
			if (mode.getIndex() == index) {
				return mode;
			}
		}
		
		throw new RuntimeException("Invalid ChessTournamentLevel index");
	}

	private TournamentLevel(int index) {
		this.index = index;
	}
	
	/**
	 * Fixed per constant, so reordering the constants does not change it.
	 */
	private final int index;
	
	/**
	 * Get the index of the enumeration
	 * @return
	 */
	public int getIndex() {
		return this.index;
	}
}
