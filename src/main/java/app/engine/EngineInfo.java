/*
 * Immutable snapshot of one engine search report: score, depth, hash usage, node counts, timing
 * and a formatted principal variation. It converts to and from an Android Bundle and a JSON
 * object, both with the same key names, so it can cross component boundaries or be stored as text.
 */
package app.engine;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class EngineInfo {
    private final boolean hasScore;
    private final int depth;
    private final int score;
    private final boolean mate;
    private final float hashFull;
    private final long nodes;
    private final int timeMillis;
    private final int nodesPerSecond;
    private final String principalVariation;
    
    /**
     * The parameter names differ from the fields they fill: usage goes to hashFull, ms to
     * timeMillis, nodesSec to nodesPerSecond and pv to principalVariation.
     */
    public EngineInfo(boolean hasScore, int depth, int score, boolean mate, float usage, long nodes, int ms, int nodesSec, String pv) {
        this.hasScore = hasScore;
        this.depth = depth;
        this.score = score;
        this.mate = mate;
        this.hashFull = usage;
        this.nodes = nodes;
        this.timeMillis = ms;
        this.nodesPerSecond = nodesSec;
        this.principalVariation = pv;
    }

    /**
     * The keys here must match those read by the Bundle constructor, or the values come back as
     * defaults.
     */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("hasScore", this.hasScore);
        bundle.putInt("depth", this.depth);
        bundle.putInt("score", this.score);
        bundle.putBoolean("mate", this.mate);
        bundle.putFloat("hashFull", this.hashFull);
        bundle.putLong("nodes", this.nodes);
        bundle.putInt("timeMillis", this.timeMillis);
        bundle.putInt("nodesPerSecond", this.nodesPerSecond);
        bundle.putString("principalVariation", this.principalVariation);
        return bundle;

    }

    /**
     * JSONObject.put with a null value removes the key, so a null principalVariation is left out
     * of the output.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("hasScore", this.hasScore);
        json.put("depth", this.depth);
        json.put("score", this.score);
        json.put("mate", this.mate);
        json.put("hashFull", this.hashFull);
        json.put("nodes", this.nodes);
        json.put("timeMillis", this.timeMillis);
        json.put("nodesPerSecond", this.nodesPerSecond);
        json.put("principalVariation", this.principalVariation);
        return json;
    }
    
    public int getDepth() {
        return depth;
    }

    public long getNodes() {
        return nodes;
    }
    
    public int getNodesPerSecond() {
        return nodesPerSecond;
    }

    public String getPrincipalVariation() {
        return principalVariation;
    }

    /**
     * Both null and the empty string count as having no variation; EngineInfoBuilder passes ""
     * whenever there is no score.
     */
    public boolean hasPrincipalVariation() {
        return (this.principalVariation != null && !this.principalVariation.isEmpty());
    }

    /**
     * Bundle getters return false, 0, 0F, 0L or null for missing keys, so an incomplete bundle
     * yields zeroed fields rather than an error.
     */
    public EngineInfo(Bundle bundle) {
        this.hasScore = bundle.getBoolean("hasScore");
        this.depth = bundle.getInt("depth");
        this.score = bundle.getInt("score");
        this.mate = bundle.getBoolean("mate");
        this.hashFull = bundle.getFloat("hashFull");
        this.nodes = bundle.getLong("nodes");
        this.timeMillis = bundle.getInt("timeMillis");
        this.nodesPerSecond = bundle.getInt("nodesPerSecond");
        this.principalVariation = bundle.getString("principalVariation");
    }

    /**
     * Unlike the Bundle constructor, each getter here throws JSONException when a key is missing.
     * JSON written by toJson with a null principalVariation therefore cannot be read back.
     */
    public EngineInfo(JSONObject json) throws JSONException {
        this.hasScore = json.getBoolean("hasScore");
        this.depth = json.getInt("depth");
        this.score = json.getInt("score");
        this.mate = json.getBoolean("mate");
        // JSON keeps numbers as double, so hashFull is narrowed back to float.
        this.hashFull = (float)json.getDouble("hashFull");
        this.nodes = json.getLong("nodes");
        this.timeMillis = json.getInt("timeMillis");
        this.nodesPerSecond = json.getInt("nodesPerSecond");
        this.principalVariation = json.getString("principalVariation");
    }
}
