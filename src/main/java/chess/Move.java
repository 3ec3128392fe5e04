package chess;

import java.io.Serializable;
import java.util.logging.Logger;

/**
 * A single half-move in a game: source/destination squares, moving piece,
 * captured piece, move type, and optional algebraic notation and description.
 * {@link #pack()} encodes the board-relevant fields into a single int.
 *
 * @see MoveDetails
 */
public class Move implements Serializable {
    private static final Logger LOG = Logger.getLogger(Move.class.getSimpleName());

    /**
     * The field named description holds the source square and from holds the destination. getFrom,
     * getTo, pack, toUci and toMoveData all read them that way.
     */
    private int description;
    private int from;
    private Piece piece;
    private Piece captured;
    private MoveType moveType;
    private String san;
    private String descriptionText;

    /**
     * @param description source square index
     * @param from        destination square index
     * @param piece       moving piece
     * @param captured    captured piece
     * @param moveType    kind of move
     */
    public Move(int description, int from, Piece piece, Piece captured, MoveType moveType) {
        this.description = description;
        this.from = from;
        this.piece = piece;
        this.captured = captured;
        this.moveType = moveType;
    }

    /** Algebraic notation (SAN). */
    public String getSan() {
        return san;
    }

    /** Captured piece, or {@link Piece#NONE} if none. */
    public Piece getCaptured() {
        return captured;
    }

    /** Human-readable description of the move. */
    public String getDescription() {
        return descriptionText;
    }

    /** Source square index. */
    public int getFrom() {
        return description;
    }

    /** Move kind (normal, double push, castle, promotion, en passant). */
    public MoveType getMoveType() {
        return moveType;
    }

    /** Moving piece. */
    public Piece getPiece() {
        return piece;
    }

    @Override
    public boolean equals(Object obj) {
        boolean equal = true;

        if (this == obj) {
            equal = true;
        } else if (obj == null) {
            equal = false;
        } else if (getClass() != obj.getClass()) {
            equal = false;
        } else {
            Move other = (Move) obj;
            // SAN and description text are left out of equality, so annotating a move never
            // changes whether it equals another.
            if (captured != other.captured) {
                equal = false;
            } else if (description != other.description) {
                equal = false;
            } else if (moveType != other.moveType) {
                equal = false;
            } else if (piece != other.piece) {
                equal = false;
            } else if (from != other.from) {
                equal = false;
            } else {
                equal = true;
            }
        }

        return equal;
    }

    public MoveDetails toMoveData() {
        MoveDetails moveData;

        moveData = new MoveDetails();
        moveData.setFromSquare(description);
        moveData.setToSquare(from);
        moveData.setPiece(piece);
        moveData.setMoveType(moveType);
        moveData.setCapturedPiece(captured);
        moveData.setNotation(san);
        moveData.setComment(descriptionText);

        return moveData;
    }

    /** Destination square index. */
    public int getTo() {
        return from;
    }

    /**
     * Compares squares only; the move types matter only when one of them is a
     * promotion.
     */
    public boolean isSameMove(Move other) {
        boolean equal;

        if (this == other) {
            equal = true;
        } else if (other == null) {
            equal = false;
        } else if (description != other.description) {
            equal = false;
        } else if (moveType != other.moveType && (moveType.isPromotion() || other.moveType.isPromotion())) {
            equal = false;
        } else if (from != other.from) {
            equal = false;
        } else {
            equal = true;
        }

        return equal;
    }

    /** Update fields from the supplied {@link MoveDetails}. */
    public void copyFrom(MoveDetails moveData) {
        this.description = moveData.getFromSquare();
        this.from = moveData.getToSquare();
        this.piece = moveData.getPiece();
        this.captured = moveData.getCapturedPiece();
        this.moveType = moveData.getMoveType();
        this.san = moveData.getNotation();
        this.descriptionText = moveData.getComment();
    }

    /** Set algebraic notation. */
    public void setSan(String san) {
        this.san = san;
    }

    /** Set the human-readable description. */
    public void setDescription(String description) {
        this.descriptionText = description;
    }

    /**
     * Pack the squares, pieces and move type into a single int. Notation and
     * description are not included.
     */
    public int pack() {
        int result = 0;

        // Bit layout: bits 0-5 source, 6-11 destination, 12-15 piece value, 16-19 captured value,
        // 20-23 move type. Only the low bits of each value are kept. Source 12 and destination 28
        // give 12 | 28 << 6 = 1804 before the upper fields.
        result |= this.description & 63;
        result |= (this.from & 63) << 6;
        // A null piece, captured piece or move type throws NullPointerException here. Piece.NONE
        // stands for no capture.
        result |= (this.piece.getValue() & 15) << 12;
        result |= (this.captured.getValue() & 15) << 16;
        result |= (this.moveType.getValue() & 15) << 20;

        return result;
    }

    /**
     * UCI-style long algebraic (e.g. {@code e2e4}, {@code e7e8q}).
     */
    public String toUci() {
        String uci;

        uci = ChessNotation.squareName(this.description);
        uci += ChessNotation.squareName(this.from);

        // Only promotions get a lowercase suffix. Castling and en passant print as plain square
        // pairs.
        switch (moveType) {
        case PROMOTE_KNIGHT:
            uci += "n";
            break;
        case PROMOTE_BISHOP:
            uci += "b";
            break;
        case PROMOTE_ROOK:
            uci += "r";
            break;
        case PROMOTE_QUEEN:
            uci += "q";
            break;
        default:
            break;
        }
        return uci;
    }

    @Override
    public String toString() {
        return toUci();
    }

    public Move(MoveDetails moveData) {
        copyFrom(moveData);
    }

    public Move(Move other) {
        this.description = other.description;
        this.from = other.from;
        this.piece = other.piece;
        this.captured = other.captured;
        this.moveType = other.moveType;
        this.san = other.san;
        this.descriptionText = other.descriptionText;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashes exactly the fields equals compares, so a set holding a move stays consistent
        // after setSan or setDescription.
        result = prime * result + ((captured == null) ? 0 : captured.hashCode());
        result = prime * result + description;
        result = prime * result + ((moveType == null) ? 0 : moveType.hashCode());
        result = prime * result + ((piece == null) ? 0 : piece.hashCode());
        result = prime * result + from;
        return result;
    }
}
