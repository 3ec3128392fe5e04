/*
 * Which players an engine acts for: none, the thinking player, the opponent, or both.
 */
package app.engine;

public enum PlayerTurn {
    NONE("NONE"),
    THINKING_PLAYER("THINKING_PLAYER"),
    OPPONENT_PLAYER("OPPONENT_PLAYER"),
    BOTH_PLAYERS("BOTH_PLAYERS");
    
    private final String label;

    PlayerTurn(String label) {
        this.label = label;
    }

    /**
     * Labels equal the constant names; an unknown or null label returns null.
     */
    public static PlayerTurn fromString(String label) {
        for (PlayerTurn turn : values()) {
            if(turn.label.equals(label))
                return turn;
        }
        return null;
    }
}
