/*
 * The colour of a piece or side, with NONE standing for no side. fromName reverses getName, which
 * returns the constant's own name, and falls back to NONE for anything else. opposite swaps WHITE
 * and BLACK; Position uses it to find the side that has just moved.
 */
package chess;

public enum PieceColor
{
    NONE, BLACK, WHITE;

    /**
     * Compares with the exact constant name, case included. An unknown or null name gives NONE.
     */
    public static PieceColor fromName(final String name)
    {
        for (final PieceColor mode : PieceColor.values())
        {
            if (mode.getName().equals(name))
            {
                return mode;
            }
        }
        return PieceColor.NONE;
    }

    /**
     * NONE has no opposite and maps to itself.
     */
    public PieceColor opposite()
    {
        if (this == PieceColor.WHITE)
        {
            return PieceColor.BLACK;
        }
        if (this == PieceColor.BLACK)
        {
            return PieceColor.WHITE;
        }
        return PieceColor.NONE;
    }

    public String getName()
    {
        return this.name();
    }
}
