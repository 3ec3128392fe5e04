/*
 * Immutable record of one queued search: the engine role, how many game moves lead to the
 * position, and that position's FEN. It also round-trips through JSON.
 */
package app.chess.game;

import app.engine.EngineRole;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalysisTask {
    private final EngineRole role;
    /**
     * Both the number of game moves replayed before searching and the index of the position's
     * result map.
     */
    private final int moveNumber;
    private final String fenString;

    public AnalysisTask(final EngineRole role, final int moveNumber, final String fen) {
        this.role = role;
        this.moveNumber = moveNumber;
        fenString = fen;
    } // AnalysisTask(EngineRole, int, String)

    public String getFenString() {return fenString;}

    public JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("role",       role.name());
        json.put("moveNumber", moveNumber);
        json.put("fenString", fenString);
        return json;
    } // toJson()

    public int getMoveNumber() {return moveNumber;}
    public EngineRole getRole() {return role;}

    /**
     * Reads the three keys toJson writes; a missing one throws JSONException.
     */
    public AnalysisTask(final JSONObject json) throws JSONException {
        role       = EngineRole.fromName(json.getString("role"));
        moveNumber = json.getInt("moveNumber");
        fenString = json.getString("fenString");
    } // AnalysisTask(JSONObject)
}
