/*
 * The ways a game can end, each with a label equal to its constant name and an English phrase.
 */
package chess;

public enum GameEndReason
{
    NONE("NONE"),
    RESIGN("RESIGN"),
    CHECKMATE("CHECKMATE"),
    STALEMATE("STALEMATE"),
    FORFEIT_TIME("FORFEIT_TIME"),
    FORFEIT_DISCONNECTION("FORFEIT_DISCONNECTION"),
    FIFTY_MOVE_RULE("FIFTY_MOVE_RULE"),
    THREE_FOLD_REPETITION("THREE_FOLD_REPETITION"),
    ABORTED("ABORTED"),
    DRAW("DRAW");

    private final String label;

    GameEndReason(final String label)
    {
        this.label = label;
    }

    /**
     * Unknown or null labels yield NONE rather than an exception, so a caller cannot tell them
     * apart from a stored NONE.
     */
    public static GameEndReason fromLabel(final String label)
    {
        for (final GameEndReason reason : values())
        {
            if (reason.getLabel().equals(label))
            {
                return reason;
            }
        }
        return NONE;
    }

    /**
     * NONE falls to the default branch and returns an empty string. A new constant without a case
     * here returns an empty string as well.
     */
    public String getDescription()
    {
        switch (this)
        {
            case RESIGN:
                return "resigned";
            case CHECKMATE:
                return "checkmate";
            case STALEMATE:
                return "stalemate";
            case FORFEIT_TIME:
                return "forfeits on time";
            case FORFEIT_DISCONNECTION:
                return "forfeits due to disconnection";
            case FIFTY_MOVE_RULE:
                return "draw by 50 move rule";
            case THREE_FOLD_REPETITION:
                return "draw by 3-fold rep";
            case ABORTED:
                return "aborted";
            case DRAW:
                return "draw";
            default:
                return "";
        }
    }

    public String getLabel()
    {
        return this.label;
    }
}
