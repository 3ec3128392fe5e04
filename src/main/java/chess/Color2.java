package chess;

public enum Color2
{
    NONE, BLACK, WHITE;

    /**
     * Compares with the exact constant name, case included. An unknown or null name gives NONE.
     */
    public static Color2 fromName(final String name)
    {
        for (final Color2 mode : Color2.values())
        {
            if (mode.getName().equals(name))
            {
                return mode;
            }
        }
        return Color2.NONE;
    }

    /**
     * NONE has no opposite and maps to itself.
     */
    public Color2 opposite()
    {
        if (this == Color2.WHITE)
        {
            return Color2.BLACK;
        }
        if (this == Color2.BLACK)
        {
            return Color2.WHITE;
        }
        return Color2.NONE;
    }

    public String getName()
    {
        return this.name();
    }
}
