/*
 * Defines the single challenge filter, tied to the free chess server. It keeps a label, a
 * description and a server class.
 */
package app.category;

import android.content.Context;

import com.calvelix.chess.servers.freechess.FreeChessServer;

import app.chess.StringIds;

import app.chess.server.ChessServer;

import model.Challenge;

public enum ServerType implements LabelledOption
{
	FREE_CHESS( StringIds.free_chess_server_label,
		StringIds.challenge_filter_free_chess,
		FreeChessServer.class );

	private final int labelRes;

	private final int descRes;

	private final Class< ? extends ChessServer > serverClass;

	ServerType( int labelRes,
		int descRes,
		Class< ? extends ChessServer > serverClass )
	{
		this.labelRes = labelRes;
		this.descRes = descRes;
		this.serverClass = serverClass;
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

	public Class< ? extends ChessServer > getServerClass()
	{
		return serverClass;
	}

	/**
	 * The challenge argument is never read. Matching is exact class equality, so a subclass of
	 * FreeChessServer does not match, and a null server throws NullPointerException.
	 */
	public boolean matchesServer( ChessServer server, Challenge challenge )
	{
		return serverClass.equals( server.getClass() );
	}
}
