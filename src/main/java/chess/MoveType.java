/*
 * Lists move kinds, each tied to an int code, and converts codes and promotion letters back to
 * constants, falling back to NORMAL whenever input matches nothing.
 */
package chess;

public enum MoveType {
    NORMAL(0), KING_SIDE_CASTLE(1), QUEEN_SIDE_CASTLE(2),
    PROMOTE_KNIGHT(3), PROMOTE_BISHOP(4), PROMOTE_ROOK(5), PROMOTE_QUEEN(6),
    EN_PASSANT(7), PAWN_DOUBLE_PUSH(8);

    /**
     * Scans every constant for a matching code; an unknown code such as 9 returns NORMAL, the same
     * result as code 0.
     */
    public static MoveType fromValue(int value) {
        MoveType[] types = values();
        int count = types.length;

        for(int i = 0; i < count; ++i) {
            MoveType type = types[i];
            if (type.getValue() == value) {
                return type;
            }
        }

        return NORMAL;
    }

    /**
     * Matching is case-insensitive but whole-string, so "q" gives PROMOTE_QUEEN while "Q+", null
     * or any other text gives NORMAL.
     */
    public static MoveType fromPromotionLetter(String letter) {
        if (letter != null) {
            String up = letter.toUpperCase();
            if (up.equals("N")) {
                return PROMOTE_KNIGHT;
            }

            if (up.equals("B")) {
                return PROMOTE_BISHOP;
            }

            if (up.equals("R")) {
                return PROMOTE_ROOK;
            }

            if (up.equals("Q")) {
                return PROMOTE_QUEEN;
            }
        }

        return NORMAL;
    }

    private final int value;

    private MoveType(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * True only for codes 3 through 6, the four promotion kinds.
     */
    public boolean isPromotion() {
        return this.value == PROMOTE_KNIGHT.getValue() || this.value == PROMOTE_BISHOP.getValue() || this.value == PROMOTE_ROOK.getValue() || this.value == PROMOTE_QUEEN.getValue();
    }
}
