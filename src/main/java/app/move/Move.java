/*
 * Stores two square numbers and converts them to and from a Bundle or a JSON object. Both formats
 * use the keys from and to, so they carry the same data.
 */
package app.move;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The from and to squares (0..63) of a move, as the board overlays mark it.
 */
public class Move {
	private final int fromSquare;
	private final int toSquare;

	public Move(int fromSquare, int toSquare) {
		this.fromSquare = fromSquare;
		this.toSquare = toSquare;
	}

	public Move(JSONObject json) throws JSONException {
		// getInt throws JSONException when a key is missing or not a number, and the values are
		// not range-checked.
		this.fromSquare = json.getInt("from");
		this.toSquare = json.getInt("to");
	}

	public int getFromSquare() {
		return fromSquare;
	}

	public int getToSquare() {
		return toSquare;
	}

	public Bundle toBundle() {
		Bundle bundle = new Bundle();
		bundle.putInt("from", fromSquare);
		bundle.putInt("to", toSquare);
		return bundle;
	}

	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("from", fromSquare);
		json.put("to", toSquare);
		return json;
	}
}
