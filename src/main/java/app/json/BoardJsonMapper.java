package app.json;

import org.json.JSONException;
import org.json.JSONObject;

import chess.GameSnapshot;

/**
 * Specify an interface for mapping chess boards to and from JSON.
 */
public interface BoardJsonMapper
{
	/**
	 * Map a chess board game snapshot into JSON.
	 *
	 * @param snapshot Chess board game snapshot to map to JSON.
	 * @return JSON representation corresponding to the board game
	 * snapshot.
	 * @throws JSONException Unable to map board game snapshot into JSON.
	 */
	JSONObject toJson( GameSnapshot snapshot ) throws JSONException;

	/**
	 * Map a JSON representation into a chess board game snapshot.
	 *
	 * @param json JSON representation to map to a board game snapshot.
	 * @return Chess board game snapshot described by JSON representation, or
	 * {@code null} if the JSON representation could not be mapped to a board
	 * game snapshot.
	 * @throws JSONException Unable to map JSON content to a board game
	 *                       snapshot.
	 */
	GameSnapshot fromJson( JSONObject json ) throws JSONException;

	/**
	 * Return the name associated with this board JSON mapper type. This is
	 * unique to this mapper type, and can then be used to identify which
	 * mapper to use to convert JSON content to a board object.
	 *
	 * @return Name individually associated with this board JSON mapper type.
	 */
	String getTypeName();
}
