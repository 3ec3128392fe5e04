package app.eco;

import android.util.SparseArray;

import com.calvelix.chess.eco.ECOPosition;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import chess.Move;

/**
 * A tree of known openings with a method for resolving them from a given move sequence.
 */
public class OpeningTree {

  /**
   * Built once in the constructor and never replaced. A fresh tree is needed to load a different
   * library.
   */
  private final Branch root;
  private int variationCount;

  /**
   * Creates a new opening tree using the root branch held in the given JSON object.
   * @param jsonObject JSON object containing the tree.
   * @throws JSONException Thrown if the JSONObject is not valid.
   */
  public OpeningTree(final JSONObject jsonObject) throws JSONException {
    this.root = new BranchNode(jsonObject.getJSONObject("r"));
    this.variationCount = jsonObject.getInt("c");
  }

  /**
   * Traverses an opening tree by sequentially transiting branches keyed to each of the specified
   * moves and returns the greatest depth opening position for which the specified move sequence
   * matches.
   * @param movesToResolve Moves to resolve an opening position for.
   * @return The greatest depth opening position for which the specified move sequence matches.
   */
  public ECOPosition findPosition(final List<Move> movesToResolve) {
    // The root is not an OpeningPosition, so the root is returned when the first move has no
    // matching child.
    ECOPosition result = root;
    ECOPosition position = result;
    Iterator<Move> movesIterator = movesToResolve.iterator();
    // Traversal stops at the first unmatched move or at a non-branch position. Any remaining moves
    // are ignored.
    while (movesIterator.hasNext() && result instanceof Branch) {
      final Move move = movesIterator.next();
      SparseArray<ECOPosition> moves = ((Branch)result).getChildren();
      if (moves != null) {
        result = moves.get(move.pack());
        if (result == null) {
          break;
        }
      }
      else {
        break;
      }
      // Only a non-empty code replaces the answer, so unnamed intermediate branches keep the
      // deepest named ancestor.
      if (result instanceof OpeningPosition) {
        OpeningPosition openingPosition = (OpeningPosition)result;
        if (openingPosition.getCode() != null && !openingPosition.getCode().isEmpty()) {
          position = result;
        }
      }
    }
    return position;
  }

  /**
   * Returns the total number of variations recorded on this tree.
   * @return The total number of variations recorded on this tree.
   */
  public int getVariationCount() {
    return variationCount;
  }
}
