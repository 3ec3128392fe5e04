package app.match;

import app.pgn.GameRecord;
import chess.GameResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ChessTournament scores through getScore, which should give null for an engine not in the match.
 */
public interface TournamentMatch {
	/**
	 * Get the settings of the engine playing first
	 * @return the engine settings
	 */
	EngineConfig getWhiteEngine();
	
	/**
	 * Get the settings of the engine playing second
	 * @return the engine settings
	 */
	EngineConfig getBlackEngine();
	
	/**
	 * Get the round number
	 * @return the round where the match was played
	 */
	int getRound();
	
	/**
	 * Get the score after match completion for the specified engine
	 * @param engine Engine to get score from
	 * @return the score obtained for the specified engine
	 */
	GameResult getScore(EngineConfig engine);
	
	/**
	 * The result must be readable by ChessMatch(Context, JSONObject), which ChessTournament uses
	 * when loading.
	 */
	JSONObject toJson() throws JSONException;

	/**
	 * Register score for engines after the match completes
	 * @param result Game logs with result for the match
	 * @param whiteScore Score obtained by the engine playing first
	 * @param blackScore Score obtained by the engine playing second
	 */
	void setResult(GameRecord result, GameResult whiteScore, GameResult blackScore);

	/**
	 * Get the id for this match
	 * @return
	 */
	String getId();

	/**
	 * In ChessMatch this is null until setResult runs or a stored record is loaded.
	 */
	GameRecord getGame();
}
