/*
 * Three match modes, each holding a string equal to its constant name, which fromValue maps back
 * to a mode.
 */
package app.engine;

public enum MatchMode
{
    MATCH("MATCH"),

    NOT_MATCH("NOT_MATCH"),

    SUGGEST("SUGGEST");

    private final String value;

    MatchMode(String value)
    {
        this.value = value;
    }

    public String getValue()
    {
        return value;
    }

    public static MatchMode fromValue(String value)
    {
        for (MatchMode mode : values())
        {
            if (mode.getValue()
                    .equals(value))
            {
                return mode;
            }
        }

        // Any unmatched string, null included, yields SUGGEST instead of throwing.
        return SUGGEST;
    }
}
