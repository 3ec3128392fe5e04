package app.json;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import chess.BoardChange;
import chess.ChangeType;
import chess.PieceColor;
import chess.Move;
import chess.Piece;
import chess.SearchNode;
import chess.Triple;

/**
 * Helper class for converting positional data to and from JSON.
 */
public class BoardStateJson
{
	/**
	 * Map a list of board changes into a JSON array.
	 *
	 * @param changes List of board changes to be mapped to JSON.
	 * @return JSON array of board changes.
	 * @throws JSONException Unable to map board changes to JSON array.
	 */
	private static JSONArray changesToJsonArray( List< BoardChange > changes )
		throws JSONException
	{
		// changes must not be null; nodeToJson only calls this method for a non-null list.
		JSONArray json = new JSONArray();

		for( BoardChange change : changes )
		{
			json.put(
				changeToJson( change ) );
		}

		return json;
	}

	/**
	 * Map a board change into a JSON object.
	 *
	 * @param change Board change to be mapped to a JSON object.
	 * @return JSON object representation for a board change.
	 * @throws JSONException Unable to map a board change to JSON.
	 */
	private static JSONObject changeToJson( BoardChange change )
		throws JSONException
	{
		JSONObject json = new JSONObject();

		// Stored by constant name and read back with valueOf, so renaming a change type breaks
		// stored JSON. An unknown name throws IllegalArgumentException, not JSONException.
		json.put( "changeType",
			change.getType().name() );
		json.put( "from",
			change.getSquare() );
		json.put( "to",
			change.getTarget() );
		json.put( "fromPieceType",
			change.getPiece().getValue() );
		json.put( "toPieceType",
			change.getOtherPiece().getValue() );

		return json;
	}

	/**
	 * Map a JSON object to a board change instance.
	 *
	 * @param json JSON object representation of a board change instance.
	 * @return Board change instance described by the specified JSON object.
	 * @throws JSONException Unable to map a JSON object to a board change
	 *                       instance.
	 */
	private static BoardChange changeFromJson( JSONObject json )
		throws JSONException
	{
		ChangeType changeType = ChangeType.valueOf(
			json.getString( "changeType" ) );
		int fromSquare = json.getInt( "from" );
		int toSquare = json.getInt( "to" );
		Piece fromPiece = Piece.fromValue(
			json.getInt( "fromPieceType" ) );
		Piece toPiece = Piece.fromValue(
			json.getInt( "toPieceType" ) );

		return new BoardChange(
			changeType,
			fromSquare,
			toSquare,
			fromPiece,
			toPiece );
	}

	/**
	 * Map a list of search node instances to a JSON array.
	 *
	 * @param children List of search node instances for mapping to JSON.
	 * @return JSON array representation of the specified list of search node
	 * instances.
	 * @throws JSONException Unable to map a list of search node instances to
	 *                       JSON.
	 */
	private static JSONArray childrenToJson( List< SearchNode > children )
		throws JSONException
	{
		JSONArray json = new JSONArray();

		for( SearchNode child : children )
		{
			json.put(
				nodeToJson( child ) );
		}

		return json;
	}

	/**
	 * Map the specified search node to JSON.
	 *
	 * @param node Search node to be mapped to a JSON representation.
	 * @return JSON representation for the specified search node.
	 * @throws JSONException Unable to map a search node to JSON.
	 */
	public static JSONObject nodeToJson( SearchNode node )
		throws JSONException
	{
		JSONObject json = new JSONObject();

		// Each key is paired with the accessor it is read back into in nodeFromJson; for example,
		// castleState carries getCount and returns through setCount. Keep both sides in step.
		json.put( "boardPieces",
			piecesToJson( node.getNodes() ) );
		json.put( "castleState",
			node.getCount() );
		json.put( "enPassantState",
			node.getWidth() );
		json.put( "repetitionState",
			node.getTimestamp() );
		json.put( "halfMoveCounter",
			node.getHeight() );
		json.put( "colorToMove",
			node.getState().getName() );
		json.put( "moveNumber",
			node.getIndex() );

		// Optional parts are written only when non-null and read only when their key is present,
		// so a null round-trips as an absent key.
		if( node.getPlayer() != null )
		{
			json.put( "move",
				MoveJson.toJson( node.getPlayer().toMoveData() ) );
		}

		if( node.getLastMove() != null )
		{
			json.put( "whiteTime",
				clockToJson( node.getLastMove() ) );
		}

		if( node.getMove() != null )
		{
			json.put( "blackTime",
				clockToJson( node.getMove() ) );
		}

		// Children recurse through nodeToJson, so JSON nesting depth equals the depth of the node
		// tree, and a deep tree uses a matching stack depth.
		if( node.getChildren() != null )
		{
			json.put( "children",
				childrenToJson( node.getChildren() ) );
		}

		if( node.getCells() != null )
		{
			json.put( "changes",
				changesToJsonArray( node.getCells() ) );
		}

		return json;
	}

	/**
	 * Map the specified array of piece types to JSON.
	 *
	 * @param pieces Array of piece types to be mapped to JSON.
	 * @return JSON array representation of the specified array of piece types.
	 */
	private static JSONArray piecesToJson( Piece[] pieces )
	{
		JSONArray json = new JSONArray();

		// Exactly 64 squares are written. The array needs at least that many entries, and any
		// entries beyond 64 are dropped.
		for( int i = 0;
			 i < 64;
			 i++ )
		{
			json.put(
				pieces[ i ].getValue() );
		}

		return json;
	}

	/**
	 * Map the specified JSON array to an array of piece types. The JSON array
	 * contains integer values corresponding to the type of each piece on the
	 * board.
	 *
	 * @param json JSON array of piece types to be mapped to an array of piece
	 *             types.
	 * @return Array of piece types corresponding to the content of the
	 * specified JSON array.
	 * @throws JSONException Unable to map a JSON array to an array of piece
	 *                       types.
	 */
	private static Piece[] piecesFromJson( JSONArray json )
		throws JSONException
	{
		Piece[] pieces = new Piece[ 64 ];

		// Requires at least 64 entries, since a shorter array throws JSONException. Entries past
		// 64 are ignored.
		for( int i = 0;
			 i < 64;
			 i++ )
		{
			pieces[ i ] = Piece.fromValue(
				json.getInt( i ) );
		}

		return pieces;
	}

	/**
	 * Map the specified JSON object to a search node. The JSON object is
	 * assumed to be produced originally using the
	 * {@link #nodeToJson(SearchNode)} method, and will contain data fields
	 * with specified names (keys).
	 *
	 * @param json JSON object to be mapped to a search node instance.
	 * @return Search node described by the specified JSON representation.
	 * @throws JSONException Unable to map a JSON object to a search node
	 *                       instance.
	 */
	public static SearchNode nodeFromJson( JSONObject json )
		throws JSONException
	{
		// A null object yields a null node; a missing required key throws JSONException.
		SearchNode mode = null;

		if( json != null )
		{
			mode = new SearchNode();

			mode.setNodes( piecesFromJson( json.getJSONArray(
				"boardPieces" ) ) );
			mode.setCount( json.getInt( "castleState" ) );
			mode.setWidth( json.getInt( "enPassantState" ) );
			mode.setTimestamp( json.getLong( "repetitionState" ) );
			mode.setHeight( json.getInt( "halfMoveCounter" ) );
			mode.setState(
				PieceColor.fromName( json.getString( "colorToMove" ) ) );
			mode.setIndex( json.getInt( "moveNumber" ) );

			if( json.has( "move" ) )
			{
				mode.setPlayer(
					new Move(
						MoveJson.fromJson( json.getJSONObject( "move" ) ) ) );
			}

			if( json.has( "whiteTime" ) )
			{
				mode.setLastMove(
					clockFromJson( json.getJSONObject( "whiteTime" ) ) );
			}

			if( json.has( "blackTime" ) )
			{
				mode.setMove(
					clockFromJson( json.getJSONObject( "blackTime" ) ) );
			}

			if( json.has( "children" ) )
			{
				mode.setChildren(
					childrenFromJson( json.getJSONArray(
						"children" ) ) );
			}

			if( json.has( "changes" ) )
			{
				mode.setCells(
					changesFromJsonArray( json.getJSONArray(
						"changes" ) ) );
			}
		}

		return mode;
	}

	/**
	 * Map a JSON array to a list of search node instances.
	 *
	 * @param json JSON array representation of a list of search node
	 *             instances.
	 * @return List of search node instances described by the JSON array.
	 * @throws JSONException Unable to map a JSON array to a list of search
	 *                       node instances.
	 */
	private static List< SearchNode > childrenFromJson( JSONArray json )
		throws JSONException
	{
		List< SearchNode > children = new ArrayList<>();

		for( int i = 0; i < json.length(); i++ )
		{
			// Every element must be an object, because getJSONObject throws JSONException for
			// anything else, including null.
			children.add(
				nodeFromJson( json.getJSONObject( i ) ) );
		}

		return children;
	}

	/**
	 * Map a JSON array to a list of board change instances.
	 *
	 * @param json JSON array representation of a list of board change
	 *             instances.
	 * @return List of board change instances described by the JSON array.
	 * @throws JSONException Unable to map a JSON array to a list of board
	 *                       change instances.
	 */
	private static List< BoardChange > changesFromJsonArray( JSONArray json )
		throws JSONException
	{
		List< BoardChange > changes = new ArrayList<>();

		for( int i = 0; i < json.length(); i++ )
		{
			changes.add(
				changeFromJson( json.getJSONObject( i ) ) );
		}

		return changes;
	}

	/**
	 * Map a JSON object to a triple instance.
	 *
	 * @param json JSON object to be mapped to a triple instance.
	 * @return Triple instance described by the specified JSON object.
	 * @throws JSONException Unable to map the JSON object to a triple
	 *                       instance.
	 */
	private static Triple clockFromJson( JSONObject json )
		throws JSONException
	{
		long maxSeconds = json.getLong( "totalMillis" );
		long currentMillis = json.getLong( "remainingMillis" );
		long delay = json.getLong( "lastMoveMillis" );

		// Argument order must match clockToJson, where first, second and third map to totalMillis,
		// remainingMillis and lastMoveMillis.
		return new Triple( maxSeconds,
			currentMillis,
			delay );
	}

	/**
	 * Map a triple instance to JSON.
	 *
	 * @param triple Triple instance to be mapped to JSON.
	 * @return JSON representation of the specified triple instance.
	 * @throws JSONException Unable to map a triple instance to JSON.
	 */
	private static JSONObject clockToJson( Triple triple )
		throws JSONException
	{
		JSONObject json = new JSONObject();

		json.put( "totalMillis",
			triple.getFirst() );
		json.put( "remainingMillis",
			triple.getSecond() );
		json.put( "lastMoveMillis",
			triple.getThird() );

		return json;
	}
}
