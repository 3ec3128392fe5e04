/*
 * Represents one chess position as a node in a game tree. It holds a 64-square array (a1 = 0
 * through h8 = 63) with matching per-piece square lists, castling bits, an en-passant square,
 * clocks, ply, side to move, a Zobrist hash and a Triple for each side. A Position can be built
 * from FEN, deep-copied with its subtree, restored from a SearchNode written by snapshot, or
 * derived from a parent by a move. A derived position records BoardChange entries and recomputes
 * castling rights, en passant, clocks and the hash. Children hold the continuations, the first
 * being the main line, and parent links give the move history. Move queries go through a
 * MoveGenerator bound to this position, and getGameStatus plays each candidate move to count the
 * legal ones.
 */
package chess;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class Position {
	
	private static final Logger LOG = Logger.getLogger(Position.class.getSimpleName());

	/**
     * FEN validation Regex.
     * To quickly check if a FEN string is valid.
     */
    private static final Pattern FEN_PATTERN = Pattern.compile("\\s*([rnbqkpRNBQKP1-8]+\\/){7}([rnbqkpRNBQKP1-8]+)\\s[bw-]\\s(([a-hkqA-HKQ]{1,4})|(-))\\s(([a-h][36])|(-))\\s\\d+\\s\\d+\\s*");

    /**
     * The first child is treated as the main continuation by getMainLine and getNextMove.
     */
    private final List<Position> children = new ArrayList<>();
    
    /**
     * Empty squares hold Piece.NONE rather than null.
     */
    private final Piece[] squares = new Piece[64];
    /**
     * For each piece kind, the squares it stands on. This must agree with squares: removePiece and
     * the move constructor update both, while validate checks the match.
     */
    private final Map<Piece, List<Integer>> pieceSquares = new HashMap<Piece, List<Integer>>();

    /**
     * Changes made when this board was derived from its parent by a move; empty for boards built
     * from FEN.
     */
    private final List<BoardChange> changes = new ArrayList<>();

    /**
     * Bit 0 = K, bit 1 = Q, bit 2 = k, bit 3 = q. The FEN parser, toFen, computeHash and the
     * canXxx methods all rely on this layout.
     */
    protected int castlingRights; // 4 bits: KQkq
    protected int enPassantSquare; // en-passant target square index or -1
    protected int halfmoveClock; // halfmove clock
    protected long hash; // Zobrist hash
    protected int ply; // half-moves since game start
    protected PieceColor sideToMove;
    /**
     * The move that produced this board from its parent; null at a FEN root.
     */
    private Move lastMove;
    /**
     * Set only by the move constructor and when copied or restored children are attached. It is
     * null for FEN roots and for the top node of a copy.
     */
    private Position parent;
    /**
     * Null until getLegalMoves first runs; the copy constructor carries it over.
     */
    private Set<Move> legalMoves;
    /**
     * Each Position has its own generator, bound to this instance, and every move query goes
     * through it.
     */
    private final MoveGenerator moveGenerator = new MoveGenerator(this);
    /**
     * Only copied, replaced or returned here; its contents are never read in this class.
     */
    private Triple whiteInfo;
    private Triple blackInfo;

	public Position(Triple whiteInfo, Triple blackInfo) {
		// Starts from the standard initial position. Null infos become new Triples through the FEN
		// constructor.
		this("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1", whiteInfo, blackInfo);
	}
	
	private void setFen(String fen) {
        // The regex checks only the shape of the six fields. King counts are enforced while
        // parsing, and a string that fails either check throws before any field is kept.
        if (!FEN_PATTERN.matcher(fen).matches()) {
            throw new RuntimeException(String.format("Invalid FEN string: %s", fen));
        }

        // Resets every field and rebuilds the piece lists so nothing from an earlier position
        // survives.
        clearBoard();
        // Squares are indexed rank * 8 + file with a1 = 0 and h8 = 63, so FEN's first rank (rank
        // 8) starts at 56.
        int square = 56; // start at a8 (top-left in standard order)

        boolean whiteKingFound = false, blackKingFound = false;
        castlingRights = 0;
        enPassantSquare = -1;
        int len = fen.length();
        // Characters of the fullmove field (state 5) are ignored here. That field and the halfmove
        // clock are parsed after the loop from the space-split string.
        int state = 0; // 0 = piece positions, 1 = side to move, 2 = castling, 3 = en passant, 4 = halfmove clock, 5 = fullmove
        // Both stay -1 until the en-passant field supplies a letter or a digit.
        int file = -1, rank = -1;
        for (int i = 0; i < len; i++) {
            char ch = fen.charAt(i);
            // Each piece letter places a piece and advances one square, and each digit skips that
            // many empty squares. After eight squares, square sits 8 past the start of its rank,
            // so the '/' step of -16 lands on the start of the rank below. Example: a8 = 56 walks
            // to 64, and 64 - 16 = 48 = a7.
            if (state == 0) { // piece placement
                switch (ch) {
                    case ' ':
                        state++;
                        continue;
                    case '/':
                        // end of rank, move to the next rank (downwards -> decrease square by 16 to jump to next rank start)
                        square -= 16;
                        continue;
                    case 'P':
                        setPiece(square, Piece.WHITE_PAWN);
                        square++;
                        break;
                    case 'p':
                        setPiece(square, Piece.BLACK_PAWN);
                        square++;
                        break;
                    case 'N':
                        setPiece(square, Piece.WHITE_KNIGHT);
                        square++;
                        break;
                    case 'n':
                        setPiece(square, Piece.BLACK_KNIGHT);
                        square++;
                        break;
                    case 'B':
                        setPiece(square, Piece.WHITE_BISHOP);
                        square++;
                        break;
                    case 'b':
                        setPiece(square, Piece.BLACK_BISHOP);
                        square++;
                        break;
                    case 'R':
                        setPiece(square, Piece.WHITE_ROOK);
                        square++;
                        break;
                    case 'r':
                        setPiece(square, Piece.BLACK_ROOK);
                        square++;
                        break;
                    case 'Q':
                        setPiece(square, Piece.WHITE_QUEEN);
                        square++;
                        break;
                    case 'q':
                        setPiece(square, Piece.BLACK_QUEEN);
                        square++;
                        break;
                    case 'K':
                        // A second king of either colour is rejected at once rather than
                        // overwriting the first.
                        if (whiteKingFound) {
                            throw new RuntimeException("Invalid FEN string. Too many white kings.");
                        }
                        setPiece(square, Piece.WHITE_KING);
                        square++;
                        whiteKingFound = true;
                        break;
                    case 'k':
                        if (blackKingFound) {
                            throw new RuntimeException("Invalid FEN string. Too many black kings.");
                        }
                        setPiece(square, Piece.BLACK_KING);
                        square++;
                        blackKingFound = true;
                        break;
                    case '1':
                        square++;
                        break;
                    case '2':
                        square += 2;
                        break;
                    case '3':
                        square += 3;
                        break;
                    case '4':
                        square += 4;
                        break;
                    case '5':
                        square += 5;
                        break;
                    case '6':
                        square += 6;
                        break;
                    case '7':
                        square += 7;
                        break;
                    case '8':
                        square += 8;
                        break;
                    default:
                        // Any other character is skipped without moving square.
                        break;
                }
            }
            else if (state == 1) { // side to move
                // A '-' here, which the pattern allows, leaves the WHITE that clearBoard set.
                if (ch == 'w') {
                    sideToMove = PieceColor.WHITE;
                }
                if (ch == 'b') {
                    sideToMove = PieceColor.BLACK;
                }
                // Only a space ends this field, so any other character is ignored without changing
                // state.
                if (ch == ' ') {
                    state++;
                }
            }
            else if (state == 2) { // castling
                // A '-' sets no bit and leaves castlingRights at 0.
                if (ch == 'K') {
                    castlingRights |= 0b0001; // white king-side
                }
                if (ch == 'Q') {
                    castlingRights |= 0b0010; // white queen-side
                }
                if (ch == 'k') {
                    castlingRights |= 0b0100; // black king-side
                }
                if (ch == 'q') {
                    castlingRights |= 0b1000; // black queen-side
                }
                // Letters other than KQkq, such as the file letters that the pattern also accepts,
                // set no bit.
                if (ch == ' ') {
                    state++;
                }
            }
            else if (state == 3) { // en passant
                // The letter sets the file and the digit sets the rank. The square is only stored
                // when the following space is read, so '-' leaves enPassantSquare at -1.
                switch (ch) {
                    case 'a':
                        file = 0;
                        break;
                    case 'b':
                        file = 1;
                        break;
                    case 'c':
                        file = 2;
                        break;
                    case 'd':
                        file = 3;
                        break;
                    case 'e':
                        file = 4;
                        break;
                    case 'f':
                        file = 5;
                        break;
                    case 'g':
                        file = 6;
                        break;
                    case 'h':
                        file = 7;
                        break;
                    case ' ':
                        if (file != -1 && rank != -1) {
                            // For example, "e3" gives rank 2 and file 4, so the square is 2 * 8 +
                            // 4 = 20.
                            enPassantSquare = rank * 8 + file;
                        }
                        state++;
                        break;
                    case '1':
                        rank = 0;
                        break;
                    case '2':
                        rank = 1;
                        break;
                    case '3':
                        rank = 2;
                        break;
                    case '4':
                        rank = 3;
                        break;
                    case '5':
                        rank = 4;
                        break;
                    case '6':
                        rank = 5;
                        break;
                    case '7':
                        rank = 6;
                        break;
                    case '8':
                        rank = 7;
                        break;
                    default:
                        break;
                }
            }
            else if (state == 4) { // halfmove clock
                if (ch == ' ') {
                    state++;
                }
            }
        }
        // Checked only after the whole string is read, because a king may appear anywhere in the
        // placement field.
        if (!whiteKingFound || !blackKingFound) {
            throw new RuntimeException("Invalid FEN string. You must have one white and one black king.");
        }
        // Must run after pieces, castling rights, side to move and en-passant square are all set,
        // because computeHash reads every one of them.
        hash = computeHash();
        String[] fields = fen.split(" ");
        if (fields.length >= 5) {
            halfmoveClock = Integer.valueOf(fields[4]);
        }
        if (fields.length >= 6) {
            // Converts the fullmove number to half-moves. For example, "... b ... 0 1" gives (1 -
            // 1) * 2 + 1 = 1, and toFen turns it back with 1 / 2 + 1 = 1.
            ply = (Integer.valueOf(fields[5]) - 1) * 2 + (sideToMove == PieceColor.BLACK ? 1 : 0);
        }
	}

	/**
	 * Returns '.' for an empty square; toFen calls this only for occupied squares.
	 */
	private char pieceToChar(int square) {
        if (squares[square] == Piece.WHITE_PAWN) {
            return 'P';
        }
        if (squares[square] == Piece.BLACK_PAWN) {
            return 'p';
        }
        if (squares[square] == Piece.WHITE_ROOK) {
            return 'R';
        }
        if (squares[square] == Piece.BLACK_ROOK) {
            return 'r';
        }
        if (squares[square] == Piece.WHITE_KNIGHT) {
            return 'N';
        }
        if (squares[square] == Piece.BLACK_KNIGHT) {
            return 'n';
        }
        if (squares[square] == Piece.WHITE_BISHOP) {
            return 'B';
        }
        if (squares[square] == Piece.BLACK_BISHOP) {
            return 'b';
        }
        if (squares[square] == Piece.WHITE_QUEEN) {
            return 'Q';
        }
        if (squares[square] == Piece.BLACK_QUEEN) {
            return 'q';
        }
        if (squares[square] == Piece.WHITE_KING) {
            return 'K';
        }
        if (squares[square] == Piece.BLACK_KING) {
            return 'k';
        }
        return '.';
    }

    /**
     * toFen passes only empty-run lengths 1..8. Any other value yields '0'.
     */
    private char digitChar(int n) {
        switch (n) {
            case 1: return '1';
            case 2: return '2';
            case 3: return '3';
            case 4: return '4';
            case 5: return '5';
            case 6: return '6';
            case 7: return '7';
            case 8: return '8';
            default: return '0';
        }
    }

    /**
     * Home rook square for the castling side, using the a1 = 0 indexing.
     */
    private int rookFromSquare(PieceColor color, MoveType kType) { // helper to get rook's square for castling
        // Any type other than KING_SIDE_CASTLE gives the queen-side corner.
        if (color == PieceColor.WHITE) {
        	return (kType == MoveType.KING_SIDE_CASTLE) ? 7 : 0; // h1 or a1
        }else {
        	return (kType == MoveType.KING_SIDE_CASTLE) ? 63 : 56; // h8 or a8
        }
    }
    
    /**
     * The rook lands on the square the king passes over: the f-file on the king side and the
     * d-file on the queen side.
     */
    private int rookToSquare(PieceColor color, MoveType kType) {
        if (color == PieceColor.WHITE) {
        	return (kType == MoveType.KING_SIDE_CASTLE) ? 5 : 3; // f1 or d1
        }else {
        	return (kType == MoveType.KING_SIDE_CASTLE) ? 61 : 59; // f8 or d8
        }
    }
    
    public long getHash() {
    	return hash;
    }

    /**
     * Each recorded change is inverted in recording order; the list is not reversed. The stored
     * list itself is left untouched.
     */
    public List<BoardChange> getChanges(){
    	// The inverses stay in forward order. For a capture, the inverted move therefore comes
    	// before the inverted removal, because the move constructor records them in that order.
    	List<BoardChange> inverse = new ArrayList<>();
    	for(BoardChange change : changes) {
    		inverse.add(change.inverse());
    	}
        return inverse;
    }

    /**
     * Deep copy of this board and its whole subtree. Each field must go to the same SearchNode
     * property that Position(SearchNode) reads back, for example castling rights to count and
     * en-passant square to width.
     */
    public SearchNode snapshot() {
        SearchNode node = new SearchNode();
        
        // The piece array is filled element by element into a new array, so later changes to this
        // board's squares do not reach the node.
        Piece[] nodes = new Piece[64];
        for(int i = 0; i < 64; i++) {
        	nodes[i] = this.squares[i];
        }
        node.setNodes(nodes);
        
        
        node.setCount(this.castlingRights); // 4 bits: KQkq
        node.setWidth(this.enPassantSquare); // en-passant target square index or -1
        node.setTimestamp(this.hash); // Zobrist hash
        node.setHeight(this.halfmoveClock); // halfmove clock
        node.setIndex(this.ply); // half-moves since game start
        node.setState(this.sideToMove);
        // A null move or a null info is simply not set on the node.
        if(lastMove != null) {
        	node.setPlayer(new Move(lastMove));
        }
        if(whiteInfo != null) {
        	node.setLastMove(new Triple(whiteInfo));
        }
        if(blackInfo != null) {
        	node.setMove(new Triple(blackInfo));
        }

        if(children != null) {
        	List<SearchNode> childnodes = new ArrayList<>();
        	for(Position child : children) {
        		// Recursion covers the whole subtree. Parent links are not stored, and the
        		// SearchNode constructor rebuilds them.
        		childnodes.add(child.snapshot());
        	}
        	node.setChildren(childnodes);
        }
        
        if(changes != null) {
        	List<BoardChange> changeList = new ArrayList<>();
        	for(BoardChange change : changes) {
        		changeList.add(new BoardChange(change));
        	}
        	node.setCells(changeList);
        }
        
        return node;
    }

	/**
	 * The cached set itself is returned, so a caller that changes it also changes the cache.
	 */
	public Set<Move> getLegalMoves() {
		// Computed on first call and reused afterwards. Anything that changes the position later
		// must also reset this cache.
		if(legalMoves == null) {
			legalMoves = moveGenerator.generateAll();
		}
		return legalMoves;
	}
	
	/**
	 * The generator is asked for moves of this piece kind, so moves of other pieces of the same
	 * kind are filtered out by origin square.
	 */
	public Set<Move> getMovesFrom(int pos) {
		Piece pieceToMove = getPieceAt(pos);
		Set<Move> result = new HashSet<>();
        for (Move move : this.moveGenerator.generate(pieceToMove)) {
			if(move.getFrom() == pos) {
				result.add(move);
			}
		}
        return result;
    }

	/**
	 * Several moves can share the same origin and target, such as the four promotions, which is
	 * why a set is returned.
	 */
	public Set<Move> getMovesFromTo(int from, int to) {
		Piece pieceToMove = getPieceAt(from);
		Set<Move> result = new HashSet<>();
        for (Move move : this.moveGenerator.generate(pieceToMove)) {
			if(move.getFrom() == from && move.getTo() == to) {
				result.add(move);
			}
		}
        return result;
	}

	/**
	 * Narrows the result to one move type, for example PROMOTE_QUEEN among the promotions to the
	 * same square.
	 */
	public Set<Move> getMovesFromToType(int from, int to, MoveType type) {
		Piece pieceToMove = getPieceAt(from);
		Set<Move> result = new HashSet<>();
        for (Move move : this.moveGenerator.generate(pieceToMove)) {
			if(move.getFrom() == from && move.getTo() == to && move.getMoveType() == type) {
				result.add(move);
			}
		}
        return result;
	}

	public Triple getWhiteInfo() {
		return whiteInfo;
	}

	/**
	 * Stores the given objects themselves, and null is kept as is.
	 */
	public void setClocks(Triple whiteInfo, Triple blackInfo) {
		this.whiteInfo = whiteInfo;
		this.blackInfo = blackInfo;
	}

	/**
	 * XORs together a key for each occupied square and piece, one for each castling bit, one when
	 * White is to move, and one for the en-passant file. XOR is order-free, so the same position
	 * reached by different move orders gets the same value.
	 */
	public long computeHash() {
        long hash = 0;
        // pieces
        for (int square = 0; square < 64; square++) {
            if (squares[square] != Piece.NONE) {
                // getValue indexes the first dimension of pieceSquareKeys, so every piece value
                // must lie within its bounds.
                int pieceIndex = squares[square].getValue();
                hash ^= ZobristKeys.pieceSquareKeys[pieceIndex][square];
            }
        }
        // castling
        if ((castlingRights & 0b0001) != 0) {
        	hash ^= ZobristKeys.castlingKeys[0][0]; // white king-side
        }
        if ((castlingRights & 0b0010) != 0) {
        	hash ^= ZobristKeys.castlingKeys[0][1]; // white queen-side
        }
        if ((castlingRights & 0b0100) != 0) {
        	hash ^= ZobristKeys.castlingKeys[1][0]; // black king-side
        }
        if ((castlingRights & 0b1000) != 0) {
        	hash ^= ZobristKeys.castlingKeys[1][1]; // black queen-side
        }
        // side to move
        if (getSideToMove() == PieceColor.WHITE) {
        	hash ^= ZobristKeys.sideToMoveKey;
        }
        // en-passant (if target square exists)
        if (enPassantSquare != -1) {
            // Only the file is keyed. For example, square 20 (e3) & 7 = 4.
            int file = enPassantSquare & 7;
            hash ^= ZobristKeys.enPassantKeys[file];
        }
        return hash;
    }

	public boolean isKingAttacked(PieceColor color) {
		// NONE falls through to false.
		switch (color) {
		case BLACK:
			return moveGenerator.isBlackKingAttacked();
		case WHITE:
			return moveGenerator.isWhiteKingAttacked();
		default:
			return false;
		}
	}
    
    /**
     * Only a square missing from its piece's list makes this return false. The position and
     * king-count checks print a message and fall through to true.
     */
    public boolean validate() {
        for(int i = 0; i < 8; i++) {
        	for(int j = 0; j < 8; j++) {
        		// Boxed so that contains looks for the square value itself.
        		Integer sq = Integer.valueOf(i*8+j);
        		Piece piece = squares[sq];
				// Every Piece value has a list after clearBoard, so get never returns null here.
				if(piece != Piece.NONE && !pieceSquares.get(piece).contains(sq)) {
        			System.out.println("Board not valid! [PIECE-MAP]");
        			return false;
        		}
        	}
        }
        // Second pass: every square in a piece's list must hold that piece. NONE's list is
        // skipped.
        for (Piece piece : pieceSquares.keySet()) {
        	if(piece != Piece.NONE) {
        		for (Integer sq : pieceSquares.get(piece)) {
        			if(squares[sq] != piece) {
        				System.out.println("Board not valid! [PIECE-POSITION]");
        				return false;
        			}
        		}
        	}
		}
        // Each side must have exactly one king in its list, otherwise this returns false.
        if(pieceSquares.get(Piece.WHITE_KING).size() != 1) {
			System.out.println("Board not valid! [WHITE-KING]");
			return false;
		}
		if(pieceSquares.get(Piece.BLACK_KING).size() != 1) {
			System.out.println("Board not valid! [BLACK-KING]");
			return false;
		}
        return true;
    }

    /**
     * The lists must be rebuilt before the squares are reset, because setPiece looks up the list
     * of the piece it places. NONE gets a list too, so empty squares are tracked under NONE.
     */
    protected void clearBoard() {
        // reset the piece map, then clear squares array to NONE
        for (Piece i : Piece.values()) {
        	// A fresh list per piece replaces the old one, so any list getSquaresFor returned
        	// earlier no longer follows the board.
        	pieceSquares.put(i, new ArrayList<Integer>());
		}
        for (int i = 0; i < 64; i++) {
            setPiece(i, Piece.NONE);
        }
        // lastMove is cleared here too, so the move constructor sets its own lastMove after
        // calling this.
        castlingRights = 0;
        enPassantSquare = -1;
        halfmoveClock = 0;
        hash = 0;
        ply = 0;
        sideToMove = PieceColor.WHITE;
        lastMove = null;
    }

    /**
     * Adds sq to the new piece's list but never removes it from the previous occupant's list.
     * Callers clear the square first or use removePiece.
     */
    protected void setPiece(int sq, Piece pcs) {
        squares[sq] = pcs;
        List<Integer> pieceSeq = pieceSquares.get(pcs);
        // Prevents the same square from being listed twice for one piece.
        if(!pieceSeq.contains(sq)) {
        	pieceSeq.add(sq);
        }
    }

    /**
     * Ranks are written from 8 down to 1 and files from a to h, the order setFen reads. The
     * fullmove number is ply / 2 + 1, so ply 0 and 1 both give 1 and ply 2 gives 2.
     */
    public String toFen() {
        StringBuilder fen = new StringBuilder();
        int emptyCount = 0;
        // iterate ranks and files
        for (int rank = 7; rank >= 0; rank--) {
            for (int file = 0; file < 8; file++) {
                int square = rank * 8 + file;
                if (squares[square] != Piece.NONE) {
                    // Flushes the empty run before the piece, so "....P..." becomes "4P3".
                    if (emptyCount > 0) {
                        fen.append(digitChar(emptyCount));
                        emptyCount = 0;
                    }
                    fen.append(pieceToChar(square));
                } else {
                    emptyCount++;
                }
            }
            if (emptyCount > 0) {
                fen.append(digitChar(emptyCount));
                emptyCount = 0;
            }
            // No slash follows rank 1, the last rank written.
            if (rank > 0) fen.append('/');
        }
        // Only WHITE writes 'w'; BLACK and NONE both write 'b'.
        fen.append(' ').append(sideToMove == PieceColor.WHITE ? 'w' : 'b');
        // castling
        fen.append(' ');
        // The letters always come out in KQkq order, whatever order the FEN used.
        if (castlingRights != 0) {
            if ((castlingRights & 0b0001) != 0) fen.append('K');
            if ((castlingRights & 0b0010) != 0) fen.append('Q');
            if ((castlingRights & 0b0100) != 0) fen.append('k');
            if ((castlingRights & 0b1000) != 0) fen.append('q');
        } else {
            fen.append('-');
        }
        // en-passant
        fen.append(' ');
        if (enPassantSquare != -1) {
        	fen.append(ChessNotation.squareName(enPassantSquare));
        } else {
            fen.append('-');
        }
        // halfmove clock and fullmove number
        fen.append(' ').append(halfmoveClock).append(' ').append((ply / 2) + 1);
        return fen.toString();
    }

	public boolean canBlackKingSide() {
		return (getCastlingRights() & 0b0100) != 0;
	}

	public boolean canBlackQueenSide() {
		return (getCastlingRights() & 0b1000) != 0;
	}

	public boolean canWhiteKingSide() {
		return (getCastlingRights() & 0b0001) != 0;
	}

	public boolean canWhiteQueenSide() {
		return (getCastlingRights() & 0b0010) != 0;
	}
	
	/**
	 * Clears the square and drops it from its piece's list, keeping both structures in step,
	 * unlike setPiece.
	 */
	protected void removePiece(int sq) {
		Piece piece = squares[sq];
		List<Integer> pieceSeq = pieceSquares.get(piece);
        if(pieceSeq.contains(sq)) {
        	// Integer.valueOf makes this remove the value sq, not the element at index sq.
        	pieceSeq.remove(Integer.valueOf(sq));
        }
        this.squares[sq] = Piece.NONE;
	}
	
	/**
	 * Delegates to the copy constructor, so the whole subtree is copied as well.
	 */
	@Override
	public Position clone() {
		return new Position(this);
	}

	/**
	 * Returns a new list in root-first order. The root's own lastMove is never included, because
	 * the recursion stops at a board without a parent.
	 */
	public List<Move> getMoveHistory() {
		// Each level appends its own lastMove after its ancestors' moves. For a grandchild reached
		// by m1 and then m2, the result is [m1, m2].
		if(parent != null) {
			List<Move> ancestors = parent.getMoveHistory();
			if(lastMove != null) {
				ancestors.add(lastMove);
			}
			return ancestors;
		}
		return new ArrayList<>();
	}

	public Triple getBlackInfo() {
		return blackInfo;
	}

	public int getCastlingRights() {
		return castlingRights;
	}

	/**
	 * Returns the live list, unlike getChanges, which builds inverted copies.
	 */
	public List<BoardChange> getChangeList() {
		return changes;
	}

	public CheckStatus getGameStatus() {
		boolean fullGeneration = true;
    	Set<Move> moves = moveGenerator.generateAll(fullGeneration, fullGeneration, fullGeneration, false);
    	// The check status is that of the side to move in this position.
    	boolean inCheck = isKingAttacked(getSideToMove());
    	boolean isCheckMate = false;
    	boolean isStaleMate = false;
    	
    	int legalMovesCount = 0;
        for (Move move : moves) {
            // Each pseudo-legal move is played on a new board. After the move, the mover is the
            // opposite of newState's side to move, and a move that leaves the mover's king
            // attacked is not counted.
            Position newState = new Position(this, move, null);
            if (newState.isKingAttacked(newState.getSideToMove().opposite())) {
                continue;
            }
            legalMovesCount++;
        }
    	
        // Zero legal moves means checkmate when in check and stalemate otherwise.
        isCheckMate = inCheck && legalMovesCount == 0;
        isStaleMate = !inCheck && legalMovesCount == 0;

        // Checkmate and stalemate are tested before plain check, so a mated side reports CHECKMATE
        // and not CHECK.
        if(isCheckMate) {
        	return CheckStatus.CHECKMATE;
        } else if(isStaleMate) {
        	return CheckStatus.STALEMATE;
        } else if(inCheck) {
        	return CheckStatus.CHECK;
        } else {
        	return CheckStatus.NONE;
        }
	}

	/**
	 * Returns the live list, so adding to it grows the tree, and index 0 is the main line.
	 */
	public List<Position> getChildren(){
		return children;
	}

	public PieceColor getSideToMove() {
		return sideToMove;
	}

	public int getEnPassantSquare() {
		return enPassantSquare;
	}

	public int getHalfmoveClock() {
		return halfmoveClock;
	}

	/**
	 * Positive favours White and kings count 0. For example, White up one rook scores +500.
	 */
	public float getMaterialScore() {
        float score = 0;
        for (int sq = 0; sq < 64; sq++) {
            Piece p = squares[sq];
            switch (p) {
                case WHITE_PAWN: 
                	score += 100; 
                	break;
                case BLACK_PAWN: 
                	score -= 100; 
                	break;
                case WHITE_KNIGHT: 
                case WHITE_BISHOP: 
                	// Knights and bishops share one value.
                	score += 325; 
                	break;
                case BLACK_KNIGHT: 
                case BLACK_BISHOP: 
                	score -= 325; 
                	break;
                case WHITE_ROOK:   
                	score += 500; 
                	break;
                case BLACK_ROOK:   
                	score -= 500; 
                	break;
                case WHITE_QUEEN:  
                	score += 900; 
                	break;
                case BLACK_QUEEN:  
                	score -= 900; 
                	break;
                case WHITE_KING:
                case BLACK_KING: 
                case NONE: 
                default:           
                	break;
            }
        }
        return score;
	}

	public Move getLastMove() {
		return lastMove;
	}

	public int getPly() {
		return ply;
	}

	/**
	 * Follows the first child at each level. This board's own lastMove is not included.
	 */
	public List<Move> getMainLine() {
		// Example: a root whose first child A has first child B gives [A's move, B's move]. The
		// walk ends at the first board with no children.
		List<Move> moves = new ArrayList<>();
		Position pointer = this;
		do {
			if(pointer.getChildren().size() > 0) {
				pointer = pointer.getChildren().get(0);
				moves.add(pointer.getLastMove());
			} else {
				pointer = null;
			}
		} while (pointer != null);
		return moves;
	}
	
	public Move getNextMove() {
		// This is the same move that getMainLine starts with.
		return children.size() > 0 ? children.get(0).lastMove : null;
	}

	public Position getParent() {
		return parent;
	}
	
	
	public Piece getPieceAt(int sq) {
		// An index outside 0..63 throws ArrayIndexOutOfBoundsException.
		return squares[sq];
	}

	/**
	 * Every Piece value is a key, NONE included, which stays at 0.
	 */
	public Map<Piece, Integer> getPieceCounts(){
		// Counts are taken from the squares array, not from pieceSquares.
		Map<Piece, Integer> pieceCounts = new HashMap<>();
		for (Piece piece : Piece.values()) {
			pieceCounts.put(piece, Integer.valueOf(0));
		}
		for (int i = 0; i < 64; i ++) {
			if(squares[i] != Piece.NONE) {				
				pieceCounts.put(squares[i], Integer.valueOf(pieceCounts.get(squares[i]) + 1));
			}
		}
		return pieceCounts;
	}

	/**
	 * Returns the internal list, not a copy, so changes to it alter the board's piece lists.
	 */
	public List<Integer> getSquaresFor(Piece piece) {
		// An unknown or null-mapped piece gets a new empty list that is not attached to the board.
		if(pieceSquares.containsKey(piece) && pieceSquares.get(piece) != null) {
			return pieceSquares.get(piece);
		}else {
			return new ArrayList<>();
		}
	}

	/**
	 * Null player info is replaced with a new Triple here only. The other constructors keep or
	 * copy null.
	 */
	public Position(String fen, Triple whiteInfo, Triple blackInfo) {
		// setFen runs first, so an invalid string throws before any info is stored.
		setFen(fen);
		whiteInfo = (whiteInfo == null) ? new Triple() : whiteInfo;
		blackInfo = (blackInfo == null) ? new Triple() : blackInfo;
		this.whiteInfo = whiteInfo;
		this.blackInfo = blackInfo;
	}
	
	
	/**
	 * The stored hash is taken as is, not recomputed. Each rebuilt child gets this board as its
	 * parent.
	 */
	public Position(SearchNode fen) {
		// clearBoard must run before the pieces are placed, because setPiece looks up each piece's
		// list.
		clearBoard();
        Piece[] nodes = fen.getNodes();
        for (int i = 0; i < 64; i++) {
            setPiece(i, nodes[i]);
        }
        this.castlingRights =fen.getCount(); // 4 bits: KQkq
        this.enPassantSquare = fen.getWidth(); // en-passant target square index or -1
        this.hash = fen.getTimestamp(); // Zobrist hash
        this.halfmoveClock = fen.getHeight(); // halfmove clock
        this.ply = fen.getIndex(); // half-moves since game start
        this.sideToMove = fen.getState();
        this.lastMove = fen.getPlayer() == null ? null : new Move(fen.getPlayer()); 
        this.whiteInfo = fen.getLastMove() == null ? null : new Triple(fen.getLastMove());
        this.blackInfo = fen.getMove() == null ? null : new Triple(fen.getMove());

        if(fen.getChildren() != null) {
        	for (SearchNode child : fen.getChildren()) {
                Position newChild = new Position(child);
                // The parent link is set after the child is fully built, because the child's own
                // constructor leaves it null.
                newChild.parent = this;
                this.children.add(newChild);
            }
        }
        if(fen.getCells() != null) {
        	for(BoardChange change : fen.getCells()) {
        		this.changes.add(new BoardChange(change));
        	}
        }
	}

	/**
	 * The subtree is deep-copied with parent links set, but this copy's own parent stays null, so
	 * its getMoveHistory is empty.
	 */
	public Position(Position board) {
		clearBoard();
		for(int i = 0; i < 64; i++) {
	        this.setPiece(i, board.squares[i]);
		}
        this.castlingRights = board.castlingRights; // 4 bits: KQkq
        this.enPassantSquare = board.enPassantSquare; // en-passant target square index or -1
        this.halfmoveClock = board.halfmoveClock; // halfmove clock
        // The hash is copied as is, as in the SearchNode constructor.
        this.hash = board.hash;
        this.ply = board.ply; // half-moves since game start
        this.sideToMove = board.sideToMove;
        if(board.whiteInfo != null) {
        	this.whiteInfo = new Triple(board.whiteInfo);
        }
        if(board.blackInfo != null) {
        	this.blackInfo = new Triple(board.blackInfo);
        }
        if(board.lastMove != null) {        	
        	this.lastMove = new Move(board.lastMove);
        }

        // The cached legal moves are carried over, so getLegalMoves on the copy does not
        // regenerate them.
        if(board.legalMoves != null) {
        	legalMoves = new HashSet<>();
        	for (Move move : board.legalMoves) {
				legalMoves.add(new Move(move));
			}
		}

        if(board.children != null) {
        	for (Position child : board.children) {
                Position newChild = new Position(child);
                newChild.parent = this;
                this.children.add(newChild);
            }
        }
        if(board.getChangeList() != null) {
        	for(BoardChange change : board.getChangeList()) {
        		this.changes.add(new BoardChange(change));
        	}
        }
	}

	/**
	 * Builds the position after move from parent without changing parent. The move is taken to
	 * belong to parent's side to move, which also decides the castling rook.
	 */
	protected Position(Position parent, Move move) {
		// clearBoard runs first so the piece lists exist. lastMove is set after it, because
		// clearBoard resets lastMove to null.
		clearBoard();
		this.parent = parent;
		this.lastMove = move; 
		
		// The parent's board is copied in full, and only the squares the move touches are changed
		// below.
		for(int i = 0; i < 64; i++) {
	        this.setPiece(i, parent.squares[i]);
		}
        Integer from = move.getFrom();
        Integer to = move.getTo();
        Piece movedPiece = move.getPiece();
        Piece capturedPiece = move.getCaptured();
        MoveType type = move.getMoveType();
        // En passant is excluded because the captured pawn is not on the target square; it is
        // removed separately below.
        boolean isCapture = (capturedPiece != Piece.NONE) && type != MoveType.EN_PASSANT;
        boolean promo_knight = type == MoveType.PROMOTE_KNIGHT;
        boolean promo_rook   = type == MoveType.PROMOTE_ROOK;
        boolean promo_bishop = type == MoveType.PROMOTE_BISHOP;
        boolean promo_queen  = type == MoveType.PROMOTE_QUEEN;

        // Move the piece (remove from source, place on target)
        Piece newPiece = movedPiece;
        // Handle promotion: replace with the promoted piece type
        squares[from] = Piece.NONE;
        // from is an Integer, so List.remove(Object) removes that square value. With an int it
        // would remove by index.
        pieceSquares.get(movedPiece).remove(from);
        // Starts from the parent's rights. The castling, king and rook steps below only clear bits
        // and never set them.
        castlingRights = parent.castlingRights;
        // A promotion puts the new piece kind, in the mover's colour, on the target. One
        // changePiece entry records both the move and the replacement.
        if (promo_knight) {
            // Promote pawn to knight (with the pawn's color)
        	newPiece = (movedPiece.isWhite()) ? Piece.WHITE_KNIGHT : Piece.BLACK_KNIGHT;
            squares[to] = newPiece;
            pieceSquares.get(newPiece).add(to);
            changes.add(BoardChange.changePiece(from, to, movedPiece, newPiece));
        } else if (promo_rook) {
            // Promote pawn to rook
        	newPiece = (movedPiece.isWhite()) ? Piece.WHITE_ROOK : Piece.BLACK_ROOK;
            squares[to] = newPiece;
            pieceSquares.get(newPiece).add(to);
            changes.add(BoardChange.changePiece(from, to, movedPiece, newPiece));
        } else if (promo_bishop) {
            // Promote pawn to bishop
        	newPiece = (movedPiece.isWhite()) ? Piece.WHITE_BISHOP : Piece.BLACK_BISHOP;
            squares[to] = newPiece;
            pieceSquares.get(newPiece).add(to);
            changes.add(BoardChange.changePiece(from, to, movedPiece, newPiece));
        } else if (promo_queen) {
            // Promote pawn to queen
        	newPiece = (movedPiece.isWhite()) ? Piece.WHITE_QUEEN : Piece.BLACK_QUEEN;
            squares[to] = newPiece;
            pieceSquares.get(newPiece).add(to);
            changes.add(BoardChange.changePiece(from, to, movedPiece, newPiece));
        } else {
            // If not promotion, just place the piece on new square
        	newPiece = movedPiece;
        	squares[to] = movedPiece;
            pieceSquares.get(newPiece).add(to);
            changes.add(BoardChange.movePiece(from, to, newPiece));
        }
        // squares[to] already holds the mover, so only the captured piece's list entry is left to
        // remove.
        if (isCapture) {
        	// to is an Integer, so this removes the square value from the captured piece's list
        	// rather than an index.
        	pieceSquares.get(capturedPiece).remove(to);
            changes.add(BoardChange.removePiece(to, capturedPiece));
        }
        
        // En-passant capture: remove the enemy pawn that was skipped by the double move
        if (type == MoveType.EN_PASSANT) {
            // The captured pawn stands one rank behind the target from the mover's side. Example:
            // a white pawn arriving on 43 (d6) removes the black pawn on 35 (d5).
            if (movedPiece == Piece.WHITE_PAWN) {
                // White captured the black pawn (now white pawn moved to target)
                int capSq = to - 8;
                squares[capSq] = Piece.NONE;
                Piece capturedSQ = Piece.BLACK_PAWN;
                pieceSquares.get(capturedSQ).remove(Integer.valueOf(capSq));
                changes.add(BoardChange.removePiece(capSq, capturedSQ));
            } else {
                // Black captured the white pawn
                int capSq = to + 8;
                squares[capSq] = Piece.NONE;
                Piece capturedSQ = Piece.WHITE_PAWN;
                pieceSquares.get(capturedSQ).remove(Integer.valueOf(capSq));
                changes.add(BoardChange.removePiece(capSq, capturedSQ));
            }
        } else if (type == MoveType.KING_SIDE_CASTLE || type == MoveType.QUEEN_SIDE_CASTLE) {
            // For castling, also move the appropriate rook
        	int rookFrom = rookFromSquare(parent.sideToMove, type);
            int rookTo = rookToSquare(parent.sideToMove, type);
            squares[rookTo] = squares[rookFrom];
            squares[rookFrom] = Piece.NONE;
            if(parent.sideToMove == PieceColor.WHITE) {
            	pieceSquares.get(Piece.WHITE_ROOK).remove(Integer.valueOf(rookFrom));
            	pieceSquares.get(Piece.WHITE_ROOK).add(Integer.valueOf(rookTo));
            	changes.add(BoardChange.movePiece(rookFrom, rookTo, Piece.WHITE_ROOK));
            } else {
            	pieceSquares.get(Piece.BLACK_ROOK).remove(Integer.valueOf(rookFrom));
            	pieceSquares.get(Piece.BLACK_ROOK).add(Integer.valueOf(rookTo));
            	changes.add(BoardChange.movePiece(rookFrom, rookTo, Piece.BLACK_ROOK));
            }
            // Remove castling rights for that side
            if (parent.sideToMove == PieceColor.WHITE) {
                castlingRights &= ~0b0011; // clear white side flags
            } else {
                castlingRights &= ~0b1100; // clear black side flags
            }
        }

        // Update castling rights for king/rook moves or rook captures
        // If a king or rook moved or was captured, remove corresponding castling rights
        // King moves remove both castling rights for that color
        if (movedPiece == Piece.WHITE_KING) { castlingRights &= ~0b0011; }
        // A king move clears both bits of its colour. For example, ~0b1100 keeps only White's bits
        // 0 and 1.
        if (movedPiece == Piece.BLACK_KING) { castlingRights &= ~0b1100; }
        // Rook moves or captured rook remove specific castling right
        if ((movedPiece == Piece.WHITE_ROOK && from == 7) || (capturedPiece == Piece.WHITE_ROOK && to == 7)) {
            castlingRights &= ~0b0001; // white kingside rook moved or captured
        }
        // Home rook squares 7, 0, 63 and 56 are h1, a1, h8 and a8. A rook that leaves one of them,
        // or is captured on one, clears only that corner's bit.
        if ((movedPiece == Piece.WHITE_ROOK && from == 0) || (capturedPiece == Piece.WHITE_ROOK && to == 0)) {
            castlingRights &= ~0b0010; // white queenside
        }
        if ((movedPiece == Piece.BLACK_ROOK && from == 63) || (capturedPiece == Piece.BLACK_ROOK && to == 63)) {
            castlingRights &= ~0b0100; // black kingside
        }
        if ((movedPiece == Piece.BLACK_ROOK && from == 56) || (capturedPiece == Piece.BLACK_ROOK && to == 56)) {
            castlingRights &= ~0b1000; // black queenside
        }

        // Update en-passant target square if double pawn push
        ply = parent.ply + 1;
        // The target square is set on every double push, whether or not an enemy pawn can capture.
        if (type == MoveType.PAWN_DOUBLE_PUSH) {
            if (parent.sideToMove == PieceColor.WHITE) {
                // The square passed over, for example e2 (12) + 8 = e3 (20).
                enPassantSquare = from + 8;
            } else {
                // For Black the skipped square is one rank lower, for example e7 (52) - 8 = e6
                // (44).
                enPassantSquare = from - 8;
            }
        } else {
        	enPassantSquare = -1;
        }
        // The side flips before the hash is computed below, because computeHash reads sideToMove
        // and the en-passant square.
        sideToMove = parent.sideToMove == PieceColor.WHITE ? PieceColor.BLACK : PieceColor.WHITE;
        
        // Hash of this position
        hash = computeHash();
        
        // Update the halfmove clock
        if (isCapture || type.isPromotion()
            || movedPiece == Piece.WHITE_PAWN || movedPiece == Piece.BLACK_PAWN ){
            // Capture, promotion or pawn move: reset halfmove clock
            halfmoveClock = 0;
        } else {
            // Any other move adds one to the parent's clock, so a knight move from a clock of 3
            // gives 4.
            halfmoveClock = parent.halfmoveClock + 1;
        }
    }

	public Position(Position board, Move move, Triple play) {
		// this(board, move) never sets whiteInfo or blackInfo, so both are still null until the
		// lines below assign them.
		this(board, move);
		// The Triple of the side that made the move is replaced by play or, when play is null, by
		// a copy of the parent's. The other side's Triple is copied unchanged.
		if(board.getSideToMove() == PieceColor.WHITE) {				
			play  = (play == null) ? (board.whiteInfo != null ? new Triple(board.whiteInfo) : null) : play;
			this.whiteInfo = play;
			this.blackInfo = board.blackInfo != null ? new Triple(board.blackInfo) : null;
		}else {
			this.whiteInfo = board.whiteInfo != null ? new Triple(board.whiteInfo) : null;
			play  = (play == null) ? (board.blackInfo != null ? new Triple(board.blackInfo) : null) : play;
			this.blackInfo = play;
		}
	}

	public Position(Position board, Move move, Triple whiteInfo, Triple blackInfo) {
		// Non-null Triples passed in are stored as the same objects, not copies.
		this(board, move);
		// Each null argument falls back to a copy of the parent's value, and stays null if the
		// parent's is null.
		whiteInfo  = (whiteInfo == null) ? (board.whiteInfo != null ? new Triple(board.whiteInfo) : null) : whiteInfo;
		blackInfo  = (blackInfo == null) ? (board.blackInfo != null ? new Triple(board.blackInfo) : null) : blackInfo;
		this.whiteInfo = whiteInfo;
		this.blackInfo = blackInfo;
	}

}
