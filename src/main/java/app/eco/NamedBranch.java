package app.eco;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a move position in an opening move tree with mapped children.
 */
public class NamedBranch extends BranchNode implements OpeningPosition {

  private String code = null;
  private String white = null;
  private String black = null;

  /**
   * Populates children from the list of child assignments from the current JSON object, if any,
   * and reads the code, white and black values.
   * @throws JSONException Thrown if unable to interpret any of the child assignments.
   */
  public NamedBranch(final JSONObject object) throws JSONException {
    // The parent reads the move and position arrays first, and the name fields are then read from
    // the same object.
    super(object);

    if (object.has("c")) {
      this.code = object.getString("c");
    }
    if (object.has("w")) {
      this.white = object.getString("w");
    }
    if (object.has("b")) {
      this.black = object.getString("b");
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getWhite() {
    return white;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getCode() {
    return code;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getBlack() {
    return black;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public JSONObject toJSON() throws JSONException {
    final JSONObject object = super.toJSON();
    // Empty strings are dropped on output, so a field read as empty comes back null after a round
    // trip.
    if (code != null && !code.isEmpty()) {
      object.put("c", code);
    }
    if (white != null && !white.isEmpty()) {
      object.put("w", white);
    }
    if (black != null && !black.isEmpty()) {
      object.put("b", black);
    }
    return object;
  }
}
