/*
 * Pairs the move tree inherited from Variation with a GameInfo header. Its JSON form nests the
 * header's JSON under the "definition" key, added to what Variation writes, and reads it back from
 * that key.
 */
package app.pgn;

import org.json.JSONException;
import org.json.JSONObject;

public class GameRecord extends Variation {

    private final GameInfo info;

    public GameRecord() {
        info = new GameInfo();
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject object = super.toJson();
        object.put("definition", info.toJson());
        return object;
    }

    public GameInfo getInfo() {
        return info;
    }

    public GameRecord(JSONObject object) throws JSONException {
        super(object);
        this.info = new GameInfo(object.getJSONObject("definition"));
    }
}
