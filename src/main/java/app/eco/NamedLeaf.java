package app.eco;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a leaf terminating in an identified ECO opening position.
 */
public class NamedLeaf implements OpeningPosition {

  /**
   * This holds no children and is not a Branch, so tree traversal stops once it is reached.
   */
  private String code = null;
  private String white = null;
  private String black = null;

  /**
   * Reads the code, white and black values from the JSON object, if present.
   * @throws JSONException Thrown if unable to interpret any of the values.
   */
  public NamedLeaf(final JSONObject object) throws JSONException {
    super();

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
    final JSONObject result = new JSONObject();
    // Empty values are omitted here, so reparsing the output yields null rather than an empty
    // string.
    if (code != null && !code.isEmpty()) {
      result.put("c", code);
    }
    if (white != null && !white.isEmpty()) {
      result.put("w", white);
    }
    if (black != null && !black.isEmpty()) {
      result.put("b", black);
    }
    return result;
  }
}
