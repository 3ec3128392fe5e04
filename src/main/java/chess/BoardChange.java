/*
 * Records one reversible board edit as a change type, a square and a target, and two pieces. The
 * static factories build CHANGE_PIECE, MOVE_PIECE and REMOVE_PIECE records. inverse builds the
 * record that undoes one by swapping square with target. It also swaps the two pieces, except for
 * MOVE_PIECE, which keeps them in place. The copy constructor copies all five fields.
 */
package chess;

public class BoardChange
{
    private ChangeType type;
    private int square;
    private int target;
    private Piece piece;
    private Piece otherPiece;

    public BoardChange(final ChangeType type, final int square, final int target, final Piece piece, final Piece moved)
    {
        this.type = type;
        this.square = square;
        this.target = target;
        this.piece = piece;
        this.otherPiece = moved;
    }

    public static BoardChange changePiece(final int square, final int target, final Piece piece, final Piece moved)
    {
        return new BoardChange(ChangeType.CHANGE_PIECE, square, target, piece, moved);
    }

    public static BoardChange movePiece(final int square, final int target, final Piece piece)
    {
        // A move stores Piece.NONE as piece and the moving piece as otherPiece, so an inverse move
        // keeps that layout.
        return new BoardChange(ChangeType.MOVE_PIECE, square, target, Piece.NONE, piece);
    }

    public static BoardChange removePiece(final int s, final Piece piece)
    {
        return new BoardChange(ChangeType.REMOVE_PIECE, s, -1, piece, Piece.NONE);
    }

    public ChangeType getType()
    {
        return this.type;
    }

    public int getSquare()
    {
        return this.square;
    }

    public Piece getPiece()
    {
        return this.piece;
    }

    /**
     * Each case swaps square and target, so applying a record and then its inverse returns both
     * squares to their first state.
     */
    public BoardChange inverse()
    {
        switch (this.type)
        {
            case ADD_PIECE:
                return new BoardChange(ChangeType.REMOVE_PIECE, this.target, this.square, this.otherPiece, this.piece);
            // Example: removePiece(12, p).inverse() gives ADD_PIECE with square -1, target 12,
            // piece NONE and otherPiece p.
            case REMOVE_PIECE:
                return new BoardChange(ChangeType.ADD_PIECE, this.target, this.square, this.otherPiece, this.piece);
            case MOVE_PIECE:
                return new BoardChange(ChangeType.MOVE_PIECE, this.target, this.square, this.piece, this.otherPiece);
            case CHANGE_PIECE:
                return new BoardChange(ChangeType.CHANGE_PIECE, this.target, this.square, this.otherPiece, this.piece);
            default:
                throw new UnsupportedOperationException("Unsupported change type.");
        }
    }

    public int getTarget()
    {
        return this.target;
    }

    public Piece getOtherPiece()
    {
        return this.otherPiece;
    }

    public BoardChange(final BoardChange other)
    {
        this.type = other.type;
        this.square = other.square;
        this.target = other.target;
        this.piece = other.piece;
        this.otherPiece = other.otherPiece;
    }
}
