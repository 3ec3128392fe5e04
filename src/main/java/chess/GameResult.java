package chess;

/**
 * Outcome of a game. Each value carries a numeric score and two text
 * renderings: {@link #getSymbol()} and {@link #getNotation()}.
 */
public enum GameResult {
    /**
     * DRAW's symbol is the single character ½ while its notation is 1/2. WIN and LOSS use the same
     * text for both.
     */
    WIN(1f, "1", "1"), LOSS(0f, "0", "0"), DRAW(0.5f, Character.toString('\u00BD'), "1/2");

    private final float score;
    private final String symbol;
    private final String notation;

    private GameResult(float score, String symbol, String notation) {
        this.score = score;
        this.symbol = symbol;
        this.notation = notation;
    }

    /**
     * Parse a result from either its symbol or its notation.
     *
     * @return the matching result, or {@code null} if the input is null or unknown
     */
    public static GameResult fromString(String resultStr) {
        // Each value's symbol is tried before its notation, so both "½" and "1/2" parse to DRAW.
        // Null or unknown input returns null.
        if (resultStr != null) {
            for (GameResult result : values()) {
                if (result.getSymbol().equals(resultStr)) {
                    return result;
                }
                if (result.getNotation().equals(resultStr)) {
                    return result;
                }
            }
        }
        return null;
    }

    /** ASCII representation: {@code 1}, {@code 0}, or {@code 1/2}. */
    public String getNotation() {
        return notation;
    }

    /** Unicode representation: {@code 1}, {@code 0}, or {@code ½}. */
    public String getSymbol() {
        return symbol;
    }

    /** Numeric score: 1, 0, or 0.5. */
    public float getScore() {
        return score;
    }
}
