package chess;

/**
 * Time control settings for a chess game.
 */
public enum TimeControl {
    UNTIMED("UNTIMED"), STANDARD("STANDARD"), BLITZ("BLITZ"), LIGHTNING("LIGHTNING");

    private final String label;

    private TimeControl(String label) {
        this.label = label;
    }

    /**
     * @return the label for this time control
     */
    public String getLabel() {
        return label;
    }

    /**
     * @return the display name for this time control
     */
    public String getDisplayName() {
        // Stays null only for a constant the switch does not list, so every new value needs a case
        // here.
        String name = null;
        switch (this) {
        case UNTIMED:
            name = "Untimed";
            break;
        case STANDARD:
            name = "Standard";
            break;
        case BLITZ:
            name = "Blitz";
            break;
        case LIGHTNING:
            name = "Lightning";
            break;
        }
        return name;
    }

    /**
     * Find a time control by its label.
     *
     * @param label the label to find
     * @return the time control matching the label and defaulting to STANDARD
     */
    public static TimeControl fromLabel(String label) {
        // Matching is exact and case-sensitive. A null, unknown or lower-case label falls back to
        // STANDARD rather than failing.
        for (TimeControl tc : TimeControl.values()) {
            if (tc.getLabel().equals(label)) {
                return tc;
            }
        }

        return TimeControl.STANDARD;
    }
}
