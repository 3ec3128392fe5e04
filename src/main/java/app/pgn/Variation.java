/*
 * Holds a line of moves that starts at a given move number, with an optional comment. It
 * serializes to and from a flat JSONObject using moveCount plus the keys move_0, move_1 and so on.
 * Each move is rebuilt through Move's JSON constructor, which reads its own nested variations, so
 * a whole tree of lines round-trips through one object.
 */
package app.pgn;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Variation {
    /**
     * Null until getMoves or the JSON constructor adds a move; getRawMoves exposes that null,
     * while getMoves replaces it with an empty list.
     */
    protected List<Move> moves;
    private int initialMoveNumber;
    protected String comment;

    public Variation() {
    }

    public List<Move> getMoves() {
        if (this.moves == null) {
            this.moves = new ArrayList<Move>();
        }
        return this.moves;
    }

    public String getComment() {
        return this.comment;
    }

    public int getInitialMoveNumber() {
        return this.initialMoveNumber;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("initialMoveNumber", this.initialMoveNumber);
        object.put("comment", this.comment);
        if (this.moves != null) {
            object.put("moveCount", this.moves.size());
            int x = 0;
            while (x < this.moves.size()) {
                object.put("move_" + x, this.moves.get(x).toJson());
                ++x;
            }
        }
        return object;
    }

    /**
     * Returns the list without creating it, so callers can tell a variation whose move list was
     * never created (null) from one that has an empty list.
     */
    public List<Move> getRawMoves() {
        return this.moves;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setInitialMoveNumber(int number) {
        this.initialMoveNumber = number;
    }

    public Variation(JSONObject source) throws JSONException {
        // Unlike comment and moves, initialMoveNumber is required: getInt throws JSONException if
        // the key is missing, though toJson always writes it.
        this.initialMoveNumber = source.getInt("initialMoveNumber");
        this.comment = source.has("comment") ? source.getString("comment") : null;
        if (source.has("moveCount")) {
            // Reads move_0 through move_(count-1); a count of 0 adds nothing and leaves moves
            // null, so a later toJson omits moveCount.
            int count = source.getInt("moveCount");
            int x = 0;
            while (x < count) {
                this.getMoves().add(new Move(source.getJSONObject("move_" + x)));
                ++x;
            }
        }
    }
}
