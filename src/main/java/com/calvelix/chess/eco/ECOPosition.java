/*
 * Contract for objects that can turn themselves into a JSON object.
 */
package com.calvelix.chess.eco;

import org.json.JSONException;
import org.json.JSONObject;

public interface ECOPosition {

    JSONObject toJSON() throws JSONException;
}
