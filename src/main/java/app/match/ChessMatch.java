/*
 * Holds one game of a tournament between two engine configurations in a given round, together with
 * its outcome. A match is either created fresh with a random id or rebuilt from the JSON object
 * that toJson writes, so the two form a round trip. Scores and the game record stay null until
 * setResult is called. Equality and hashing use the id alone.
 */
package app.match;

import android.content.Context;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import app.pgn.GameRecord;
import chess.GameResult;

public class ChessMatch implements TournamentMatch {
	/**
	 * Round in which the match is played
	 */
	private int round;
	/**
	 * Represents the engine settings 
	 */
	private EngineConfig blackEngine;
	/**
	 * Represents the engine settings 
	 */
	private EngineConfig whiteEngine;
	/**
	 * Produced score by playing second
	 */
	private GameResult blackScore = null;
	/**
	 * Produced score by playing first
	 */
	private GameResult whiteScore = null;
	/**
	 * Game record of the match
	 */
	private GameRecord game;

	/**
	 * Sole identity of the match: equals and hashCode use only this value, so two matches with the
	 * same engines and round differ unless their ids match. The id is kept across a JSON round
	 * trip.
	 */
	private String id;
	
	/**
	 * Needed only to rebuild EngineSettings when the match is restored from JSON.
	 */
	private final Context context;
	
	public ChessMatch(Context context, JSONObject json) throws JSONException {
		this.context = context;
		// Sets every field. A missing id, engine or round key makes this throw JSONException.
		this.readFrom(json);
	}
	
	public ChessMatch(Context context, EngineConfig whiteEngine, EngineConfig blackEngine, int round) {
		this.context = context;
		// A random UUID keeps matches distinct when the same pairing repeats in several rounds.
		this.id = UUID.randomUUID().toString();
		this.whiteEngine = whiteEngine;
		this.blackEngine = blackEngine;
		this.round = round;
	}

	@Override
	public EngineConfig getWhiteEngine() {
		return this.whiteEngine;
	}

	@Override
	public EngineConfig getBlackEngine() {
		return this.blackEngine;
	}

	@Override
	public int getRound() {
		return this.round;
	}
	
	@Override
	public GameResult getScore(EngineConfig engine) {
		// White is checked first, so if both sides equal the given engine the white score is
		// returned. Null comes back for an engine not in this match and for any side before
		// setResult has run.
		if (this.whiteEngine.equals(engine)) {
			return this.whiteScore;
		} else if (this.blackEngine.equals(engine)) {
			return this.blackScore;
		} else {
			return null;
		}
	}

	@Override
	public void setResult(GameRecord gameLogs, GameResult whitePlayerScore, GameResult blackPlayerScore) {
		this.game = gameLogs;
		this.whiteScore = whitePlayerScore;
		this.blackScore = blackPlayerScore;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		ChessMatch other = (ChessMatch) obj;
		// Two null ids count as equal; a null id never equals a non-null one.
		if (this.id == null) {
			if (other.id != null) {
				return false;
			}
		} else if (!this.id.equals(other.id)) {
			return false;
		}
		return true;
	}

	public void readFrom(JSONObject json) throws JSONException {
		this.id = json.getString("id");
		this.whiteEngine = new EngineSettings(this.context, json.getJSONObject("whiteEngine"));
		this.blackEngine = new EngineSettings(this.context, json.getJSONObject("blackEngine"));
		this.round = json.getInt("round");
		
		// These keys appear only once a result has been stored, because toJson writes them only
		// when non-null. A pending match therefore reloads with a null game and null scores.
		if (json.has("pgnGame")) {
			this.game = new GameRecord(json.getJSONObject("pgnGame"));
		}
		if (json.has("whiteScore")) {
			// fromString reads the notation that toJson writes with getNotation.
			this.whiteScore = GameResult.fromString(json.getString("whiteScore"));
		}
		if (json.has("blackScore")) {
			this.blackScore = GameResult.fromString(json.getString("blackScore"));
		}
	}

	@Override
	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		
		json.put("id", this.id);
		json.put("whiteEngine", this.whiteEngine.toJson());
		json.put("blackEngine", this.blackEngine.toJson());
		json.put("round", this.round);
		
		if (this.game != null) {
			json.put("pgnGame", this.game.toJson());
		}
		if (this.whiteScore != null) {
			json.put("whiteScore", this.whiteScore.getNotation());
		}
		if (this.blackScore != null) {
			json.put("blackScore", this.blackScore.getNotation());
		}
		
		return json;
	}
	
	@Override
	public String getId() {
		return this.id;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Gives 31 plus the id's hash, which stays consistent with equals.
		result = prime * result + ((this.id == null) ? 0 : this.id.hashCode());
		return result;
	}

	@Override
	public GameRecord getGame() {
		return this.game;
	}
}
