/*
 * Lists player kinds, each with a name string equal to its constant name, and converts single
 * characters or names back to constants, with NORMAL as the fallback for anything unmatched.
 */
package chess;

public enum PlayerType {
    HUMAN("HUMAN"), REMOTE("REMOTE"),
    NORMAL("NORMAL"), ADMIN("ADMIN"),
    BLINDFOLD("BLINDFOLD"), COMPUTER("COMPUTER"),
    TEAM("TEAM"), UNREGISTERED("UNREGISTERED");

    /**
     * HUMAN and REMOTE are never returned here; only uppercase B, C, T, U and the asterisk are
     * recognized, so 'c' yields NORMAL.
     */
    public static PlayerType fromCharCode(char charCode) {
        switch (charCode) {
            case 'B':
                return BLINDFOLD;
            case 'C':
                return COMPUTER;
            case 'T':
                return TEAM;
            case 'U':
                return UNREGISTERED;
            case '*':
                return ADMIN;
            default:
                return NORMAL;
        }
    }

    /**
     * The match is exact and case-sensitive against getName, so "COMPUTER" finds COMPUTER but
     * "Computer" or null yields NORMAL.
     */
    public static PlayerType fromName(String name) {
        PlayerType[] types = values();
        int count = types.length;

        for (int i = 0; i < count; ++i) {
            PlayerType playerType = types[i];
            if (playerType.getName().equals(name)) {
                return playerType;
            }
        }

        return NORMAL;
    }

    private final String name;

    private PlayerType(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Display labels differ from getName, so feeding toString output such as "Team" back to
     * fromName returns NORMAL.
     */
    public String toString() {
        switch (this) {
            case HUMAN:
                return "Human";
            case REMOTE:
                return "Remote";
            case ADMIN:
                return "Admin";
            case BLINDFOLD:
                return "Blindfold";
            case COMPUTER:
                return "Computer";
            case TEAM:
                return "Team";
            case UNREGISTERED:
                return "Unregistered";
            default:
                return "Normal";
        }
    }
}
