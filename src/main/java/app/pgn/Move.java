/*
 * Holds one move as algebraic text with an optional comment and a lazily created list of
 * alternative Variation lines, and converts itself to and from a flat JSONObject. Variations are
 * written under the keys variation_0, variation_1 and so on, next to a variationCount. Each
 * Variation in turn serializes its own Move list, so the two classes recurse into each other for
 * nested lines.
 */
package app.pgn;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Move {
    private String algebraic;
    private String comment;
    /**
     * Stays null until getVariations or the list constructor creates it; toJson relies on that
     * null to leave out the count and the variation keys.
     */
    private List<Variation> variations;

    public Move() {
    }

    /**
     * Creates the list on first access so callers can add to it directly; this means a call here
     * alone makes toJson write variationCount, even as 0.
     */
    public List<Variation> getVariations() {
        if (this.variations == null) {
            this.variations = new ArrayList<Variation>();
        }
        return this.variations;
    }

    public String getAlgebraic() {
        return this.algebraic;
    }

    public String getComment() {
        return this.comment;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("algebraic", this.algebraic);
        object.put("comment", this.comment);
        if (this.variations != null) {
            object.put("variationCount", this.variations.size());
            int x = 0;
            while (x < this.variations.size()) {
                object.put("variation_" + x, this.variations.get(x).toJson());
                ++x;
            }
        }
        return object;
    }

    /**
     * Turns castling written with zeros into the letter-O form, for example "0-0-0" becomes
     * "O-O-O"; every other move text is returned as stored.
     */
    public String toDisplayNotation() {
        if (this.algebraic.equals("0-0")) {
            return "O-O";
        }
        if (this.algebraic.equals("0-0-0")) {
            return "O-O-O";
        }
        return this.algebraic;
    }

    public void setAlgebraic(String algebraic) {
        this.algebraic = algebraic;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * Rebuilds a move written by toJson: a missing algebraic or comment key leaves null, and
     * variationCount drives reading variation_0 through variation_(count-1); a count higher than
     * the keys present makes getJSONObject throw JSONException.
     */
    public Move(JSONObject source) throws JSONException {
        this.algebraic = source.has("algebraic") ? source.getString("algebraic") : null;
        this.comment = source.has("comment") ? source.getString("comment") : null;
        if (source.has("variationCount")) {
            int count = source.getInt("variationCount");
            int x = 0;
            while (x < count) {
                this.getVariations().add(new Variation(source.getJSONObject("variation_" + x)));
                ++x;
            }
        }
    }

    public Move(String algebraic, String comment) {
        this.algebraic = algebraic;
        this.comment = comment;
    }

    public Move(String algebraic, String comment, List<Variation> variations) {
        this(algebraic, comment);
        // Copies the given list, so later changes to the caller's list do not reach this move.
        this.variations = new ArrayList<Variation>(variations);
    }
}
