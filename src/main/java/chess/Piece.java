/*
 * Encodes board contents as int codes: 0 empty, 1 to 6 white pieces, 7 to 12 black, each colour in
 * pawn-to-king order. The colour tests check these code ranges, so renumbering a constant changes
 * its colour.
 */
package chess;

public enum Piece {
    NONE(0), WHITE_PAWN(1),
    WHITE_KNIGHT(2), WHITE_BISHOP(3),
    WHITE_ROOK(4), WHITE_QUEEN(5),
    WHITE_KING(6), BLACK_PAWN(7),
    BLACK_KNIGHT(8), BLACK_BISHOP(9),
    BLACK_ROOK(10), BLACK_QUEEN(11),
    BLACK_KING(12);

    /**
     * Uppercase letters give white pieces and lowercase give black; any other character, including
     * a space, returns NONE.
     */
    public static Piece fromSymbol(char symbol) {
        switch (symbol) {
            case 'B':
                return WHITE_BISHOP;
            case 'K':
                return WHITE_KING;
            case 'N':
                return WHITE_KNIGHT;
            case 'P':
                return WHITE_PAWN;
            case 'Q':
                return WHITE_QUEEN;
            case 'R':
                return WHITE_ROOK;
            case 'b':
                return BLACK_BISHOP;
            case 'k':
                return BLACK_KING;
            case 'n':
                return BLACK_KNIGHT;
            case 'p':
                return BLACK_PAWN;
            case 'q':
                return BLACK_QUEEN;
            case 'r':
                return BLACK_ROOK;
            default:
                return NONE;
        }
    }

    /**
     * Codes outside 0 to 12 return NONE, so a bad code reads the same as an empty square.
     */
    public static Piece fromValue(int value) {
        Piece[] pieces = values();
        int count = pieces.length;

        for (int i = 0; i < count; ++i) {
            Piece piece = pieces[i];
            if (piece.getValue() == value) {
                return piece;
            }
        }

        return NONE;
    }

    private final int value;

    private Piece(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    public boolean isBlack() {
        return this.value >= 7 && this.value <= 12;
    }

    public boolean isNone() {
        return this.value == 0;
    }

    /**
     * NONE is the opponent of nothing; with a null argument a coloured piece throws
     * NullPointerException, while NONE returns false without reading it.
     */
    public boolean isOpponentOf(Piece p) {
        return this.isBlack() && p.isWhite() || this.isWhite() && p.isBlack();
    }

    public boolean isWhite() {
        return this.value >= 1 && this.value <= 6;
    }
}
