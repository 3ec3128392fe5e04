/*
 * Holds a board square index with an optional color and text symbol, and converts it to and from
 * JSON and to a Bundle. Both writers leave out a null color or symbol, and the JSON constructor
 * leaves missing ones null, so absent fields stay absent across a round trip.
 */
package app.board2;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class Marker {
    private final int index;
    private Integer color;
    private String symbol;

    public Marker(int pos) {
        this.index = pos;
        this.color = null;
        this.symbol = null;
    }

    public Marker(int pos, int color, String symbol) {
        this.index = pos;
        this.color = color;
        this.symbol = symbol;
    }

    /**
     * Throws JSONException when index is missing or not an integer; color and symbol may be left
     * out.
     */
    public Marker(JSONObject json) throws JSONException {
        this.index = json.getInt("index");
        if (json.has("color")) {
            this.color = json.getInt("color");
        }
        if (json.has("symbol")) {
            this.symbol = json.getString("symbol");
        }
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("index", this.index);

        if (this.color != null) {
            bundle.putInt("color", this.color);
        }

        if (this.symbol != null) {
            bundle.putString("symbol", this.symbol);
        }

        return bundle;
    }

    /**
     * Null means no color was given; CellHighlight then draws the circle in gray.
     */
    public Integer getColor() {
        return color;
    }

    public int getIndex() {
        return this.index;
    }

    public String getSymbol() {
        return this.symbol;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        json.put("index", this.index);

        if (this.color != null) {
            json.put("color", this.color);
        }

        if (this.symbol != null) {
            json.put("symbol", this.symbol);
        }

        return json;
    }
}
