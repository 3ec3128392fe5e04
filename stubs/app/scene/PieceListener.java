package app.scene;

/*
 * Stands in for the 3D renderer's core, which is not part of this source tree: told when a
 * BoardPiece has left the board.
 */
public interface PieceListener {
    void onPieceLeft(BoardPiece piece);
}
