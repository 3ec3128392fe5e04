package app.json;

import chess.Board;
import chess.ChessGame;

/**
 * <p>Collection of board JSON mapper utility methods.
 * </p>
 */
public class BoardJsonMappers
{
	/**
	 * Find and return the board JSON mapper matching the specified type (name).
	 *
	 * @param typeName Type (name) used to select desired board JSON mapper.
	 * @return Board JSON mapper with matching type (name). An exception is
	 * thrown if no matching board JSON mapper was defined.
	 */
	public static BoardJsonMapper forName( String typeName )
	{
		// Each case label must equal the mapper's type name, since that name is what selects the
		// mapper. A null name throws NullPointerException in the switch.
		switch( typeName )
		{
			case ChessBoardJsonMapper.BOARD_TYPE_NAME:
				return new ChessBoardJsonMapper();
		}

		throw new RuntimeException(
			String.format( "Unsupported board JSON mapper: %s",
				typeName ) );
	}

	/**
	 * Return the board JSON mapper associated with the specified board.
	 *
	 * @param board Board used to select the desired board JSON mapper.
	 * @return Board JSON mapper associated with the specified board. An
	 * exception is thrown if there is no board JSON mapper associated with the
	 * specified board.
	 */
	public static BoardJsonMapper forBoard( Board board )
	{
		// A null board fails the instanceof test and then throws NullPointerException while
		// building the message. A new mapper is created on every call.
		if( board instanceof ChessGame )
			return new ChessBoardJsonMapper();

		throw new RuntimeException(
			String.format( "Unsupported board type: %s",
				board.getClass().getName() ) );
	}
}
