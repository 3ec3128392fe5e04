/*
 * Converts between square indexes and names, where an index is rank times eight plus file, so a1
 * is 0 and h8 is 63. It also turns move text into Move objects and lists of moves into numbered
 * text. SAN parsing collects the piece, capture, promotion and file or rank hints from the string,
 * asks MoveGenerator for candidate moves, removes every candidate the hints rule out and annotates
 * the one that remains through SanWriter. Coordinate parsing builds a bare Move holding only
 * squares and a promotion type, which findMove then matches against the position's own moves. Text
 * layout pairs moves under move numbers, highlights the last one and records its offset in a
 * MoveComment; the methods are static and share no state.
 */
package chess;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Notation utilities for chess: square/file/rank conversions, simple-algebraic
 * ({@code e2e4}) and SAN ({@code Nf3}) parsing, and rendering of a movelist
 * as HTML.
 *
 * @see SanWriter
 * @see Move
 */
public class ChessNotation {
    /** Map a square name like {@code e4} to its index, or -1 if the string is not two characters long. */
    public static int squareIndex(String square) {
        // Stays -1 for any string whose length is not 2; otherwise it becomes the sum computed
        // below.
        int index = -1;

        if (square.length() == 2) {
            int fileIndex = -1;

            // File letters a to h map to 0 to 7; any other character leaves -1, and the rank
            // switch below works the same way for the digits 1 to 8.
            switch (square.charAt(0)) {
            case 'a':
                fileIndex = 0;
                break;
            case 'b':
                fileIndex = 1;
                break;
            case 'c':
                fileIndex = 2;
                break;
            case 'd':
                fileIndex = 3;
                break;
            case 'e':
                fileIndex = 4;
                break;
            case 'f':
                fileIndex = 5;
                break;
            case 'g':
                fileIndex = 6;
                break;
            case 'h':
                fileIndex = 7;
                break;
            default:
                fileIndex = -1;
                break;
            }

            int rankIndex = -1;

            switch (square.charAt(1)) {
            case '1':
                rankIndex = 0;
                break;
            case '2':
                rankIndex = 1;
                break;
            case '3':
                rankIndex = 2;
                break;
            case '4':
                rankIndex = 3;
                break;
            case '5':
                rankIndex = 4;
                break;
            case '6':
                rankIndex = 5;
                break;
            case '7':
                rankIndex = 6;
                break;
            case '8':
                rankIndex = 7;
                break;
            default:
                rankIndex = -1;
                break;
            }

            // Example: "e4" yields file 4 and rank 3, so the index is 3 * 8 + 4 = 28;
            // parseSimpleAlgebraic rejects any result outside 0..63.
            index = rankIndex * 8 + fileIndex;
        }

        return index;
    }

    /**
     * Lays out moveArray as numbered pairs starting at initialPly, then appends preceding, read in
     * reverse order, as further pairs. With htmlTags the last entry of moveArray is bolded and
     * underlined and the preceding moves are wrapped in a grey font. The returned MoveComment
     * holds the text and the offset where the last move begins; with an empty moveArray that
     * offset is never set.
     */
    private static MoveComment buildMoveText(int initialPly, String[] moveArray, String[] preceding, boolean htmlTags,
            boolean addLineBreaks) {
        StringBuilder sb = new StringBuilder();
        // Plies 0 and 1 both belong to move 1; for example, initialPly 3 starts at move number 2.
        int moveCounter = (initialPly / 2) + 1;
        int index = 0;
        // Becomes true when the last row holds a single move, so the first preceding move
        // completes that row instead of opening a new number.
        boolean incompleteRow = false;
        MoveComment moveComment = new MoveComment();

        while (index < moveArray.length) {
            if (index > 0) {
                sb.append(" ");
            }
            sb.append(moveCounter);
            // An odd starting ply means the first move is black's: the row prints "2..." and the
            // second-half step below writes the first move as the reply. Trace: initialPly 3 with
            // e5, Nf3 gives "2... e5 3. Nf3", with Nf3 highlighted.
            if (initialPly % 2 != 0 && index == 0) {
                sb.append("...");
            } else {
                sb.append(". ");
                if (index == moveArray.length - 1) {
                    // The offset is recorded before decorate appends, so it points at the start of
                    // the last move's text or at its opening tag.
                    moveComment.setPosition(sb.length());
                }
                sb.append(decorate(moveArray, index, index == moveArray.length - 1, htmlTags));
                ++index;
            }

            // Second half of a row; only this half emits a line break and advances the move
            // number.
            if (index < moveArray.length) {
                sb.append(" ");
                if (index == moveArray.length - 1) {
                    moveComment.setPosition(sb.length());
                }
                sb.append(decorate(moveArray, index, index == moveArray.length - 1, htmlTags));
                if (addLineBreaks) {
                    sb.append("<br>");
                }
                ++index;
                ++moveCounter;
            } else {
                // Reached only on the final pass, because index already equals the array length
                // here.
                incompleteRow = true;
            }
        }

        // A null array and an empty one both skip the trailing section.
        if (preceding != null && preceding.length > 0) {
            if (htmlTags) {
                sb.append("<font color=\"#777777\">");
            }

            index = 0;

            // preceding is read from its end toward its start, so its last element is the move
            // that follows moveArray.
            if (incompleteRow) {
                sb.append(" ");
                sb.append(decorate(preceding, preceding.length - 1, false, htmlTags));

                if (addLineBreaks) {
                    sb.append("<br>");
                }

                ++moveCounter;
                index++;
            }

            while (index < preceding.length) {
                sb.append(" ");
                sb.append(moveCounter);
                sb.append(". ");
                // The pre-increment makes the read positions length-1, length-2 and so on; if
                // incompleteRow already used length-1, the first read here is length-2. Example:
                // preceding {c, b, a} after a complete row prints "N. a b N+1. c".
                sb.append(decorate(preceding, preceding.length - ++index, false, htmlTags));
                if (index < preceding.length) {
                    sb.append(" ");
                    sb.append(decorate(preceding, preceding.length - ++index, false, htmlTags));
                    if (addLineBreaks) {
                        sb.append("<br>");
                    }
                }
                ++moveCounter;
            }

            if (htmlTags) {
                sb.append("</font>");
            }
        }

        moveComment.setText(sb.toString());

        return moveComment;
    }

    /**
     * Parse a Standard Algebraic Notation move (e.g. {@code Nf3},
     * {@code exd5}, {@code O-O}) into a {@link Move} on the given board. Returns
     * the move with its SAN annotated, or {@code null} unless exactly one
     * candidate matches.
     */
    public static Move findMoveBySan(Position position, String san) {
        // Defaults to the pawn of the side to move; a leading piece letter or a castling prefix
        // below replaces it.
        Piece piece = position.getSideToMove() == PieceColor.WHITE ? Piece.WHITE_PAWN : Piece.BLACK_PAWN;
        boolean kingSide = false;
        boolean queenSide = false;
        boolean check = false;
        boolean capture = false;
        // Up to two file letters and two rank digits are kept in the order they appear. A single
        // one names the destination, while a second one makes the first name the source; Nbd2, for
        // example, gives files b, d and rank 2.
        int[] fileFrom = new int[] { 0, 0 };
        int[] rankFrom = new int[] { 0, 0 };
        int countFrom = 0;
        int countRank = 0;
        // Set when N, B, R or Q appears after the first character, as in e8=Q.
        boolean knightPromMove = false;
        boolean mandatoryBishopProm = false;
        boolean mandatoryRookProm = false;
        boolean mandatoryQueenProm = false;
        int index = 0;

        while (index < san.length()) {
            // Castling is recognised when the string starts with O-O or O-O-O. Index then jumps
            // past it, so the switch below reads only a check or mate mark.
            if (index == 0 && san.startsWith("O-O") && !san.startsWith("O-O-O")) {
                kingSide = true;
                piece = position.getSideToMove() == PieceColor.WHITE ? Piece.WHITE_KING : Piece.BLACK_KING;
                index += 3;
            } else if (index == 0 && san.startsWith("O-O-O")) {
                queenSide = true;
                piece = position.getSideToMove() == PieceColor.WHITE ? Piece.WHITE_KING : Piece.BLACK_KING;
                index += 5;
            } else if (index == 0) {
                // A character with no case here, such as a pawn's file letter, leaves index at 0
                // so the switch below reads it.
                switch (san.charAt(index)) {
                case 'N':
                    piece = position.getSideToMove() == PieceColor.WHITE ? Piece.WHITE_KNIGHT : Piece.BLACK_KNIGHT;
                    ++index;
                    break;
                case 'B':
                    piece = position.getSideToMove() == PieceColor.WHITE ? Piece.WHITE_BISHOP : Piece.BLACK_BISHOP;
                    ++index;
                    break;
                case 'R':
                    piece = position.getSideToMove() == PieceColor.WHITE ? Piece.WHITE_ROOK : Piece.BLACK_ROOK;
                    ++index;
                    break;
                case 'Q':
                    piece = position.getSideToMove() == PieceColor.WHITE ? Piece.WHITE_QUEEN : Piece.BLACK_QUEEN;
                    ++index;
                    break;
                case 'K':
                    piece = position.getSideToMove() == PieceColor.WHITE ? Piece.WHITE_KING : Piece.BLACK_KING;
                    ++index;
                    break;
                }
            }

            // After O-O or O-O-O the index can equal the length, so this guard avoids reading past
            // the end.
            if (index < san.length()) {
                switch (san.charAt(index)) {
                case 'a':
                    // Once two files are stored, each case falls through to the next one and ends
                    // at the skip step after 'h'; the rank digits fall through the same way.
                    if (countFrom < 2) {
                        fileFrom[countFrom++] = 0;
                        ++index;
                        continue;
                    }
                case 'b':
                    if (countFrom < 2) {
                        fileFrom[countFrom++] = 1;
                        ++index;
                        continue;
                    }
                case 'c':
                    if (countFrom < 2) {
                        fileFrom[countFrom++] = 2;
                        ++index;
                        continue;
                    }
                case 'd':
                    if (countFrom < 2) {
                        fileFrom[countFrom++] = 3;
                        ++index;
                        continue;
                    }
                case 'e':
                    if (countFrom < 2) {
                        fileFrom[countFrom++] = 4;
                        ++index;
                        continue;
                    }
                case 'f':
                    if (countFrom < 2) {
                        fileFrom[countFrom++] = 5;
                        ++index;
                        continue;
                    }
                case 'g':
                    if (countFrom < 2) {
                        fileFrom[countFrom++] = 6;
                        ++index;
                        continue;
                    }
                case 'h':
                    if (countFrom < 2) {
                        fileFrom[countFrom++] = 7;
                        ++index;
                        continue;
                    }
                    // Extra file letters are ignored
                    ++index;
                    continue;
                // Requires only that the candidate captures something; the captured piece's type
                // is not checked.
                case 'x':
                    ++index;
                    capture = true;
                    continue;
                case '1':
                    if (countRank < 2) {
                        rankFrom[countRank++] = 0;
                        ++index;
                        continue;
                    }
                case '2':
                    if (countRank < 2) {
                        rankFrom[countRank++] = 1;
                        ++index;
                        continue;
                    }
                case '3':
                    if (countRank < 2) {
                        rankFrom[countRank++] = 2;
                        ++index;
                        continue;
                    }
                case '4':
                    if (countRank < 2) {
                        rankFrom[countRank++] = 3;
                        ++index;
                        continue;
                    }
                case '5':
                    if (countRank < 2) {
                        rankFrom[countRank++] = 4;
                        ++index;
                        continue;
                    }
                case '6':
                    if (countRank < 2) {
                        rankFrom[countRank++] = 5;
                        ++index;
                        continue;
                    }
                case '7':
                    if (countRank < 2) {
                        rankFrom[countRank++] = 6;
                        ++index;
                        continue;
                    }
                case '8':
                    if (countRank < 2) {
                        rankFrom[countRank++] = 7;
                        ++index;
                        continue;
                    }
                    // Extra rank digits are ignored
                    ++index;
                    continue;
                // Check and mate marks are consumed without changing any filter used below.
                case '+':
                    if (!check) {
                        check = true;
                    }
                    ++index;
                    break;
                case '#':
                    ++index;
                    break;
                case 'N':
                    knightPromMove = true;
                    ++index;
                    break;
                case 'B':
                    mandatoryBishopProm = true;
                    ++index;
                    break;
                case 'R':
                    mandatoryRookProm = true;
                    ++index;
                    break;
                case 'Q':
                    mandatoryQueenProm = true;
                    ++index;
                    break;
                // Any other character, such as '=' or '!', is skipped.
                default:
                    ++index;
                    break;
                }
            }
        }

        // The generator's full set is kept for annotation, and a copy of it is narrowed below.
        MoveGenerator moveGenerator = new MoveGenerator(position);
        Set<Move> moves = moveGenerator.generate(piece, false);
        Move finalMove = null;
        boolean swallowed;

        List<Move> moveList = new ArrayList<Move>(moves);

        // Each test depends only on the candidate and the parsed fields, so the pass after one
        // that removed moves removes nothing and ends the loop.
        do {
            swallowed = false;

            // i advances only when a candidate is kept, because remove shifts the next element
            // into slot i.
            for (int i = 0; i < moveList.size();) {
                boolean swallow = false;

                Move candidate = moveList.get(i);
                int moveFrom = candidate.getFrom();
                int moveTo = candidate.getTo();
                int srcFileIndex = ChessNotation.fileIndex(moveFrom);
                int srcRankIndex = ChessNotation.rankIndex(moveFrom);
                int destFileIndex = ChessNotation.fileIndex(moveTo);
                int destRankIndex = ChessNotation.rankIndex(moveTo);
                Piece candidatePiece = candidate.getPiece();
                Piece candidateCaptured = candidate.getCaptured();
                MoveType candidateMoveType = candidate.getMoveType();

                // The tests run in order and the first one that fails discards the candidate;
                // castling and promotion flags require the matching MoveType.
                if (candidatePiece != piece) {
                    swallow = true;
                } else if (kingSide && candidateMoveType != MoveType.KING_SIDE_CASTLE) {
                    swallow = true;
                } else if (queenSide && candidateMoveType != MoveType.QUEEN_SIDE_CASTLE) {
                    swallow = true;
                } else if (knightPromMove && candidateMoveType != MoveType.PROMOTE_KNIGHT) {
                    swallow = true;
                } else if (mandatoryBishopProm && candidateMoveType != MoveType.PROMOTE_BISHOP) {
                    swallow = true;
                } else if (mandatoryRookProm && candidateMoveType != MoveType.PROMOTE_ROOK) {
                    swallow = true;
                } else if (mandatoryQueenProm && candidateMoveType != MoveType.PROMOTE_QUEEN) {
                    swallow = true;
                } else if (capture && candidateCaptured == Piece.NONE) {
                    swallow = true;
                } else if (countRank == 1 && destRankIndex != rankFrom[0]) {
                    swallow = true;
                } else if (countFrom == 1 && destFileIndex != fileFrom[0]) {
                    swallow = true;
                } else if (countRank == 2
                        && (srcRankIndex != rankFrom[0] || destRankIndex != rankFrom[1])) {
                    swallow = true;
                } else if (countFrom == 2
                        && (srcFileIndex != fileFrom[0] || destFileIndex != fileFrom[1])) {
                    swallow = true;
                }

                if (swallow) {
                    moveList.remove(i);
                    swallowed = true;
                } else {
                    ++i;
                }
            }
        } while (swallowed);

        // No match, or an ambiguous string such as Nd2 when two knights can reach d2, yields null.
        if (moveList.size() == 1) {
            finalMove = moveList.get(0);
            // Annotated against the whole generated set rather than the narrowed list, so
            // SanWriter still sees other pieces that reach the same square when it picks a
            // disambiguator.
            finalMove = SanWriter.annotate(moves, finalMove);
        }

        return finalMove;
    }

    /**
     * Reads the first four characters as the source and destination squares and an optional fifth
     * as a promotion. The result carries Piece.NONE for both pieces, so it identifies only squares
     * and promotion type. A string shorter than four characters, or one naming a square outside
     * 0..63, throws a RuntimeException.
     */
    public static Move parseSimpleAlgebraic(String move) {
        Move m = null;

        int len = move.length();
        if (len >= 4) {
            int from = squareIndex(move.substring(0, 2));
            int to = squareIndex(move.substring(2, 4));
            if (from >= 0 && from <= 63 && to >= 0 && to <= 63) {
                MoveType promotion = MoveType.NORMAL;

                // A suffix is read only when the length is exactly 5; a longer string or an
                // unknown letter leaves NORMAL. Example: e7e8q gives from 52, to 60 and
                // PROMOTE_QUEEN.
                if (len == 5) {
                    switch (move.charAt(4)) {
                    case 'n':
                        promotion = MoveType.PROMOTE_KNIGHT;
                        break;
                    case 'b':
                        promotion = MoveType.PROMOTE_BISHOP;
                        break;
                    case 'r':
                        promotion = MoveType.PROMOTE_ROOK;
                        break;
                    case 'q':
                        promotion = MoveType.PROMOTE_QUEEN;
                        break;
                    default:
                        break;
                    }
                }

                m = new Move(from, to, Piece.NONE, Piece.NONE, promotion);
            } else {
                throw new RuntimeException(String.format("Unable to parse simple algebraic: '%s'", move));
            }
        } else {
            throw new RuntimeException(String.format("Unable to parse simple algebraic: '%s'", move));
        }

        return m;
    }

    /**
     * Looks up the position's own moves between the parsed squares, so the returned Move carries
     * the real piece and capture data; it returns null when there are none.
     */
    public static Move findMove(Position board, String moveString) {
        Move move = parseSimpleAlgebraic(moveString);
        Set<Move> moves = board.getMovesFromTo(move.getFrom(), move.getTo());
        Move foundMove = null;

        if (moves.size() > 0) {
            // A single move is returned whatever its type, so e7e8 without a suffix still finds a
            // lone match.
            if (moves.size() <= 1) {
                foundMove = moves.iterator().next();
            } else {
                // When several moves share the squares, as with the four promotions, the first
                // whose type equals the parsed one is returned; a NORMAL parse then matches none
                // of them and yields null.
                for (Move m : moves) {
                    if (m.getMoveType() == move.getMoveType()) {
                        foundMove = m;
                        break;
                    }
                }
            }
        }

        return foundMove;
    }

    /**
     * Wraps the entry in bold and underline tags only when it is the last move and HTML is
     * requested; otherwise the array entry is returned unchanged.
     */
    private static String decorate(String[] moveTextArray, int index, boolean isLast, boolean htmlTags) {
        String reval = null;

        if (isLast && htmlTags) {
            reval = String.format("<b><u>%s</u></b>", moveTextArray[index]);
        } else {
            reval = moveTextArray[index];
        }

        return reval;
    }

    /**
     * Inverse of squareIndex: the bits above the low three give the rank and the low three give
     * the file, so 28 yields rank 3, file 4, "e4".
     */
    public static String squareName(int index) {
        char[] chars = new char[2];
        int rank = index >> 3;
        int fileIndex = index & 7;

        switch (fileIndex) {
        case 0:
            chars[0] = 'a';
            break;
        case 1:
            chars[0] = 'b';
            break;
        case 2:
            chars[0] = 'c';
            break;
        case 3:
            chars[0] = 'd';
            break;
        case 4:
            chars[0] = 'e';
            break;
        case 5:
            chars[0] = 'f';
            break;
        case 6:
            chars[0] = 'g';
            break;
        case 7:
            chars[0] = 'h';
            break;
        default:
            break;
        }

        switch (rank) {
        case 0:
            chars[1] = '1';
            break;
        case 1:
            chars[1] = '2';
            break;
        case 2:
            chars[1] = '3';
            break;
        case 3:
            chars[1] = '4';
            break;
        case 4:
            chars[1] = '5';
            break;
        case 5:
            chars[1] = '6';
            break;
        case 6:
            chars[1] = '7';
            break;
        case 7:
            chars[1] = '8';
            break;
        default:
            break;
        }

        return new String(chars, 0, 2);
    }

    /** Format a movelist as HTML, highlighting the last move and greying the preceding ones. */
    public static MoveComment formatHtmlMoves(int initialPly, String[] moveArray, String[] preceding,
            boolean addLineBreaks) {
        // Always requests HTML tags, so the last entry of moveArray is the highlighted move.
        return buildMoveText(initialPly, moveArray, preceding, true, addLineBreaks);
    }

    /**
     * Fills each slot with the move's toUci text, such as e2e4 or e7e8q, in the list's iteration
     * order.
     */
    public static String[] getSanList(List<Move> moves) {
        String[] array = new String[moves.size()];

        int i = 0;
        for (Move move : moves) {
            array[i++] = move.toUci();
        }

        return array;
    }

    /**
     * Fills each slot with the move's stored SAN, which is null for a move whose SAN was never
     * set.
     */
    public static String[] getDescriptionList(List<Move> moves) {
        String[] array = new String[moves.size()];

        int i = 0;
        for (Move move : moves) {
            array[i++] = move.getSan();
        }

        return array;
    }

    /**
     * Takes the low three bits of a square index, giving 0 to 7 for files a to h.
     */
    public static int fileIndex(int fromSquare) {
        return fromSquare & 7;
    }

    /**
     * Maps 0 to 7 onto a to h; any other index returns an empty string.
     */
    public static String fileLetter(int index) {
        switch (index) {
        case 0:
            return "a";
        case 1:
            return "b";
        case 2:
            return "c";
        case 3:
            return "d";
        case 4:
            return "e";
        case 5:
            return "f";
        case 6:
            return "g";
        case 7:
            return "h";
        default:
            return "";
        }
    }

    /**
     * Shifts right by three, giving 0 to 7 for indexes 0 to 63.
     */
    public static int rankIndex(int fromSquare) {
        return fromSquare >> 3;
    }

    /**
     * Maps 0 to 7 onto the digits 1 to 8; any other index returns an empty string.
     */
    public static String rankDigit(int index) {
        switch (index) {
        case 0:
            return "1";
        case 1:
            return "2";
        case 2:
            return "3";
        case 3:
            return "4";
        case 4:
            return "5";
        case 5:
            return "6";
        case 6:
            return "7";
        case 7:
            return "8";
        default:
            return "";
        }
    }

    public ChessNotation() {
    }
}
