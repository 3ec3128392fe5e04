package app.json;

import org.json.JSONException;
import org.json.JSONObject;

import chess.GameSnapshot;

/**
 * <p>Concrete implementation of the board JSON mapper interface which
 * supports mapping chess boards to and from JSON.
 * </p>
 */
public class ChessBoardJsonMapper implements BoardJsonMapper
{
	/**
	 * The unique board type name associated with this JSON mapper.
	 */
	public static final String BOARD_TYPE_NAME = "ChessBoard";

	@Override
	public JSONObject toJson( GameSnapshot snapshot ) throws JSONException
	{
		JSONObject json = new JSONObject();

		// The key names differ from the accessors they carry; fromJson reads the same keys, so
		// both sides must change together.
		json.put( "initialised",
			snapshot.isStarted() );
		json.put( "basePosition",
			BoardStateJson.nodeToJson( snapshot.getPosition() ) );
		json.put( "currentPositionIndex",
			snapshot.getPlyCount() );

		return json;
	}

	@Override
	public GameSnapshot fromJson( JSONObject json ) throws JSONException
	{
		// A null object yields null rather than throwing; a missing key throws JSONException.
		GameSnapshot snapshot = null;

		if( json != null )
		{

			snapshot = new GameSnapshot();

			snapshot.setStarted( json.getBoolean( "initialised" ) );
			snapshot.setPosition( BoardStateJson.nodeFromJson( json.getJSONObject(
				"basePosition" ) ) );
			snapshot.setPlyCount( json.getInt( "currentPositionIndex" ) );
		}

		return snapshot;
	}

	@Override
	public String getTypeName()
	{
		return BOARD_TYPE_NAME;
	}
}
