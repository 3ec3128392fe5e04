/*
 * Gives write access to Position state for building or editing a position. Each setter stores
 * straight into an inherited field, and the constructors only pass their arguments on to Position.
 * Four flag setters share castlingRights, one bit each.
 */
package chess;

public class EditableNode extends Position
{
  public EditableNode(Triple size, Triple occupied)
  {
    super(size, occupied);
  }

  @Override
  public void clearBoard()
  {
    super.clearBoard();
  }

  public void clearSquare(int index)
  {
    removePiece(index);
  }

  public void setLocked(boolean value)
  {
    // Only bit 4 changes: OR sets it and AND with the complement clears it, so the other three
    // flag bits survive.
    if(value)
      castlingRights |= 4;
    else castlingRights &= ~4;
  }

  public void setHidden(boolean value)
  {
    if(value)
      castlingRights |= 8;
    else castlingRights &= ~8;
  }

  public void setMode(PieceColor value)
  {
    sideToMove = value;
  }

  public void setX(int value)
  {
    enPassantSquare = value;
  }

  public void setY(int value)
  {
    halfmoveClock = value;
  }

  /**
   * Writes the fullmove number as half-moves since game start, as the FEN reader does.
   */
  public void setMoveNumber(int value)
  {
    // Reads sideToMove, so call setMode first; for example, move number 3 with black to move gives
    // (3 - 1) * 2 + 1 = 5.
    ply = (value - 1) * 2 + (sideToMove == PieceColor.BLACK ? 1 : 0);
  }

  public void putPiece(int index, Piece piece)
  {
    setPiece(index, piece);
  }

  public void setVisible(boolean value)
  {
    if(value)
      castlingRights |= 1;
    else castlingRights &= ~1;
  }

  public void setEnabled(boolean value)
  {
    if(value)
      castlingRights |= 2;
    else castlingRights &= ~2;
  }

  public EditableNode(Position root, Move player, Triple depth)
  {
    super(root, player, depth);
  }

  public EditableNode(Position root, Move player, Triple depth, Triple depthSquare)
  {
    super(root, player, depth, depthSquare);
  }

  public EditableNode(String name, Triple size, Triple occupied)
  {
    super(name, size, occupied);
  }

  public EditableNode(Position root)
  {
    super(root);
  }

  public EditableNode(SearchNode root)
  {
    super(root);
  }
}
