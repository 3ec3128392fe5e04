package app.engine;

public enum TablebaseOutcome
{
    /**
     * Listed first, so its ordinal is 0; the others follow in declared order.
     */
    None,

    /** Draw position */
    Draw,

    /** White mates */
    WhiteMates,

    /** Black mates */
    BlackMates
}
