package chess;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Generates Standard Algebraic Notation (SAN) strings ({@code Nf3},
 * {@code exd5}, {@code O-O}) for moves. A disambiguator (file letter, rank
 * digit, or full square) is added when another move of the same piece reaches
 * the same destination.
 *
 * <p>
 * {@link #annotate} stores the SAN string on the {@link Move} via
 * {@link Move#setSan}; {@link #annotateAll} does so for a whole set.
 *
 * @see ChessNotation
 */
public class SanWriter {
    /**
     * Compute the SAN string for {@code move} and store it on the move.
     *
     * @param moves the moves used to find other pieces reaching the same square
     * @param move  the move to annotate
     * @return {@code move} with its SAN field populated
     */
    public static Move annotate(Set<Move> moves, Move move) {
        // Castling gets fixed text. Every other type is built from piece letter, disambiguator,
        // capture mark and destination. No check or mate suffix is ever added.
        switch (move.getMoveType()) {
        case NORMAL:
        case PAWN_DOUBLE_PUSH:
            move.setSan(buildSan(moves, move));
            break;
        case KING_SIDE_CASTLE:
            move.setSan("O-O");
            break;
        case QUEEN_SIDE_CASTLE:
            move.setSan("O-O-O");
            break;
        case EN_PASSANT:
            move.setSan(buildSan(moves, move));
            break;
        case PROMOTE_BISHOP:
        case PROMOTE_KNIGHT:
        case PROMOTE_QUEEN:
        case PROMOTE_ROOK:
            // The promotion suffix follows the destination, e.g. exd8=Q.
            move.setSan(buildSan(moves, move) + "=" + promotionLetter(move));
            break;
        }
        return move;
    }

    /**
     * Convenience: annotate every move in a generated set, in place.
     *
     * @param moves the set of moves to annotate (mutated)
     */
    public static void annotateAll(Set<Move> moves) {
        // Setting SAN leaves equals and hashCode unchanged, so updating moves while iterating the
        // set does not disturb it.
        for (Move move : moves) {
            annotate(moves, move);
        }
    }

    /**
     * Pawn captures always use the source file; every other move is
     * disambiguated against the other moves of the same piece to the same square.
     */
    private static String disambiguate(Set<Move> moves, Move move) {
        String from;

        // Pawn captures always carry the source file, as in exd5, whether or not another pawn
        // could capture there.
        if ((move.getPiece() == Piece.WHITE_PAWN || move.getPiece() == Piece.BLACK_PAWN)
                && move.getCaptured() != Piece.NONE) {
            from = ChessNotation.fileLetter(ChessNotation.fileIndex(move.getFrom()));
        } else {
            String field;

            List<Move> alternatives = new ArrayList<Move>();

            for (Move alt : moves) {
                // Compared by identity, so move must be the instance stored in moves. An equal
                // copy would count as its own alternative and force a full square.
                if (alt != move && alt.getFrom() != move.getFrom() && alt.getPiece() == move.getPiece() && alt.getTo() == move.getTo()) {
                    alternatives.add(alt);
                }
            }

            // Prefer the file, then the rank, then the full square. Rooks on a1 and h1 both
            // reaching d1 give Rad1. Rooks on a1 and a5 reaching a3 give R1a3.
            if (alternatives.size() > 0) {
                int fileIndex = ChessNotation.fileIndex(move.getFrom());
                boolean sameFile = false;

                for (Move altMove : alternatives) {
                    if (ChessNotation.fileIndex(altMove.getFrom()) == fileIndex) {
                        sameFile = true;
                        break;
                    }
                }

                if (!sameFile) {
                    field = ChessNotation.fileLetter(fileIndex);
                } else {
                    int rankIndex = ChessNotation.rankIndex(move.getFrom());
                    boolean sameRank = false;

                    for (Move altMove : alternatives) {
                        if (ChessNotation.rankIndex(altMove.getFrom()) == rankIndex) {
                            sameRank = true;
                            break;
                        }
                    }

                    if (!sameRank) {
                        field = ChessNotation.rankDigit(rankIndex);
                    } else {
                        field = ChessNotation.squareName(move.getFrom());
                    }
                }
            } else {
                field = "";
            }

            from = field;
        }

        return from;
    }

    private static String buildSan(Set<Move> moves, Move move) {
        String san;

        // The order is piece letter, disambiguator, x, destination. findMoveBySan reads a source
        // file or rank only when two appear in this order.
        san = pieceLetter(move);
        san = san + disambiguate(moves, move);
        san = san
                + (move.getCaptured() != Piece.NONE ? "x" : "");
        san = san + destinationSquare(move);

        return san;
    }

    private static String pieceLetter(Move move) {
        String letter;

        switch (move.getPiece()) {
        case WHITE_BISHOP:
        case BLACK_BISHOP:
            letter = "B";
            break;
        case WHITE_KING:
        case BLACK_KING:
            letter = "K";
            break;
        case WHITE_KNIGHT:
        case BLACK_KNIGHT:
            letter = "N";
            break;
        case WHITE_QUEEN:
        case BLACK_QUEEN:
            letter = "Q";
            break;
        case WHITE_ROOK:
        case BLACK_ROOK:
            letter = "R";
            break;
        // Pawns, and any piece not listed above, get no letter.
        default:
            letter = "";
        }

        return letter;
    }

    private static String promotionLetter(Move move) {
        String letter;

        switch (move.getMoveType()) {
        case PROMOTE_KNIGHT:
            letter = "N";
            break;
        case PROMOTE_BISHOP:
            letter = "B";
            break;
        case PROMOTE_ROOK:
            letter = "R";
            break;
        case PROMOTE_QUEEN:
            letter = "Q";
            break;
        default:
            letter = "";
            break;
        }

        return letter;
    }

    private static String destinationSquare(Move move) {
        return ChessNotation.squareName(move.getTo());
    }
}
