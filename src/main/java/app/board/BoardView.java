/*
 * Supplies an EditableNode for every position that the ChessGame base class asks its factory hooks
 * to create. It also keeps the current root as a typed EditableNode, so the public setters below
 * can forward edits and settings to it. setDepth, reloadPosition and setPiece change the pieces on
 * the root and then fire BOARD_RESET, while the other setters only forward a value. The board
 * field is filled by setRoot or by the snapshot constructor, so it must hold an EditableNode
 * before any forwarding method runs.
 */
package app.board;

import chess.Position;
import chess.BoardEvent;
import chess.ChessGame;
import chess.PieceColor;
import chess.EditableNode;
import chess.GameSnapshot;
import chess.Move;
import chess.Piece;
import chess.SearchNode;
import chess.Triple;

public class BoardView extends ChessGame {

    /**
     * Typed reference to the root node; null until an EditableNode root has been seen.
     */
    private EditableNode board;

    public BoardView() {
        super(null, null);
    }

    @Override
    protected Position createNodeFromFen(String fen, Triple advancedRules, Triple pretty) {
        return new EditableNode(fen, advancedRules, pretty);
    }

    @Override
    protected Position copyNode(Position node) {
        return new EditableNode(node);
    }

    @Override
    protected Position createChildNode(Position parent, Move move, Triple prettyBoard) {
        return new EditableNode(parent, move, prettyBoard);
    }

    @Override
    protected Position createChildNodeWithCounts(Position parent, Move move, Triple advancedRules, Triple prettyBoard) {
        return new EditableNode(parent, move, advancedRules, prettyBoard);
    }

    @Override
    protected Position createNodeFromPosition(SearchNode position) {
        return new EditableNode(position);
    }

    @Override
    protected Position createNode(Triple advancedRules, Triple prettyBoard) {
        return new EditableNode(advancedRules, prettyBoard);
    }

    @Override
    protected void setRoot(Position node) {
        // For any other Position the field keeps its earlier value, and the editing methods act on
        // that node instead.
        super.setRoot(node);
        // keep a typed reference for the editing methods below
        if (node instanceof EditableNode) {
            this.board = (EditableNode) node;
        }
    }

    /**
     * Clears the square at the given index on the root node, then fires BOARD_RESET to announce
     * the changed position.
     */
    public void setDepth(int moveCount) {
        board.clearSquare(moveCount);
        fireEvent(BoardEvent.BOARD_RESET);
    }

    /**
     * Empties the whole root board before firing BOARD_RESET, in the same order as setDepth.
     */
    public void reloadPosition() {
        board.clearBoard();
        fireEvent(BoardEvent.BOARD_RESET);
    }

    public int getMoveNumber() {
        // Integer division: a size of 0 or 1 gives 1, and a size of 2 or 3 gives 2.
        return getSize() / 2 + 1;
    }

    public void setDelay(int moveNumber) {
        board.setMoveNumber(moveNumber);
    }

    public void setVisible(boolean visible) {
        board.setVisible(visible);
    }

    public void setEnabled(boolean blindfoldMode) {
        board.setEnabled(blindfoldMode);
    }

    public void setMode(PieceColor color) {
        board.setMode(color);
    }

    public void setX(int boardTheme) {
        board.setX(boardTheme);
    }

    public void setY(int pieceTheme) {
        board.setY(pieceTheme);
    }

    public void setPiece(Piece piece, int x) {
        // putPiece takes its arguments in the other order, with the square index first and the
        // piece second.
        board.putPiece(x, piece);
        fireEvent(BoardEvent.BOARD_RESET);
    }

    public void setLocked(boolean enabled) {
        board.setLocked(enabled);
    }

    public void setHidden(boolean enabled) {
        board.setHidden(enabled);
    }

    public BoardView(GameSnapshot gameSnapshot) {
        super(gameSnapshot);
        // Reads the node the base constructor built from the snapshot; board stays null if that
        // node is not an EditableNode.
        Position node = this.currentNode;
        if (node instanceof EditableNode) {
            this.board = (EditableNode) node;
        }
    }
}
