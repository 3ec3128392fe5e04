package app.match;

/**
 * The method in which tournament was handled.
 */
public enum TournamentMode {
	/**
	 * A round is a complete cycle where each engine matches all others. Generates (r * n * (n - 1)) / 2 
	 * matches total, where n is the number of engines and r the rounds. Also is possible to play various 
	 * rounds of the same matchup by setting up the number of rounds.
	 */
	ROUND_ROBIN(0),
	/**
	 * A variation where one engine is matched against all others. Generates 
	 * (r * (n - 1)) matches where n is the number of engines and r the rounds. Also is possible to 
	 * play various rounds of the same match up by setting up the number of rounds.
	 */
	GAUNTLET(1);

	/**
	 * Get the mode for the specified index
	 * @param index Index of the mode
	 * @return The mode with the specified index
	 */
	public static TournamentMode fromIndex(int index) {
		// Looks up by the stored index, not the ordinal, and an unknown index throws. With 4
		// engines and 2 rounds, ROUND_ROBIN makes 2*4*3/2 = 12 matches and GAUNTLET makes 2*3 = 6.
		for (TournamentMode mode : TournamentMode.values()) {
			if (mode.getIndex() == index) {
				return mode;
			}
		}
		
		throw new RuntimeException("Invalid ChessTournamentMode index");
	}

	private TournamentMode(int index) {
		this.index = index;
	}
	
	private final int index;
	
	/**
	 * Get the index of the enumeration
	 * @return
	 */
	public int getIndex() {
		return this.index;
	}
}
