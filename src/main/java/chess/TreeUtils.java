/*
 * Flattens a Position subtree into a depth-first list with each parent before its children, and
 * maps between positions and indexes in that list. The parent itself sits at index 0.
 */
package chess;

import java.util.ArrayList;
import java.util.List;

public class TreeUtils
{
  // Collects the node and all its descendants in depth-first order
  private static void collectNodes(final List<Position> list, final Position node)
  {
    list.add(node);
    for(final Position child : node.getChildren())
    {
      collectNodes(list, child);
    }
  }

  private static List<Position> listDescendants(final Position node)
  {
    final List<Position> list = new ArrayList<>();
    collectNodes(list, node);
    return list;
  }

  /**
   * Rebuilds the list on every call; -1 means child is absent.
   */
  public static int indexOfDescendant(final Position parent, final Position child)
  {
    return listDescendants(parent).indexOf(child);
  }

  /**
   * An index past the subtree size throws IndexOutOfBoundsException.
   */
  public static Position getDescendant(final Position parent, final int index)
  {
    return listDescendants(parent).get(index);
  }
}
