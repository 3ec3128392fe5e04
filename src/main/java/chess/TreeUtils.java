package chess;

import java.util.ArrayList;
import java.util.List;

public class TreeUtils
{
  // Collects the node and all its descendants in depth-first order
  private static void collectNodes(final List<Board2> list, final Board2 node)
  {
    list.add(node);
    for(final Board2 child : node.getChildren())
    {
      collectNodes(list, child);
    }
  }

  private static List<Board2> listDescendants(final Board2 node)
  {
    final List<Board2> list = new ArrayList<>();
    collectNodes(list, node);
    return list;
  }

  /**
   * Returns the position in preorder, with parent at 0, or -1 when there is no equal node. The
   * list is rebuilt on every call.
   */
  public static int indexOfDescendant(final Board2 parent, final Board2 child)
  {
    return listDescendants(parent).indexOf(child);
  }

  public static Board2 getDescendant(final Board2 parent, final int index)
  {
    // Throws IndexOutOfBoundsException unless 0 <= index < the descendant count.
    return listDescendants(parent).get(index);
  }
}
