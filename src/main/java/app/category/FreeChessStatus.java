package app.category;

import android.content.Context;

import com.calvelix.chess.servers.freechess.FreeChessServer;

import app.chess.StringIds;

import app.chess.server.ChessServer;

import model.PlayerListType;

/**
 * An item filter which matches free chess server players by status
 * (available, busy, inactive, and computers).
 */
public enum FreeChessStatus implements LabelledOption
{
	/**
	 * All four share the server label; only the description and player list type distinguish them.
	 */
	FREE_CHESS_AVAILABLE( StringIds.free_chess_server_label,
		StringIds.player_status_available,
		FreeChessServer.class,
		PlayerListType.AVAILABLE ),
	FREE_CHESS_BUSY( StringIds.free_chess_server_label,
		StringIds.player_status_busy,
		FreeChessServer.class,
		PlayerListType.BUSY ),
	FREE_CHESS_INACTIVE( StringIds.free_chess_server_label,
		StringIds.player_status_inactive,
		FreeChessServer.class,
		PlayerListType.INACTIVE ),
	FREE_CHESS_COMPUTERS( StringIds.free_chess_server_label,
		StringIds.player_status_computers,
		FreeChessServer.class,
		PlayerListType.COMPUTER );

	/**
	 * Create and return an array containing all enumerators.
	 *
	 * @return Array containing all enumerators.
	 */
	public static FreeChessStatus[] valuesList()
	{
		// This order differs from declaration order because computers come before inactive. Lists
		// built from this array follow this order, while values() keeps declaration order. A new
		// array is made on each call.
		return new FreeChessStatus[]
			{
				FREE_CHESS_AVAILABLE,
				FREE_CHESS_BUSY,
				FREE_CHESS_COMPUTERS,
				FREE_CHESS_INACTIVE
			};
	}

	private final int labelRes;

	private final int descRes;

	private final Class< ? extends ChessServer > serverClass;

	private final PlayerListType status;

	FreeChessStatus( int labelRes,
		int descRes,
		Class< ? extends ChessServer > serverClass,
		PlayerListType status )
	{
		this.labelRes = labelRes;
		this.descRes = descRes;
		this.serverClass = serverClass;
		this.status = status;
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
	 * Return the status matched by this filter item.
	 *
	 * @return Status matched by this filter item.
	 */
	public PlayerListType getStatus()
	{
		return status;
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
		// Exact class comparison, so subclasses do not match; a null server throws
		// NullPointerException.
		return serverClass.equals( server.getClass() );
	}
}
