package chess;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Generates moves for the side to move on a Position. Squares are 0x88 indices inside this class,
 * while the board and every Move use 64-square indices.
 */
public class MoveGenerator
{
    private static final Logger       logger        =
                                                        Logger.getLogger(MoveGenerator.class.getSimpleName());

    private Position                    board;

    /** 0x88 board to 64-square board index conversion table. */
    private int[]                     squareIndex64;

    /** 64-square board to 0x88 board index conversion table. */
    private int[]                     squareIndex88;

    public MoveGenerator(Position board)
    {
        this.board = board;

        // The 0x88 table has 128 slots, but only the 64 on-board ones are written. Slots whose
        // column is 8 to 15 stay 0, so only on-board squares may be looked up here, which is why
        // every pieceAt caller checks isOnBoard first.
        this.squareIndex64 = new int[128];
        this.squareIndex88 = new int[64];

        int index64 = 0;

        for(int row = 0; row < 8; row++)
            for(int col = 0; col < 8; col++)
            {
                // The row goes in the high nibble and the column in the low one. For example, row
                // 2, column 3 gives 0x23 = 35, which maps to 64-square index 19.
                int index88 = (row << 4) + col;

                this.squareIndex64[index88] = index64;
                this.squareIndex88[index64++] = index88;
            }
    }

    private void addWhitePawnPush(Set<Move> moves, int start88, int end88, boolean quiets,
            boolean captures)
    {
        int end_ = start88 + 16;

        // Check that the push square is allowed.
        if(isSquareAllowed(end88, end_))
        {
            // Check that the square is empty.
            if(isEmptySquare(end_))
            {
                // Promotions belong to captures, not quiets. A push to rank 7 is added only when
                // captures are wanted, so a quiet-only call adds nothing for it.
                if(captures && rankOf(end_) == 7) addPromotions(moves, start88, end_,
                        Piece.WHITE_PAWN, Piece.NONE);
                else if(quiets && rankOf(end_) < 7) addMove(moves, start88, end_, Piece.WHITE_PAWN,
                        Piece.NONE, MoveType.NORMAL);
            }
        }
    }

    private void addWhiteQueenMoves(Set<Move> moves, int start88, int end88, boolean quiets,
            boolean captures)
    {
        for(int start_ : squaresOf(Piece.WHITE_QUEEN, start88))
            addSlidingMoves(moves, Piece.WHITE_QUEEN, start_, end88, Directions.queenOffsets, quiets, captures);
    }

    private void addWhiteRookMoves(Set<Move> moves, int start88, int end88, boolean quiets,
            boolean captures)
    {
        for(int start_ : squaresOf(Piece.WHITE_ROOK, start88))
            addSlidingMoves(moves, Piece.WHITE_ROOK, start_, end88, Directions.rookOffsets, quiets, captures);
    }

    /**
     * Returns the piece at the specified position.
     * 
     * @param square88 the board square position.
     * 
     * @return the piece at the specified position.
     */
    private Piece pieceAt(int square88)
    {
        int square = this.squareIndex64[square88];

        // The board is indexed by 64-square index, so the 0x88 square is converted first.
        return this.board.getPieceAt(square);
    }

    private int[] squaresOf(Piece piece)
    {
        return squaresOf(piece, -1);
    }

    private int[] squaresOf(Piece piece, int square)
    {
        // -1 fails isOnBoard because negative values carry the 0x88 bits, so -1 selects every
        // square holding this piece. An on-board square yields itself if it holds exactly this
        // piece, otherwise nothing.
        if(square != -1 && isOnBoard(square))
        {
            return pieceAt(square) == piece ? new int[] { square } : new int[0];
        }

        List<Integer> boardsquares = this.board.getSquaresFor(piece);
        int[] squares = new int[boardsquares.size()];

        for(int i = 0; i < boardsquares.size(); i++)
        {
            // The board lists 64-square indices, and these are converted to 0x88 for the
            // generators.
            squares[i] = this.squareIndex88[boardsquares.get(i)];
        }

        return squares;
    }

    /**
     * Returns true if the specified board position is attacked by black's pieces.
     * 
     * Helper function to determine if a castling move is allowed.
     * 
     * @param square the board position.
     * 
     * @return {@code true} if {@code square} is attacked by black's pieces.
     */
    private boolean isAttackedByBlack(int square)
    {
        // Black pawns capture downward, so a black pawn attacking this square sits one row above
        // it, at +15 or +17.
        return isLeaperAttack(Piece.BLACK_KNIGHT, square, Directions.knightOffsets)
               || isLeaperAttack(Piece.BLACK_KING, square, Directions.kingOffsets)
               || isSlideAttack(Piece.BLACK_BISHOP, Piece.BLACK_QUEEN, square, Directions.bishopOffsets)
               || isSlideAttack(Piece.BLACK_ROOK, Piece.BLACK_QUEEN, square, Directions.rookOffsets)
               || isPawnAttack(Piece.BLACK_PAWN, square, square + 15, square + 17);
    }

    /**
     * Returns true if the specified board position is attacked by a particular piece.
     * 
     * @param piece the piece type (excluding queen).
     * @param square the board position.
     * @param offsets offsets for {@code piece}'s moves.
     * 
     * @return {@code true} if {@code square} is attacked by {@code piece}.
     */
    private boolean isLeaperAttack(Piece piece, int square, int[] offsets)
    {
        // The offsets are applied from the target square outward. This finds the attacker because
        // knight and king steps are symmetric.
        for(int offset : offsets)
        {
            // Make sure the destination square is on the board.
            int end = offset + square;

            if(isOnBoard(end) && pieceAt(end) == piece) return true;
        }

        return false;
    }

    /**
     * Returns true if the specified board position is attacked by pawn(s) of a particular color.
     * 
     * @param piece the piece color (only pawns are counted).
     * @param square the board position.
     * @param attackSquare1 the first candidate attacking position.
     * @param attackSquare2 the second candidate attacking position.
     * 
     * @return {@code true} if {@code square} is attacked by {@code piece}.
     */
    private boolean isPawnAttack(Piece piece,
                                 @SuppressWarnings("unused") int square,
                                 int attackSquare1,
                                 int attackSquare2)
    {
        return isOnBoard(attackSquare1) && pieceAt(attackSquare1) == piece
               || isOnBoard(attackSquare2) && pieceAt(attackSquare2) == piece;
    }

    /**
     * Returns true if the specified board position is attacked by a particular piece - or by a queen.
     * 
     * @param piece the piece type (excluding queen).
     * @param square the board position.
     * @param offsets offsets for {@code piece}'s moves.
     * 
     * @return {@code true} if {@code square} is attacked by {@code piece} or by a queen.
     */
    private boolean isSlideAttack(Piece piece, Piece queen, int square, int[] offsets)
    {
        for(int offset : offsets)
        {
            // Make sure the destination square is on the board.
            Piece pieceAt;
            int end = square + offset;

            // Walking outward from the target, the first occupied square decides: the matching
            // slider or queen attacks, and anything else blocks the ray.
            while(isOnBoard(end))
            {
                // If the destination square is empty, the piece can slide over.
                if((pieceAt = pieceAt(end)) == Piece.NONE) end += offset;
                else
                {
                    if(pieceAt == piece || pieceAt == queen) return true;
                    else break;
                }
            }
        }

        return false;
    }

    /**
     * Returns true if the specified board position is attacked by white's pieces.
     * 
     * Helper function to determine if a castling move is allowed.
     * 
     * @param square the board position.
     * 
     * @return {@code true} if {@code square} is attacked by white's pieces.
     */
    private boolean isAttackedByWhite(int square)
    {
        return isLeaperAttack(Piece.WHITE_KNIGHT, square, Directions.knightOffsets)
               || isLeaperAttack(Piece.WHITE_KING, square, Directions.kingOffsets)
               || isSlideAttack(Piece.WHITE_BISHOP, Piece.WHITE_QUEEN, square, Directions.bishopOffsets)
               || isSlideAttack(Piece.WHITE_ROOK, Piece.WHITE_QUEEN, square, Directions.rookOffsets)
               || isPawnAttack(Piece.WHITE_PAWN, square, square - 17, square - 15);
    }

    private boolean isEmptySquare(int square88)
    {
        return pieceAt(square88).isNone();
    }

    /**
     * Adds a move to the set.
     * 
     * @param moves the set of moves to add to.
     * @param start88 the starting square on the 0x88 board.
     * @param end88 the ending square on the 0x88 board.
     * @param pieceMoved the moving piece.
     * @param pieceCaptured the captured piece.
     * @param moveType the move type.
     */
    private void addMove(Set<Move> moves,
                         int start88,
                         int end88,
                         Piece pieceMoved,
                         Piece pieceCaptured,
                         MoveType moveType)
    {
        // Moves store 64-square indices, so both 0x88 squares are converted here.
        moves.add(new Move(this.squareIndex64[start88], this.squareIndex64[end88], pieceMoved,
                           pieceCaptured, moveType));
    }

    private void addPromotions(Set<Move> moves, int start88, int end88, Piece piece, Piece capture)
    {
        // One move is added per promotion piece, each with the same squares and captured piece.
        moves.add(new Move(this.squareIndex64[start88], this.squareIndex64[end88], piece, capture,
                           MoveType.PROMOTE_KNIGHT));
        moves.add(new Move(this.squareIndex64[start88], this.squareIndex64[end88], piece, capture,
                           MoveType.PROMOTE_BISHOP));
        moves.add(new Move(this.squareIndex64[start88], this.squareIndex64[end88], piece, capture,
                           MoveType.PROMOTE_ROOK));
        moves.add(new Move(this.squareIndex64[start88], this.squareIndex64[end88], piece, capture,
                           MoveType.PROMOTE_QUEEN));
    }

    /**
     * Filters a pseudo-legal move list to keep only legal moves.
     * 
     * A legal move is one that has been verified not to leave one's king in check, after the move had been applied.
     * 
     * @param moves a pseudo-legal move list.
     * 
     * @return a new set holding the legal moves.
     */
    private Set<Move> filterLegal(Set<Move> moves)
    {
        // The result is a new set, and the pseudo-legal input is left as it was.
        Set<Move> legals = new HashSet<Move>();

        for(Move move : moves)
        {
            // Each candidate is played on a copy. The side tested for check is the one that just
            // moved, read from the unchanged original board.
            Position other = new Position(this.board, move, null);

            if(!other.isKingAttacked(this.board.getSideToMove())) legals.add(move);
        }

        return legals;
    }

    private void addBlackBishopMoves(Set<Move> moves, int start88, int end88, boolean quiets, boolean captures)
    {
        for(int start_ : squaresOf(Piece.BLACK_BISHOP, start88))
        {
            addSlidingMoves(moves, Piece.BLACK_BISHOP, start_, end88, Directions.bishopOffsets, quiets, captures);
        }
    }

    private void addBlackKingMoves(Set<Move> moves, int start88, int end88, boolean quiets, boolean captures)
    {
        for(int start_ : squaresOf(Piece.BLACK_KING, start88))
        {
            addStepMoves(moves, Piece.BLACK_KING, start_, end88, Directions.kingOffsets, quiets, captures);
        }

        if(quiets)
        {
            // Check for the king side castling move..
            if(isSquareAllowed(start88, 116) && isSquareAllowed(end88, 118) && this.board.canBlackKingSide()
               && isEmptySquare(117) && isEmptySquare(118) && !isAttackedByWhite(116) && !isAttackedByWhite(117)
               && !isAttackedByWhite(118))
            {
                addMove(moves, 116, 118, Piece.BLACK_KING, Piece.NONE, MoveType.KING_SIDE_CASTLE);
            }

            // Check for the queen side castling move.
            if(isSquareAllowed(start88, 116) && isSquareAllowed(end88, 114) && this.board.canBlackQueenSide()
               && isEmptySquare(113) && isEmptySquare(114) && isEmptySquare(115) && !isAttackedByWhite(116)
               && !isAttackedByWhite(115) && !isAttackedByWhite(114))
            {
                addMove(moves, 116, 114, Piece.BLACK_KING, Piece.NONE, MoveType.QUEEN_SIDE_CASTLE);
            }
        }
    }

    private void addBlackKnightMoves(Set<Move> moves, int start88, int end88, boolean quiets, boolean captures)
    {
        for(int start_ : squaresOf(Piece.BLACK_KNIGHT, start88))
        {
            addStepMoves(moves, Piece.BLACK_KNIGHT, start_, end88, Directions.knightOffsets, quiets, captures);
        }
    }

    private void addBlackPawnCapture(Set<Move> moves, int start88, int end88, int end_)
    {
        int end_squareIndex88 = -1;

        if(this.board.getEnPassantSquare() != -1) end_squareIndex88 = this.squareIndex88[this.board.getEnPassantSquare()];

        boolean isEnPassant = end_ == end_squareIndex88;

        // Check that the destination square is allowed.
        if(isSquareAllowed(end88, end_) && isOnBoard(end_))
        {
            Piece capture = pieceAt(end_);

            // As for white, an en-passant target is accepted on the flag alone and recorded as
            // capturing a white pawn.
            if(capture.isWhite() || isEnPassant)
            {
                if(isEnPassant) addMove(moves, start88, end_, Piece.BLACK_PAWN, Piece.WHITE_PAWN, MoveType.EN_PASSANT);
                else if(rankOf(end_) == 0) addPromotions(moves, start88, end_, Piece.BLACK_PAWN, capture);
                else addMove(moves, start88, end_, Piece.BLACK_PAWN, capture, MoveType.NORMAL);
            }
        }
    }

    private void addBlackDoublePush(Set<Move> moves, int start88, int end88)
    {
        // Mirror of the white double push: two rows down from rank 6, through the square start88 -
        // 16, which must be empty.
        int end_ = start88 - 32;

        // Are we on the correct square for this move?
        if(rankOf(start88) == 6)
        {
            // Check that the push square is allowed.
            if(isSquareAllowed(end88, end_))
            {
                // Check that the two squares are empty.
                if(isEmptySquare(start88 - 16) && isEmptySquare(end_))
                {
                    addMove(moves, start88, end_, Piece.BLACK_PAWN, Piece.NONE, MoveType.PAWN_DOUBLE_PUSH);
                }
            }
        }
    }

    private void addBlackPawnMoves(Set<Move> moves, int start88, int end88, boolean quiets, boolean captures)
    {
        for(int start_ : squaresOf(Piece.BLACK_PAWN, start88))
        {
            addBlackPawnPush(moves, start_, end88, quiets, captures);

            if(quiets) addBlackDoublePush(moves, start_, end88);

            if(captures)
            {
                // Black captures go one row down. From e7 (0x64), -15 gives 0x55 (f6) and -17
                // gives 0x53 (d6).
                addBlackPawnCapture(moves, start_, end88, start_ - 15);
                addBlackPawnCapture(moves, start_, end88, start_ - 17);
            }
        }
    }

    private void addBlackPawnPush(Set<Move> moves, int start88, int end88, boolean quiets, boolean captures)
    {
        // One row down (-16), with rank 0 as the promotion rank.
        int end_ = start88 - 16;

        // Check that the push square is allowed.
        if(isSquareAllowed(end88, end_))
        {
            // Check that the square is empty.
            if(isEmptySquare(end_))
            {
                // Add a promotion move if we're on the promotion rank:
                if(captures && rankOf(end_) == 0) addPromotions(moves, start88, end_, Piece.BLACK_PAWN, Piece.NONE);
                // Otherwise, add a normal move.
                else if(quiets && rankOf(end_) > 0) addMove(moves, start88, end_, Piece.BLACK_PAWN, Piece.NONE,
                                                            MoveType.NORMAL);
            }
        }
    }

    private void addBlackQueenMoves(Set<Move> moves, int start88, int end88, boolean quiets, boolean captures)
    {
        for(int start_ : squaresOf(Piece.BLACK_QUEEN, start88))
        {
            addSlidingMoves(moves, Piece.BLACK_QUEEN, start_, end88, Directions.queenOffsets, quiets, captures);
        }
    }

    private void addBlackRookMoves(Set<Move> moves, int start88, int end88, boolean quiets, boolean captures)
    {
        for(int start_ : squaresOf(Piece.BLACK_ROOK, start88))
        {
            addSlidingMoves(moves, Piece.BLACK_ROOK, start_, end88, Directions.rookOffsets, quiets, captures);
        }
    }

    /**
     * Adds (pseudo-legal) single-step moves to a set.
     * 
     * 
     * @param moves a set of moves - new moves are appended to it.
     * @param piece piece type.
     * @param start88 the starting square on the 0x88 board.
     * @param end88 the allowed destination square (-1 for any square).
     * @param offsets piece-type offsets.
     * @param quiets whether to add non-capturing moves.
     * @param captures whether to add captures.
     */
    private void addStepMoves(Set<Move> moves,
                              Piece piece,
                              int start88,
                              int end88,
                              int[] offsets,
                              boolean quiets,
                              boolean captures)
    {
        for(int offset : offsets)
        {
            int end_ = start88 + offset;

            // Check that the destination square is on the board and allowed.
            if(isOnBoard(end_) && isSquareAllowed(end88, end_))
            {
                Piece capture = pieceAt(end_);

                // The two checks exclude each other, so each destination adds at most one move.
                if(quiets && capture.isNone()) addMove(moves, start88, end_, piece, Piece.NONE, MoveType.NORMAL);

                if(captures && capture.isOpponentOf(piece)) addMove(moves, start88, end_, piece, capture,
                                                                    MoveType.NORMAL);
            }
        }
    }

    /**
     * Adds a (pseudo-legal) sliding-type move to a set.
     * 
     * @param moves a set of moves - new moves are appended to it.
     * @param piece the piece type.
     * @param start88 the starting square on the 0x88 board.
     * @param end88 the allowed destination square (-1 for any square).
     * @param offsets piece-type offsets.
     * @param quiets whether to add non-capturing moves.
     * @param captures whether to add captures.
     */
    private void addSlidingMoves(Set<Move> moves,
                                 Piece piece,
                                 int start88,
                                 int end88,
                                 int[] offsets,
                                 boolean quiets,
                                 boolean captures)
    {
        for(int offset : offsets)
        {
            // isOnBoard ends each ray at the board edge, including the side edges, because a step
            // past the h-file sets the 0x08 bit.
            for(int end_ = start88 + offset; isOnBoard(end_); end_ += offset)
            {
                Piece capture = pieceAt(end_);

                // Squares other than the allowed destination are only slid over while empty.
                if(!isSquareAllowed(end88, end_))
                {
                    // When a destination is fixed, empty squares before it are passed without
                    // adding moves, and any piece in the way ends the ray. The fixed square is
                    // therefore reached only along a clear path.
                    if(capture.isNone()) continue;
                    break;
                }

                // If the destination square is empty, the piece can slide over.
                if(!capture.isNone() && captures && capture.isOpponentOf(piece))
                {
                    addMove(moves, start88, end_, piece, capture, MoveType.NORMAL);
                    // A capture ends the ray. So does a friendly piece, or an enemy piece when
                    // captures are off, through the final else.
                    break;
                }
                else if(capture.isNone())
                {
                    // Empty squares are still slid over when quiet moves are not wanted, so
                    // captures further along the ray are found.
                    if(quiets) addMove(moves, start88, end_, piece, Piece.NONE, MoveType.NORMAL);
                }
                else break;
            }
        }
    }

    private void addWhiteBishopMoves(Set<Move> moves, int start88, int end88, boolean quiets, boolean captures)
    {
        for(int start_ : squaresOf(Piece.WHITE_BISHOP, start88))
        {
            addSlidingMoves(moves, Piece.WHITE_BISHOP, start_, end88, Directions.bishopOffsets, quiets, captures);
        }
    }

    private void addWhiteKingMoves(Set<Move> moves, int start88, int end88, boolean quiets, boolean captures)
    {
        for(int start_ : squaresOf(Piece.WHITE_KING, start88))
        {
            addStepMoves(moves, Piece.WHITE_KING, start_, end88, Directions.kingOffsets, quiets, captures);
        }

        if(quiets)
        {
            // Check for the king side castling move.
            if(isSquareAllowed(start88, 4) && isSquareAllowed(end88, 6) && this.board.canWhiteKingSide()
               && isEmptySquare(5) && isEmptySquare(6) && !isAttackedByBlack(4) && !isAttackedByBlack(5)
               && !isAttackedByBlack(6))
            {
                addMove(moves, 4, 6, Piece.WHITE_KING, Piece.NONE, MoveType.KING_SIDE_CASTLE);
            }

            // Check for the queen side castling move.
            if(isSquareAllowed(start88, 4) && isSquareAllowed(end88, 2) && this.board.canWhiteQueenSide()
               && isEmptySquare(1) && isEmptySquare(2) && isEmptySquare(3) && !isAttackedByBlack(4)
               && !isAttackedByBlack(3) && !isAttackedByBlack(2))
            {
                addMove(moves, 4, 2, Piece.WHITE_KING, Piece.NONE, MoveType.QUEEN_SIDE_CASTLE);
            }
        }
    }

    private void addWhiteKnightMoves(Set<Move> moves, int start88, int end88, boolean quiets, boolean captures)
    {
        for(int start_ : squaresOf(Piece.WHITE_KNIGHT, start88))
        {
            addStepMoves(moves, Piece.WHITE_KNIGHT, start_, end88, Directions.knightOffsets, quiets, captures);
        }
    }

    private void addWhitePawnCapture(Set<Move> moves, int start88, int end88, int end_)
    {
        // Determine if this is an en-passant move.
        int end_squareIndex88 = -1;

        // The board keeps the en-passant square as a 64-square index, or -1 for none. It is
        // converted to 0x88 so it can be compared with the capture target.
        if(this.board.getEnPassantSquare() != -1) end_squareIndex88 = this.squareIndex88[this.board.getEnPassantSquare()];

        boolean isEnPassant = end_ == end_squareIndex88;

        // Check that the destination square is allowed.
        if(isSquareAllowed(end88, end_) && isOnBoard(end_))
        {
            Piece capture = pieceAt(end_);

            // An en-passant target square is empty, so it is accepted on the flag alone and
            // recorded as capturing a black pawn.
            if(capture.isBlack() || isEnPassant)
            {
                if(isEnPassant) addMove(moves, start88, end_, Piece.WHITE_PAWN, Piece.BLACK_PAWN, MoveType.EN_PASSANT);
                else if(rankOf(end_) == 7) addPromotions(moves, start88, end_, Piece.WHITE_PAWN, capture);
                else addMove(moves, start88, end_, Piece.WHITE_PAWN, capture, MoveType.NORMAL);
            }
        }
    }

    private void addWhiteDoublePush(Set<Move> moves, int start88, int end88)
    {
        // Two rows up (+32), tried only from rank 1, so the target is on rank 3 and needs no board
        // check. The passed square, start88 + 16, must also be empty.
        int end_ = start88 + 32;

        // Are we on the correct square for this move?
        if(rankOf(start88) == 1)
        {
            // Check that the push square is allowed.
            if(isSquareAllowed(end88, end_))
            {
                // Check that the two squares are empty.
                if(isEmptySquare(start88 + 16) && isEmptySquare(end_))
                {
                    addMove(moves, start88, end_, Piece.WHITE_PAWN, Piece.NONE, MoveType.PAWN_DOUBLE_PUSH);
                }
            }
        }
    }

    private void addWhitePawnMoves(Set<Move> moves, int start88, int end88, boolean quiets, boolean captures)
    {
        for(int start_ : squaresOf(Piece.WHITE_PAWN, start88))
        {
            addWhitePawnPush(moves, start_, end88, quiets, captures);

            if(quiets) addWhiteDoublePush(moves, start_, end88);

            if(captures)
            {
                // For a white pawn on e4 (0x34) the targets are 0x43 and 0x45. For a pawn on the
                // a-file (0x30), 0x30 + 15 = 0x3F, whose 0x08 bit marks it off the board, so the
                // capture never wraps to the h-file.
                addWhitePawnCapture(moves, start_, end88, start_ + 15);
                addWhitePawnCapture(moves, start_, end88, start_ + 17);
            }
        }
    }

    /**
     * Determines if black's king is attacked by white's pieces.
     * 
     * @return {@code true} if black's king is attacked.
     */
    public boolean isBlackKingAttacked()
    {
        // The board must hold a black king. With none, indexing the empty array throws
        // ArrayIndexOutOfBoundsException, and with several only the first listed is tested.
        return isAttackedByWhite(squaresOf(Piece.BLACK_KING)[0]);
    }

    /**
     * Determines if white's king is attacked by black's pieces.
     * 
     * @return {@code true} if white's king is attacked.
     */
    public boolean isWhiteKingAttacked()
    {
        // Same precondition as for black: there must be a white king, and only the first one
        // listed is tested.
        return isAttackedByBlack(squaresOf(Piece.WHITE_KING)[0]);
    }

    public Set<Move> generateAll()
    {
        // Piece.NONE selects every piece type, so this returns all quiet moves and captures,
        // filtered for legality and annotated.
        return generate(Piece.NONE, true, true, true, true);
    }

    public Set<Move> generate(Piece pieceType)
    {
        return generate(pieceType, true, true, true, true);
    }

    /**
     * Generates moves for the side to move.
     * 
     * @param pieceType the piece type to generate moves for ({@code Piece.NONE} for all pieces).
     * @param square the starting square (-1 for any square); when on the board, its piece type is used.
     * @param fs the allowed destination square (-1 for any square).
     * @param quiets whether to generate non-capturing moves.
     * @param captures whether to generate captures and promotions.
     * @param filter whether to keep only legal moves.
     * @param promotes whether to annotate the generated moves with {@link SanWriter}.
     * 
     * @return the generated move list.
     */
    public Set<Move> generateMoves(Piece pieceType,
                                   int square,
                                   int fs,
                                   boolean quiets,
                                   boolean captures,
                                   boolean filter,
                                   boolean promotes)
    {
        // Place the generated moves in a move list.
        Set<Move> moves = new HashSet<Move>();

        // square and fs arrive as 64-square indices (0 to 63) or -1. Any other value throws
        // ArrayIndexOutOfBoundsException at the conversion.
        if(square != -1)
        {
            square = this.squareIndex88[square];

            if(isOnBoard(square))
            {
                // A given start square overrides pieceType with its occupant. If it is empty, the
                // type becomes NONE and every branch runs, but squaresOf limits each one to that
                // square.
                pieceType = pieceAt(square);
            }
            else square = -1;
        }

        if(fs != -1)
        {
            fs = this.squareIndex88[fs];

            if(!isOnBoard(fs)) fs = -1;
        }

        // Call the piece function for each square occupied by that piece on the board.
        if(this.board.getSideToMove() == PieceColor.WHITE)
        {
            if(pieceType == Piece.NONE || pieceType == Piece.WHITE_KING)
            {
                addWhiteKingMoves(moves, square, fs, quiets, captures);
            }

            if(pieceType == Piece.NONE || pieceType == Piece.WHITE_QUEEN)
            {
                addWhiteQueenMoves(moves, square, fs, quiets, captures);
            }

            if(pieceType == Piece.NONE || pieceType == Piece.WHITE_ROOK)
            {
                addWhiteRookMoves(moves, square, fs, quiets, captures);
            }

            if(pieceType == Piece.NONE || pieceType == Piece.WHITE_KNIGHT)
            {
                addWhiteKnightMoves(moves, square, fs, quiets, captures);
            }

            if(pieceType == Piece.NONE || pieceType == Piece.WHITE_BISHOP)
            {
                addWhiteBishopMoves(moves, square, fs, quiets, captures);
            }

            if(pieceType == Piece.NONE || pieceType == Piece.WHITE_PAWN)
            {
                addWhitePawnMoves(moves, square, fs, quiets, captures);
            }
        }
        else
        {
            if(pieceType == Piece.NONE || pieceType == Piece.BLACK_KING)
            {
                addBlackKingMoves(moves, square, fs, quiets, captures);
            }

            if(pieceType == Piece.NONE || pieceType == Piece.BLACK_QUEEN)
            {
                addBlackQueenMoves(moves, square, fs, quiets, captures);
            }

            if(pieceType == Piece.NONE || pieceType == Piece.BLACK_ROOK)
            {
                addBlackRookMoves(moves, square, fs, quiets, captures);
            }

            if(pieceType == Piece.NONE || pieceType == Piece.BLACK_KNIGHT)
            {
                addBlackKnightMoves(moves, square, fs, quiets, captures);
            }

            if(pieceType == Piece.NONE || pieceType == Piece.BLACK_BISHOP)
            {
                addBlackBishopMoves(moves, square, fs, quiets, captures);
            }

            if(pieceType == Piece.NONE || pieceType == Piece.BLACK_PAWN)
            {
                addBlackPawnMoves(moves, square, fs, quiets, captures);
            }
        }

        // Filtering runs after all generation and before annotation, so only the kept moves are
        // annotated.
        if(filter)
        {
            moves = filterLegal(moves);
        }

        if(promotes)
        {
            SanWriter.annotateAll(moves);
        }

        // Return the generated move list.
        return moves;
    }

    public Set<Move> generate(Piece pieceType, boolean promotes)
    {
        return generate(pieceType, true, true, true, promotes);
    }

    public Set<Move> generate(Piece pieceType, boolean quiets, boolean captures, boolean filter, boolean promotes)
    {
        return generateMoves(pieceType, -1, -1, quiets, captures, filter, promotes);
    }

    public Set<Move> generateAll(boolean quiets, boolean captures, boolean filter, boolean promotes)
    {
        return generate(Piece.NONE, quiets, captures, filter, promotes);
    }

    /**
     * Determines if a board position matches the allowed destination square (this is used when generating moves to a
     * specific square).
     * 
     * @param end88 the allowed destination square (-1 for any square).
     * @param to the board position.
     * 
     * @return {@code true} if {@code to} matches the allowed destination square.
     */
    private boolean isSquareAllowed(int end88, int to)
    {
        return end88 == -1 || to == end88;
    }

    /**
     * Determines whether a board position is valid, taking the 0x88 board boundaries into account.
     * 
     * @param square the board position.
     * 
     * @return {@code true} if {@code square} is valid.
     */
    private boolean isOnBoard(int square)
    {
        // Taking side-by-side edges into account.
        return (square & 0x88) == 0;
    }

    /**
     * Returns the rank of a specified board position.
     * 
     * @param square the board position.
     * 
     * @return the rank of {@code square}.
     */
    public static int rankOf(int square)
    {
        // For an on-board 0x88 square this is the row, 0 to 7; for example, 0x74 gives 7.
        return square >> 4;
    }
}
