/*
 * Declares the board operations the game code relies on: players and turns, piece queries, moves
 * and edits, a Position tree with a root and a current node, and board listeners. BoardFactory
 * returns ChessGame instances through this type.
 */
package chess;

import java.util.List;
import java.util.Set;

public interface Board
{
  boolean setPlayerActive(int index, boolean value);

  String getName();

  int getSize();

  Move getDefaultPlayer();

  List<Move> getPlayers();

  Iterable<Piece> getActivePieces();

  Iterable<Piece> getCaptured();

  Iterable<Piece> getLivePieces();

  Iterable<Piece> getPieces();

  boolean isValid();

  GameSnapshot getRules();

  float getScore();

  int getPhase();

  boolean isOver();

  boolean isLocked();

  Move getCurrentPlayer();

  boolean isFinished();

  void reset();

  void movePiece(Move player, Triple s1, Triple s2, boolean capture);

  boolean canMove(Triple s1, Triple s2);

  void assignSquare(Move player, Triple xyz, boolean unassign);

  boolean contains(Position board);

  Set<Move> getSquaresInRange(int ignored, int square, MoveType type);

  Set<Move> getRegion(int square, int type);

  Piece getPieceAt(int square);

  Set<Move> getReachable(int ignored);

  Set<Move> getOccupied();

  int getTurn();

  boolean tryEnable(boolean enable);

  boolean confirm(boolean confirmed);

  /**
   * The current node and the root are Positions, the nodes that TreeUtils walks by index.
   */
  Position getCurrentNode();

  Position getRoot();

  /**
   * Redeclaring clone here makes it public with a Board result, so every implementation must
   * override Object's protected clone as public.
   */
  Board clone();

  void removeListener(BoardListener listener);

  PieceColor getMode();

  boolean isRunning();

  boolean placePiece(String type, Triple type1, Triple square);

  void addListener(BoardListener listener);

  String getLabel();

  List<Move> getOpponents();

  boolean applyEdit(boolean write);

  CheckStatus getSettings();

  void setClocks(Triple white, Triple black);
}
