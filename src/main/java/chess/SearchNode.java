/*
 * Holds one search-tree node as plain data. Every field has a getter and a setter, with no checks
 * or derived values. Nothing is computed or validated here, so any agreement between fields is up
 * to the code that fills the object.
 */
package chess;

import java.util.List;

public class SearchNode
{
  /**
   * Object fields start null and numeric fields start zero until a setter runs, because nothing is
   * initialised at construction.
   */
  private Triple move;
  private int count;
  private List<BoardChange> cells;
  private List<SearchNode> children;
  private PieceColor state;
  private int width;
  private int height;
  private Move player;
  private int index;
  private Piece[] nodes;

  private long timestamp;

  private Triple lastMove;

  public Triple getMove()
  {
    return move;
  }

  public int getCount()
  {
    return count;
  }

  public List<BoardChange> getCells()
  {
    return cells;
  }

  public List<SearchNode> getChildren()
  {
    return children;
  }

  public PieceColor getState()
  {
    return state;
  }

  public int getWidth()
  {
    return width;
  }

  public int getHeight()
  {
    return height;
  }

  public Move getPlayer()
  {
    return player;
  }

  public int getIndex()
  {
    return index;
  }

  /**
   * Returns the stored array itself, so writes by the caller change this node's contents.
   */
  public Piece[] getNodes()
  {
    return nodes;
  }

  public long getTimestamp()
  {
    return timestamp;
  }

  public Triple getLastMove()
  {
    return lastMove;
  }

  public void setMove(Triple move)
  {
    this.move = move;
  }

  public void setCount(int count)
  {
    this.count = count;
  }

  public void setCells(List<BoardChange> cells)
  {
    this.cells = cells;
  }

  /**
   * Keeps the caller's list reference, so later changes to that list show through getChildren.
   */
  public void setChildren(List<SearchNode> children)
  {
    this.children = children;
  }

  public void setState(PieceColor state)
  {
    this.state = state;
  }

  public void setWidth(int width)
  {
    this.width = width;
  }

  public void setHeight(int height)
  {
    this.height = height;
  }

  public void setPlayer(Move player)
  {
    this.player = player;
  }

  public void setIndex(int index)
  {
    this.index = index;
  }

  public void setNodes(Piece[] nodes)
  {
    this.nodes = nodes;
  }

  public void setTimestamp(long timestamp)
  {
    this.timestamp = timestamp;
  }

  public void setLastMove(Triple lastMove)
  {
    this.lastMove = lastMove;
  }
}
