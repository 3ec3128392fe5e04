/*
 * Sorts a game into one of five categories by its runtime class, and turns each category into
 * display text through the Android string resource stored with it.
 */
package app.category;

import android.content.Context;

import com.calvelix.chess.servers.freechess.FreeChessServer;

import app.chess.StringIds;

import app.chess.game.AnalysisChessGame;
import app.chess.game.BaseGame;
import app.chess.game.LibraryChessGame;
import app.chess.game.LocalChessGame;
import app.chess.game.RemoteChessGame;

public enum EngineKind
{
	LOCAL( StringIds.game_category_local ),
	FREE_CHESS_SERVER( StringIds.game_category_free_chess_server ),
	LIBRARY( StringIds.game_category_library ),
	ANALYSIS( StringIds.game_category_analysis ),
	OTHER( StringIds.game_category_other );

	private final int labelRes;

	EngineKind( int labelRes )
	{
		this.labelRes = labelRes;
	}

	/**
	 * The tests run in order and the first match wins. A remote game on any server other than
	 * FreeChessServer falls through to the later tests, and a null game fails every instanceof
	 * test and ends as OTHER.
	 */
	public static EngineKind classify( BaseGame game )
	{
		EngineKind kind;
		if( game instanceof LocalChessGame )
		{
			kind = LOCAL;
		}
		else if(
			( game instanceof RemoteChessGame ) && ( ( RemoteChessGame ) game ).isServerClass(
			FreeChessServer.class ) )
		{
			kind = FREE_CHESS_SERVER;
		}
		else if( game instanceof LibraryChessGame )
		{
			kind = LIBRARY;
		}
		else if( game instanceof AnalysisChessGame )
		{
			kind = ANALYSIS;
		}
		else
		{
			kind = OTHER;
		}

		return kind;
	}

	/**
	 * Looks up the stored resource ID through the given context.
	 */
	public String getLabel( Context context )
	{
		return context.getString( labelRes );
	}
}
