/*
 * Check states of a position, each with a label equal to its constant name.
 */
package chess;

public enum CheckStatus
{
    NONE("NONE"),
    CHECK("CHECK"),
    CHECKMATE("CHECKMATE"),
    STALEMATE("STALEMATE");
    private final String label;

    CheckStatus(final String label)
    {
        this.label = label;
    }

    /**
     * Unmatched or null labels fall back to NONE, the same value as the no-check state.
     */
    public static CheckStatus fromLabel(final String label)
    {
        for (final CheckStatus status : values())
        {
            if (status.getLabel().equals(label))
            {
                return status;
            }
        }
        return NONE;
    }

    public String getLabel()
    {
        return this.label;
    }
}
