package app.category;

import android.content.Context;

import com.calvelix.chess.servers.freechess.FreeChessServer;

import app.chess.StringIds;

import app.chess.server.ChessServer;

import model.Game;

import chess.TimeControl;

/**
 * An item filter which matches free chess server games by time control
 * (blitz, lightning, and standard).
 */
public enum FreeChessVariant implements LabelledOption
{
	/**
	 * All three share the server label; only the description and time control tell them apart.
	 */
	FREE_CHESS_BLITZ( StringIds.free_chess_server_label,
		StringIds.time_control_blitz,
		FreeChessServer.class,
		TimeControl.BLITZ ),
	FREE_CHESS_LIGHTNING( StringIds.free_chess_server_label,
		StringIds.time_control_lightning,
		FreeChessServer.class,
		TimeControl.LIGHTNING ),
	FREE_CHESS_STANDARD( StringIds.free_chess_server_label,
		StringIds.time_control_standard,
		FreeChessServer.class,
		TimeControl.STANDARD );

	/**
	 * Create and return an array containing all enum values.
	 *
	 * @return Array containing all enum values.
	 */
	public static FreeChessVariant[] valuesList()
	{
		// A new array is built on each call, so callers may change it without affecting the enum.
		// The order matches declaration order.
		return new FreeChessVariant[]
			{
				FREE_CHESS_BLITZ,
				FREE_CHESS_LIGHTNING,
				FREE_CHESS_STANDARD
			};
	}

	private final int labelRes;

	private final int descRes;

	private final Class< ? extends ChessServer > serverClass;

	private final TimeControl variant;

	FreeChessVariant( int labelRes,
		int descRes,
		Class< ? extends ChessServer > serverClass,
		TimeControl variant )
	{
		this.labelRes = labelRes;
		this.descRes = descRes;
		this.serverClass = serverClass;
		this.variant = variant;
	}

	@Override
	public String getDescription( Context context )
	{
		return context.getString( descRes );
	}

	@Override
	public String getLabel( Context context )
	{
		return context.getString( labelRes );
	}

	/**
	 * Return the Chess variant matched by this filter item.
	 *
	 * @return Chess variant matched by this filter item.
	 */
	public TimeControl getVariant()
	{
		return variant;
	}

	public Class< ? extends ChessServer > getServerClass()
	{
		return serverClass;
	}

	/**
	 * Determine whether this filter item matches the specified chess server.
	 *
	 * @param server Chess server to match.
	 * @return {@code true} if this filter item matches the specified chess
	 *         server; {@code false} otherwise.
	 */
	public boolean matchesServer( ChessServer server )
	{
		// Exact class comparison: a subclass of the server class is not matched, and a null server
		// throws NullPointerException.
		return serverClass.equals( server.getClass() );
	}

	/**
	 * Determine whether this filter item matches the specified chess match,
	 * as described by the chess server and chess game data.
	 *
	 * @param server Chess server for comparison to this filter item.
	 * @param game   Chess game for comparison to this filter item.
	 * @return {@code true} if this filter item matches the specified chess
	 *         match, as described by the chess server and chess game data, or
	 *         {@code false} otherwise.
	 */
	public boolean matchesFilter( ChessServer server, Game game )
	{
		// The server is checked first, so game is only dereferenced when the server matches. A
		// null variant matches any time control; otherwise the game's time control must be this
		// same constant.
		return matchesServer( server ) &&
			( ( variant == null ) ||
				( game.getConfig().getTimeControl() == variant ) );
	}
}
