package app.json;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import chess.Move;
import chess.MoveDetails;
import chess.MoveType;
import chess.Piece;

/**
 * Helper class for converting move data to and from JSON.
 */
public class MoveJson
{
	/**
	 * Map a move details instance into JSON.
	 *
	 * @param details Move details to map into JSON.
	 * @return Move details mapped into JSON.
	 * @throws JSONException Unable to map move details into JSON.
	 */
	public static JSONObject toJson( MoveDetails details )
		throws JSONException
	{
		JSONObject json = new JSONObject();

		json.put( "from",
			details.getFromSquare() );
		json.put( "to",
			details.getToSquare() );
		// Pieces and move types are stored as their integer values, so renumbering them breaks
		// JSON that was written earlier.
		json.put( "piece",
			details.getPiece().getValue() );
		json.put( "capture",
			details.getCapturedPiece().getValue() );
		json.put( "moveType",
			details.getMoveType().getValue() );
		json.put( "algebraic",
			details.getNotation() );
		// org.json drops a key that is put with null, so a null comment is left out. fromJson
		// checks for the key before reading it.
		json.put( "comment",
			details.getComment() );

		return json;
	}

	/**
	 * Map a list of move details instances into JSON.
	 *
	 * @param moves Move details to map into JSON.
	 * @return JSON representation for the list of move details instances.
	 * @throws JSONException Unable to map move details instances to JSON.
	 */
	public static JSONArray toJsonArray( List< Move > moves )
		throws JSONException
	{
		JSONArray json = new JSONArray();

		// A null list yields an empty array, which fromJsonArray reads back as an empty list.
		if( moves != null )
		{
			for( int i = 0; i < moves.size(); i++ )
			{
				json.put(
					toJson( moves.get( i ).toMoveData() ) );
			}
		}

		return json;
	}

	/**
	 * @param json JSON array containing move data for conversion into move
	 *             details instances.
	 * @return Move details instances converted from the JSON array.
	 * @throws JSONException Unable to map the JSON array into move details
	 * instances.
	 */
	public static List< Move > fromJsonArray( JSONArray json )
		throws JSONException
	{
		List< Move > moves = new ArrayList<>();

		// json must not be null here, and every element must be an object holding each key that
		// fromJson requires.
		for( int i = 0; i < json.length(); i++ )
		{
			moves.add(
				new Move(
					fromJson( json.getJSONObject( i ) ) ) );
		}

		return moves;
	}

	/**
	 * Map a JSON object into a move details instance.
	 *
	 * @param json JSON object representation of move details.
	 * @return Move details described by the JSON object representation.
	 * @throws JSONException Unable to map the specified JSON object into a
	 * move details instance.
	 */
	public static MoveDetails fromJson( JSONObject json )
		throws JSONException
	{
		MoveDetails details = new MoveDetails();

		details.setFromSquare( json.getInt( "from" ) );
		details.setToSquare( json.getInt( "to" ) );
		details.setPiece( Piece.fromValue( json.getInt( "piece" ) ) );
		details.setCapturedPiece(
			Piece.fromValue( json.getInt( "capture" ) ) );
		details.setMoveType( MoveType.fromValue(
			json.getInt( "moveType" ) ) );
		// Every key except comment is required; a missing one throws JSONException.
		details.setNotation( json.getString( "algebraic" ) );

		if( json.has( "comment" ) )
			details.setComment( json.getString( "comment" ) );

		return details;
	}
}
