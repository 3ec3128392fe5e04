/*
 * Carries the data of one move in mutable fields with bare getters and setters; nothing is checked
 * or derived, so each field reads as Java's default (0 or null) until its setter runs.
 */
package chess;

public class MoveDetails {
    /**
     * Square indices are plain ints with no range check; the setters accept any value.
     */
    private int fromSquare;
    private int toSquare;
    private Piece piece;
    /**
     * Stays null until set, so callers cannot tell an unset capture from one explicitly set to
     * null.
     */
    private Piece capturedPiece;
    private MoveType moveType;
    private String notation;
    private String comment;

    public String getNotation() {
        return notation;
    }

    public Piece getCapturedPiece() {
        return capturedPiece;
    }

    public String getComment() {
        return comment;
    }

    public int getFromSquare() {
        return fromSquare;
    }

    public MoveType getMoveType() {
        return moveType;
    }

    public Piece getPiece() {
        return piece;
    }

    public int getToSquare() {
        return toSquare;
    }

    public void setNotation(String notation) {
        this.notation = notation;
    }

    public void setCapturedPiece(Piece capturedPiece) {
        this.capturedPiece = capturedPiece;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setFromSquare(int fromSquare) {
        this.fromSquare = fromSquare;
    }

    public void setMoveType(MoveType moveType) {
        this.moveType = moveType;
    }

    public void setPiece(Piece piece) {
        this.piece = piece;
    }

    public void setToSquare(int toSquare) {
        this.toSquare = toSquare;
    }
}
