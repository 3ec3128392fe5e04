/*
 * Implements Board by handing almost every query to the Position at currentNode, whose parent and
 * children links form the game tree. movePiece and assignSquare build a child through a protected
 * factory and make it current. tryEnable and undoMove step to the parent and confirm steps to the
 * first child, while contains and setPlayerActive combine those steps. Single steps fire
 * BOARD_CHANGED with a change list, longer jumps fire BOARD_INVALIDATED, and replacing the tree
 * fires BOARD_RESET. getRules and the snapshot constructor save and restore the tree together with
 * the TreeUtils index of the current node below the root.
 */
package chess;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Keeps a tree of Positions: rootNode is the starting position and currentNode the one
 * shown. Moving around the game only moves currentNode, while a reset replaces the whole tree.
 * Changes to the listener list and notifications share one lock.
 */
public class ChessGame implements Board
{
    /**
     * addListener keeps this list free of duplicates, and every add, remove and dispatch holds
     * lock.
     */
    private final List<BoardListener> listeners = new ArrayList();
    private final Object lock = new Object();
    /**
     * Both reset paths set this to true; isOver returns it, and snapshots and copies carry it
     * over.
     */
    protected boolean started;
    protected Position rootNode;
    protected Position currentNode;

    /**
     * started is cleared and then set true at once by resetBoard; the listener list is still
     * empty, so the reset event reaches no one.
     */
    public ChessGame(final Triple from, final Triple to)
    {
        this.started = false;
        this.resetBoard(from, to, true);
    }

    /**
     * The new node goes to the end of currentNode's children, so existing branches stay. confirm
     * follows only index 0, so a branch added beside an existing child is reached through
     * contains.
     */
    private void appendNode(final Position board, final boolean shouldNotify)
    {
        this.currentNode.getChildren().add(board);
        this.currentNode = board;
        if (shouldNotify)
        {
            this.fireEvent(BoardEvent.BOARD_CHANGED, board.getChangeList());
        }
    }

    /**
     * Depth-first search under root that sets currentNode on a match, and anyMatch stops the walk
     * there. If nothing matches, currentNode stays as it was and false comes back.
     */
    private boolean seekNode(final Position targetNode, final Position root)
    {
        if (root == targetNode)
        {
            this.currentNode = targetNode;
            return true;
        }
        return root.getChildren().stream().anyMatch((child) ->
        {
            return this.seekNode(targetNode, child);
        });
    }

    /**
     * Builds a fresh root from the two Triples, and setRoot drops the old tree; the method returns
     * true unconditionally.
     */
    private boolean resetBoard(final Triple from, final Triple to, final boolean shouldNotify)
    {
        final Position root = this.createNode(from, to);
        this.setRoot(root);
        this.started = true;
        if (shouldNotify)
        {
            this.fireEvent(BoardEvent.BOARD_RESET);
        }
        return true;
    }

    private boolean resetFromFen(final String fen, final Triple from, final Triple to, final boolean shouldNotify)
    {
        final Position root = this.createNodeFromFen(fen, from, to);
        this.setRoot(root);
        this.started = true;
        if (shouldNotify)
        {
            this.fireEvent(BoardEvent.BOARD_RESET);
        }
        return true;
    }

    @Override
    public boolean isFinished()
    {
        // true when a position hash occurs at least three times
        Position node = this.currentNode;
        // The walk starts at the current position, which counts too. Any hash reaching three
        // counts qualifies, not only the current one. Example: hashes A, B, A, B, A give A a count
        // of 3 and return true.
        final Map<Long, Integer> counts = new HashMap<>();
        // The walk climbs parent links up to the root, so it counts only the line that led to the
        // current node and no side branches.
        while (node != null)
        {
            final long hash = node.getHash();
            if (!counts.containsKey(hash))
            {
                counts.put(hash, 1);
            }
            else
            {
                int count = counts.get(hash);
                counts.put(hash, count + 1);
            }
            node = node.getParent();
        }
        return counts.keySet().stream().anyMatch((key) ->
        {
            return counts.get(key) >= 3;
        });
    }

    /**
     * FEN of the current node, whereas getName gives the root's FEN.
     */
    @Override
    public String getLabel()
    {
        return this.currentNode.toFen();
    }

    @Override
    public int getSize()
    {
        return this.currentNode.getPly();
    }

    /**
     * Lists the white pieces missing from a set of 8 pawns, 2 knights, 2 bishops, 2 rooks and 1
     * queen, queen first. Example: 6 pawns and 1 rook, with the rest complete, give WHITE_ROOK,
     * WHITE_PAWN, WHITE_PAWN. A count above the starting number makes the difference negative, so
     * nothing is added. The map must hold every piece key, because unboxing a missing one throws.
     */
    @Override
    public Iterable<Piece> getPieces()
    {
        final Map<Piece, Integer> pieces = this.currentNode.getPieceCounts();
        final int P = 8 - pieces.get(Piece.WHITE_PAWN);
        final int N = 2 - pieces.get(Piece.WHITE_KNIGHT);
        final int B = 2 - pieces.get(Piece.WHITE_BISHOP);
        final int R = 2 - pieces.get(Piece.WHITE_ROOK);
        final int Q = 1 - pieces.get(Piece.WHITE_QUEEN);
        final List<Piece> result = new ArrayList<>();
        for (int i = Q; i > 0; i--)
        {
            result.add(Piece.WHITE_QUEEN);
        }
        for (int i = R; i > 0; i--)
        {
            result.add(Piece.WHITE_ROOK);
        }
        for (int i = B; i > 0; i--)
        {
            result.add(Piece.WHITE_BISHOP);
        }
        for (int i = N; i > 0; i--)
        {
            result.add(Piece.WHITE_KNIGHT);
        }
        for (int i = P; i > 0; i--)
        {
            result.add(Piece.WHITE_PAWN);
        }
        return result;
    }

    /**
     * True when the current node has a parent, that is, when it is not the root.
     */
    @Override
    public boolean isLocked()
    {
        return this.currentNode.getParent() != null;
    }

    /**
     * True when the current node has at least one child for confirm to step into.
     */
    @Override
    public boolean isValid()
    {
        return this.currentNode.getChildren().size() > 0;
    }

    @Override
    public Set<Move> getReachable(final int atomIndex)
    {
        return this.currentNode.getMovesFrom(atomIndex);
    }

    /**
     * Takes back one ply through undoMove only when getPhase is above 0; undoMove has no parent
     * check of its own, so this test is its guard.
     */
    @Override
    public boolean applyEdit(final boolean shouldNotify)
    {
        if (this.getPhase() > 0)
        {
            this.undoMove(null, shouldNotify);
            return true;
        }
        return false;
    }

    /**
     * Lists white's surplus over black for each piece type, queen first. Example: rooks 2 against
     * 1 and pawns 5 against 6 yield one WHITE_ROOK, and black's extra pawn adds nothing here.
     */
    @Override
    public Iterable<Piece> getActivePieces()
    {
        final Map<Piece, Integer> pieces = this.currentNode.getPieceCounts();
        final int P = pieces.get(Piece.WHITE_PAWN) - pieces.get(Piece.BLACK_PAWN);
        final int N = pieces.get(Piece.WHITE_KNIGHT) - pieces.get(Piece.BLACK_KNIGHT);
        final int B = pieces.get(Piece.WHITE_BISHOP) - pieces.get(Piece.BLACK_BISHOP);
        final int R = pieces.get(Piece.WHITE_ROOK) - pieces.get(Piece.BLACK_ROOK);
        final int Q = pieces.get(Piece.WHITE_QUEEN) - pieces.get(Piece.BLACK_QUEEN);
        final List<Piece> result = new ArrayList<>();
        for (int i = Q; i > 0; i--)
        {
            result.add(Piece.WHITE_QUEEN);
        }
        for (int i = R; i > 0; i--)
        {
            result.add(Piece.WHITE_ROOK);
        }
        for (int i = B; i > 0; i--)
        {
            result.add(Piece.WHITE_BISHOP);
        }
        for (int i = N; i > 0; i--)
        {
            result.add(Piece.WHITE_KNIGHT);
        }
        for (int i = P; i > 0; i--)
        {
            result.add(Piece.WHITE_PAWN);
        }
        return result;
    }

    /**
     * Steps back to the parent. The event carries getChanges of the node being left, not of the
     * new current node. Returns false at the root.
     */
    @Override
    public boolean tryEnable(final boolean shouldNotify)
    {
        if (this.isLocked())
        {
            final List<BoardChange> changes = this.currentNode.getChanges();
            this.currentNode = this.currentNode.getParent();
            if (shouldNotify)
            {
                this.fireEvent(BoardEvent.BOARD_CHANGED, changes);
            }
            return true;
        }
        return false;
    }

    /**
     * Both Triples go to createChildNodeWithCounts, and the result becomes the current node.
     */
    @Override
    public void movePiece(final Move source, final Triple from, final Triple to, final boolean shouldNotify)
    {
        final Position node = this.createChildNodeWithCounts(
                this.currentNode, source, from, to);
        this.appendNode(node, shouldNotify);
    }

    @Override
    public void addListener(final BoardListener listener)
    {
        synchronized (this.lock)
        {
            if (!this.listeners.contains(listener))
            {
                this.listeners.add(listener);
            }
        }
    }

    /**
     * Mirror of getActivePieces that lists black's surplus over white as black pieces.
     */
    @Override
    public Iterable<Piece> getCaptured()
    {
        final Map<Piece, Integer> pieces = this.currentNode.getPieceCounts();
        final int P = pieces.get(Piece.BLACK_PAWN) - pieces.get(Piece.WHITE_PAWN);
        final int N = pieces.get(Piece.BLACK_KNIGHT) - pieces.get(Piece.WHITE_KNIGHT);
        final int B = pieces.get(Piece.BLACK_BISHOP) - pieces.get(Piece.WHITE_BISHOP);
        final int R = pieces.get(Piece.BLACK_ROOK) - pieces.get(Piece.WHITE_ROOK);
        final int Q = pieces.get(Piece.BLACK_QUEEN) - pieces.get(Piece.WHITE_QUEEN);
        final List<Piece> result = new ArrayList<>();
        for (int i = Q; i > 0; i--)
        {
            result.add(Piece.BLACK_QUEEN);
        }
        for (int i = R; i > 0; i--)
        {
            result.add(Piece.BLACK_ROOK);
        }
        for (int i = B; i > 0; i--)
        {
            result.add(Piece.BLACK_BISHOP);
        }
        for (int i = N; i > 0; i--)
        {
            result.add(Piece.BLACK_KNIGHT);
        }
        for (int i = P; i > 0; i--)
        {
            result.add(Piece.BLACK_PAWN);
        }
        return result;
    }

    /**
     * Replaces the whole tree with a fresh root, fires BOARD_RESET and returns true; it neither
     * tests nor makes a move.
     */
    @Override
    public boolean canMove(final Triple from, final Triple to)
    {
        return this.resetBoard(from, to, true);
    }

    /**
     * Returns currentNode, while getCurrentNode returns rootNode; the copy constructor relies on
     * this pairing.
     */
    @Override
    public Position getRoot()
    {
        return this.currentNode;
    }

    @Override
    public Set<Move> getOccupied()
    {
        return this.currentNode.getLegalMoves();
    }

    public boolean canCastleWhiteKingside()
    {
        return this.currentNode.canWhiteKingSide();
    }

    public boolean canCastleWhiteQueenside()
    {
        return this.currentNode.canWhiteQueenSide();
    }

    public boolean canCastleBlackKingside()
    {
        return this.currentNode.canBlackKingSide();
    }

    public boolean canCastleBlackQueenside()
    {
        return this.currentNode.canBlackQueenSide();
    }

    /**
     * All node creation in this class goes through these protected factories, so a subclass can
     * supply its own Position objects.
     */
    protected Position createNodeFromFen(final String fen, final Triple from, final Triple to)
    {
        return new Position(fen, from, to);
    }

    protected Position copyNode(final Position root)
    {
        return new Position(root);
    }

    protected Position createChildNode(final Position parent, final Move source, final Triple triple)
    {
        return new Position(parent, source, triple);
    }

    protected Position createChildNodeWithCounts(final Position parent, final Move source, final Triple from, final Triple to)
    {
        return new Position(parent, source, from, to);
    }

    protected Position createNodeFromPosition(final SearchNode root)
    {
        return new Position(root);
    }

    protected Position createNode(final Triple from, final Triple to)
    {
        return new Position(from, to);
    }

    /**
     * plyCount is the TreeUtils index of currentNode below rootNode, which the snapshot
     * constructor passes to getDescendant to find the same node again.
     */
    @Override
    public GameSnapshot getRules()
    {
        final GameSnapshot snapshot = new GameSnapshot();
        snapshot.setStarted(this.started);
        snapshot.setPosition(this.rootNode.snapshot());
        snapshot.setPlyCount(TreeUtils.indexOfDescendant(this.rootNode, this.currentNode));
        return snapshot;
    }

    /**
     * Returns the current node's en passant square.
     */
    public int getNodeCount()
    {
        return this.currentNode.getEnPassantSquare();
    }

    @Override
    public Move getCurrentPlayer()
    {
        return this.currentNode.getNextMove();
    }

    public int getHalfmoveClock()
    {
        return this.currentNode.getHalfmoveClock();
    }

    @Override
    public Board clone()
    {
        return new ChessGame(this);
    }

    public boolean isInCheck()
    {
        return this.currentNode.validate();
    }

    @Override
    public boolean isOver()
    {
        return this.started;
    }

    @Override
    public Iterable<Piece> getLivePieces()
    {
        final Map<Piece, Integer> pieces = this.currentNode.getPieceCounts();
        final int P = 8 - pieces.get(Piece.BLACK_PAWN);
        final int N = 2 - pieces.get(Piece.BLACK_KNIGHT);
        final int B = 2 - pieces.get(Piece.BLACK_BISHOP);
        final int R = 2 - pieces.get(Piece.BLACK_ROOK);
        final int Q = 1 - pieces.get(Piece.BLACK_QUEEN);
        final List<Piece> result = new ArrayList<>();
        for (int i = Q; i > 0; i--)
        {
            result.add(Piece.BLACK_QUEEN);
        }
        for (int i = R; i > 0; i--)
        {
            result.add(Piece.BLACK_ROOK);
        }
        for (int i = B; i > 0; i--)
        {
            result.add(Piece.BLACK_BISHOP);
        }
        for (int i = N; i > 0; i--)
        {
            result.add(Piece.BLACK_KNIGHT);
        }
        for (int i = P; i > 0; i--)
        {
            result.add(Piece.BLACK_PAWN);
        }
        return result;
    }

    /**
     * Both overloads pass null for the arguments they lack, so listeners get arg1 as null for
     * every event fired here.
     */
    protected void fireEvent(final BoardEvent event)
    {
        this.notifyListeners(event, null, null);
    }

    @Override
    public String getName()
    {
        return this.rootNode.toFen();
    }

    protected void fireEvent(final BoardEvent event, final Object payload)
    {
        this.notifyListeners(event, payload, null);
    }

    @Override
    public float getScore()
    {
        return this.currentNode.getMaterialScore();
    }

    /**
     * Listeners run while lock is held, so adding or removing a listener from another thread waits
     * until dispatch ends. A callback must not add or remove listeners: the lock is reentrant, and
     * changing the list during the for-each throws ConcurrentModificationException.
     */
    protected void notifyListeners(final BoardEvent event, final Object arg0, final Object arg1)
    {
        synchronized (this.lock)
        {
            for (final BoardListener listener : this.listeners)
            {
                listener.onBoardEvent(this, event, arg0, arg1);
            }
        }
    }

    /**
     * Moves forward along the first child only, and the event carries that child's getChangeList.
     * Returns false at a leaf.
     */
    @Override
    public boolean confirm(final boolean shouldNotify)
    {
        if (this.isValid())
        {
            final Position node = this.currentNode.getChildren().get(0);
            this.currentNode = node;
            if (shouldNotify)
            {
                this.fireEvent(BoardEvent.BOARD_CHANGED, this.currentNode.getChangeList());
            }
            return true;
        }
        return false;
    }

    /**
     * Pointing both fields at the new node drops every reference to the previous tree.
     */
    protected void setRoot(final Position root)
    {
        this.currentNode = root;
        this.rootNode = root;
    }

    @Override
    public List<Move> getPlayers()
    {
        return this.currentNode.getMoveHistory();
    }

    @Override
    public void removeListener(final BoardListener listener)
    {
        synchronized (this.lock)
        {
            if (this.listeners.contains(listener))
            {
                this.listeners.remove(listener);
            }
        }
    }

    /**
     * Replaces the tree with a root built from fen and fires BOARD_RESET.
     */
    @Override
    public boolean placePiece(final String fen, final Triple from, final Triple to)
    {
        return this.resetFromFen(fen, from, to, true);
    }

    /**
     * Sets the clocks on currentNode alone, not on the rest of the tree.
     */
    @Override
    public void setClocks(final Triple white, final Triple black)
    {
        this.currentNode.setClocks(white, black);
    }

    @Override
    public Set<Move> getSquaresInRange(final int start, final int end, final MoveType m)
    {
        return this.currentNode.getMovesFromToType(start, end, m);
    }

    /**
     * Same step as tryEnable but without its isLocked check; applyEdit guards it with getPhase.
     */
    public void undoMove(final Move move, final boolean shouldNotify)
    {
        final List<BoardChange> changes = this.currentNode.getChanges();
        this.currentNode = this.currentNode.getParent();
        if (shouldNotify)
        {
            this.fireEvent(BoardEvent.BOARD_CHANGED, changes);
        }
    }

    /**
     * Ply of the root node, which getPhase subtracts from the current ply.
     */
    @Override
    public int getTurn()
    {
        return this.rootNode.getPly();
    }

    @Override
    public void assignSquare(final Move move, final Triple coord, final boolean shouldNotify)
    {
        final Position node = this.createChildNode(
                this.currentNode, move, coord);
        this.appendNode(node, shouldNotify);
    }

    /**
     * Only fires BOARD_INVALIDATED and leaves the tree and currentNode as they are; callers use it
     * after jumps that no single change list describes.
     */
    @Override
    public void reset()
    {
        this.fireEvent(BoardEvent.BOARD_INVALIDATED);
    }

    /**
     * Example: a game set up at ply 10 and now at ply 14 gives 4.
     */
    @Override
    public int getPhase()
    {
        return this.getSize() - this.getTurn();
    }

    @Override
    public Piece getPieceAt(final int atomIndex)
    {
        return this.currentNode.getPieceAt(atomIndex);
    }

    /**
     * True once the halfmove clock reaches 100, which is 50 moves by each side, the threshold of
     * the fifty-move rule; a clock of 99 returns false.
     */
    @Override
    public boolean isRunning()
    {
        return this.currentNode.getHalfmoveClock() >= 100;
    }

    @Override
    public CheckStatus getSettings()
    {
        return this.currentNode.getGameStatus();
    }

    @Override
    public Set<Move> getRegion(final int base, final int top)
    {
        return this.currentNode.getMovesFromTo(base, top);
    }

    @Override
    public String toString()
    {
        return this.getLabel();
    }

    /**
     * Moves to node and reports success. The parent and the first child are reached in one
     * notified step. Any other node is found by searching the whole tree from rootNode and
     * announced with BOARD_INVALIDATED. Null, the current node and nodes outside the tree return
     * false and leave currentNode unchanged.
     */
    @Override
    public boolean contains(final Position node)
    {
        if (this.currentNode != node && node != null)
        {
            if (this.currentNode.getParent() == node)
            {
                return this.tryEnable(true);
            }
            if (this.currentNode.getChildren().size() > 0 && this.currentNode.getChildren().get(0) == node)
            {
                return this.confirm(true);
            }
            if (this.seekNode(node, rootNode))
            {
                this.reset();
                return true;
            }
        }
        return false;
    }

    @Override
    public Position getCurrentNode()
    {
        return this.rootNode;
    }

    @Override
    public List<Move> getOpponents()
    {
        return this.currentNode.getMainLine();
    }

    /**
     * step is compared with the size of getMoveHistory and may range from 0 up to history plus
     * main line. Example: with history 3, step 4 calls confirm once, and step 7 calls confirm four
     * times quietly and then reset. A step equal to the current size also takes the last branch
     * and fires reset. The loops end only if each confirm or tryEnable changes the history size by
     * one.
     */
    @Override
    public boolean setPlayerActive(final int step, final boolean shouldNotify)
    {
        if (step >= 0 && step <= this.currentNode.getMoveHistory().size()
                + this.currentNode.getMainLine().size())
        {
            if (this.currentNode.getMoveHistory().size() == step - 1)
            {
                this.confirm(shouldNotify);
                return true;
            }
            else if (this.currentNode.getMoveHistory().size() == step + 1)
            {
                this.tryEnable(shouldNotify);
                return true;
            }
            else
            {
                while (this.currentNode.getMoveHistory().size() < step)
                {
                    this.confirm(false);
                }
                while (this.currentNode.getMoveHistory().size() > step)
                {
                    this.tryEnable(false);
                }
                if (shouldNotify)
                {
                    this.reset();
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public PieceColor getMode()
    {
        return this.currentNode.getSideToMove();
    }

    @Override
    public Move getDefaultPlayer()
    {
        return this.currentNode.getLastMove();
    }

    /**
     * Copies other's root with copyNode, finds other's current node by its TreeUtils index, and
     * takes the node at the same index in the copy; this needs copyNode to copy the children too.
     * Listeners are not copied, so the new game starts with none.
     */
    public ChessGame(final Board other)
    {
        this.started = other.isOver();
        this.rootNode = this.copyNode(other.getCurrentNode());
        int target = TreeUtils.indexOfDescendant(other.getCurrentNode(), other.getRoot());
        this.currentNode = TreeUtils.getDescendant(this.rootNode, target);
    }

    /**
     * Restores what getRules saved, without firing any event.
     */
    public ChessGame(final GameSnapshot snapshot)
    {
        this.started = snapshot.isStarted();
        this.rootNode = this.createNodeFromPosition(snapshot.getPosition());
        this.currentNode = TreeUtils.getDescendant(this.rootNode, snapshot.getPlyCount());
    }

    /**
     * resetFromFen sets started and fires BOARD_RESET to a listener list that is still empty.
     */
    public ChessGame(final String fen, final Triple from, final Triple to)
    {
        this.resetFromFen(fen, from, to, true);
    }

    private static final Logger LOG = Logger.getLogger(ChessGame.class.getSimpleName());
}
