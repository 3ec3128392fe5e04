/*
 * Lists player availability states, each with a code string equal to its constant name and a
 * separate display label from toString.
 */
package chess;

public enum PlayerStatus {
    NONE("NONE"), OFFLINE("OFFLINE"), INACTIVE("INACTIVE"),
    NOT_AVAILABLE("NOT_AVAILABLE"), AVAILABLE("AVAILABLE"),
    IN_GAME("IN_GAME"), EXAMINING("EXAMINING"),
    IN_TOURNAMENT("IN_TOURNAMENT");

    /**
     * Maps one status character to a state; OFFLINE is never produced here, and any unlisted
     * character, including a letter, yields NONE.
     */
    public static PlayerStatus fromCharCode(char charCode) {
        switch (charCode) {
            case ' ':
                return AVAILABLE;
            case '#':
                return EXAMINING;
            case '&':
                return IN_TOURNAMENT;
            case '.':
                return INACTIVE;
            case ':':
                return NOT_AVAILABLE;
            case '^':
                return IN_GAME;
            default:
                return NONE;
        }
    }

    private final String code;

    private PlayerStatus(String code) {
        this.code = code;
    }

    public String getCode() {
        return this.code;
    }

    /**
     * Gives display text, not the code: AVAILABLE prints "Available" while getCode returns
     * "AVAILABLE", and NONE falls to the default dash.
     */
    public String toString() {
        switch (this) {
            case OFFLINE:
                return "Offline";
            case INACTIVE:
                return "Inactive";
            case NOT_AVAILABLE:
                return "Not Available";
            case AVAILABLE:
                return "Available";
            case IN_GAME:
                return "In game";
            case EXAMINING:
                return "Examining";
            case IN_TOURNAMENT:
                return "In Tournament";
            default:
                return "-";
        }
    }
}
