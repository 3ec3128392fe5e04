package app.eco;

import android.util.SparseArray;

import com.calvelix.chess.eco.ECOPosition;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a move position in a tree of plausible openings.
 */
public class BranchNode implements Branch {

  /**
   * Stays null unless the JSON has both the move and position arrays, so callers must handle a
   * null child map.
   */
  private SparseArray<ECOPosition> children;

  /**
   * Populates children from the list of child assignments from the current JSON object, if any.
   * @throws JSONException Thrown if unable to interpret any of the child assignments.
   */
  public BranchNode(final JSONObject object) throws JSONException {
    super();

    // The arrays are read in parallel: the move at index i keys the position at index i. A shorter
    // position array makes getJSONObject throw.
    if (object.has("m") && object.has("p")) {
      final JSONArray moves = object.getJSONArray("m");
      final JSONArray positions = object.getJSONArray("p");
      this.children = new SparseArray<>(moves.length());
      for (int i = 0; i < moves.length(); ++i) {
        final int move = moves.getInt(i);
        final JSONObject child = positions.getJSONObject(i);
        // Any of code, white or black makes the child a named position. Otherwise it becomes a
        // plain branch node, even with no moves.
        boolean isNamed =
            child.has("c") || child.has("w") || child.has("b");
        boolean isBranch = child.has("m") && object.has("p");
        ECOPosition position;
        if (isNamed && isBranch) {
          position = new NamedBranch(child);
        }
        else if (isNamed) {
          position = new NamedLeaf(child);
        }
        else {
          position = new BranchNode(child);
        }
        // A repeated move key replaces the child stored earlier under that key.
        this.children.put(move, position);
      }
    }
  }

  /**
   * Writes children of the ECO position to a JSON object.
   * @param object Representation of the ECO position to write children to.
   * @throws JSONException Thrown if unable to translate any of the ECO position properties.
   */
  private void writeChildren(final JSONObject object) throws JSONException {
    final JSONArray moves = new JSONArray();
    final JSONArray positions = new JSONArray();
    if (children != null) {
      for (int i = 0; i < children.size(); ++i) {
        final int key = children.keyAt(i);
        final ECOPosition position = children.valueAt(i);
        moves.put(key);
        positions.put(position.toJSON());
      }
    }
    // The keys are written only when there is at least one child. Reading that output leaves
    // children null again.
    if (moves.length() > 0) {
      object.put("m", moves);
      object.put("p", positions);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public SparseArray<ECOPosition> getChildren() {
    return children;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public JSONObject toJSON() throws JSONException {
    final JSONObject result = new JSONObject();
    writeChildren(result);
    return result;
  }
}
