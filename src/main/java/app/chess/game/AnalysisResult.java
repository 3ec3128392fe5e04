/*
 * Holds one engine role's analysis of one position: score from white's view, mate flag, best move,
 * latest engine info, side to move and a PGN variation. It also round-trips through JSON.
 */
package app.chess.game;

import app.engine.EngineInfo;

import app.pgn.Variation;

import chess.PieceColor;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalysisResult {
    private boolean isMate;
    private float score;
    private String bestMove;
    private EngineInfo info;
    private PieceColor colorToMove;
    private Variation pgnVariation = new Variation();

    public AnalysisResult() {}

    public String getBestMove() {return bestMove;}
    public PieceColor getColorToMove() {return colorToMove;}
    public EngineInfo getInfo() {return info;}
    /**
     * When mate is set, only the stored score's sign matters: 3 gives 16384 and -2 gives -16384.
     * At 0 the side to move decides, and white to move gives -16384.
     */
    public float getScore() {
        if (!isMate()) return score;
        // Mate scores are reported with a fixed magnitude
        if (score > 0) return 16384.0F;
        if (score < 0) return -16384.0F;
        return colorToMove == PieceColor.WHITE ? -16384.0F : 16384.0F;
    } // getScore()

    public Variation getPgnVariation() {return pgnVariation;}
    public boolean isMate() {return isMate;}
    public void setBestMove(final String bestMove) {this.bestMove = bestMove;}
    public void setColorToMove(final PieceColor colorToMove) {this.colorToMove = colorToMove;}
    public void setInfo(final EngineInfo info) {this.info = info;}
    public void setMate(final boolean mate) {isMate = mate;}
    public void setScore(final float score) {this.score = score;}

    /**
     * Info is left out when null; colorToMove must be set before saving.
     */
    public JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("isMate", isMate);
        json.put("score", score);
        json.put("bestMove", bestMove);
        if (info != null) json.put("info", info.toJson());
        json.put("colorToMove", colorToMove.getName());
        json.put("pgnVariation", pgnVariation.toJson());
        return json;
    } // toJson()

    /**
     * bestMove, info and pgnVariation are optional; without a saved variation the field keeps its
     * new empty Variation.
     */
    public AnalysisResult(final JSONObject json) throws JSONException {
        isMate = json.getBoolean("isMate");
        score = (float) json.getDouble("score");
        if (json.has("bestMove"))
            bestMove = json.getString("bestMove");
        if (json.has("info"))
            info = new EngineInfo(json.getJSONObject("info"));
        colorToMove = PieceColor.fromName(json.getString("colorToMove"));
        if (json.has("pgnVariation"))
            pgnVariation = new Variation(json.getJSONObject("pgnVariation"));
    } // AnalysisResult(JSONObject)
}
