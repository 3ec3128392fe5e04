/*
 * Builds a finished, read-only game from a parsed game record: player names, result and an
 * optional starting FEN come from the record's headers, then its moves are replayed onto the
 * board. Both sides are marked REMOTE and the game is flagged over, so no engine is asked to play.
 * Moves are replayed under gameLock until the first one that cannot be resolved, then the board is
 * rewound. A JSON round trip tags the state with this class name.
 */
package app.chess.game;

import android.content.Context;

import app.chess.AnalyticsTracker;
import app.chess.ErrorCode;
import app.chess.LocalizedException;
import app.pgn.GameRecord;
import app.pgn.Move;
import app.pgn.Variation;

import chess.ChessNotation;
import chess.GameResult;
import chess.PlayerType;

import org.json.JSONException;
import org.json.JSONObject;

public class LibraryChessGame extends BaseGame {

	private static final String logTag = "r";

	/**
	 * Headers and moves must be applied before loadGame, which receives the current time.
	 */
	private LibraryChessGame(Context context, Iterable<EnginePlayer> engines, GameRecord gameRecord) {
		super(context, engines, false, null, null, null);
		gameId = newRandomId();
		applyHeaders(gameRecord);
		loadGame(System.currentTimeMillis());
	}

	private void applyHeaders(GameRecord gameRecord) {
		final String whitePlayerName = gameRecord.getInfo().getWhite();
		final String blackPlayerName = gameRecord.getInfo().getBlack();
		this.whitePlayerName = whitePlayerName;
		this.blackPlayerName = blackPlayerName;
		this.whitePlayerType = PlayerType.REMOTE;
		this.blackPlayerType = PlayerType.REMOTE;
		gameOver = true;
		resetEngines();
		// Any result other than "1-0" or "0-1", including "1/2-1/2", "*" or a null result, leaves
		// both scores at DRAW.
		whiteScore = GameResult.DRAW;
		blackScore = GameResult.DRAW;
		final String result = gameRecord.getInfo().getResult();
		if (result != null) {
			if (result.equals("1-0")) {
				whiteScore = GameResult.WIN;
				blackScore = GameResult.LOSS;
			}
			else if (result.equals("0-1")) {
				whiteScore = GameResult.LOSS;
				blackScore = GameResult.WIN;
			}
		}
		final String initialPosition = gameRecord.getInfo().getFen();
		// Only a non-empty FEN header replaces the board; a false result from placePiece aborts
		// construction with BOARD_POSITION_INVALID.
		if (!initialPosition.equals("")) {
			final boolean isPositionValid = getGame().placePiece(initialPosition, null, null);
			if (!isPositionValid) {
				throw new LocalizedException(ErrorCode.BOARD_POSITION_INVALID);
			}
		}
		applyMoves(gameRecord);
	}

	private void applyMoves(Variation variation) {
		final long startTime = System.currentTimeMillis();
		try {
			synchronized (gameLock) {
				// Replay stops at the first failing move, so every move after it is dropped, along
				// with the rest of the variation.
				for (final Move move : variation.getMoves()) {
					if (!applyMove(move)) {
						break;
					}
				}
			}
			rewind();
		}
		finally {
			final long stopTime = System.currentTimeMillis();
			String.format("Processed variation in %d ms", stopTime - startTime);
		}
	}

	private boolean applyMove(Move move) {
		try {
			// The move's display notation is matched as SAN against the moves legal from the
			// current root; its comment becomes the move description.
			final chess.Move applyMove = ChessNotation.findMoveBySan(getGame().getRoot(), move.toDisplayNotation());
			if (applyMove != null) {
				applyMove.setDescription(move.getComment());
				getGame().assignSquare(applyMove, null, false);
			}
			else {
				AnalyticsTracker.reportEvent(logTag, "Unable to parse PGN move: " + move.getAlgebraic());
				return false;
			}
		}
		catch (Exception ex) {
			AnalyticsTracker.reportError(logTag, "Unable to apply PGN move", ex);
			return false;
		}
		return true;
	}

	public LibraryChessGame(Context context, GameRecord gameRecord) {
		this(context, null, gameRecord);
	}

	public LibraryChessGame(Context context, JSONObject stateJson) throws JSONException {
		super(context, stateJson);
	}

	@Override
	public JSONObject toJson() throws JSONException {
		final JSONObject json = super.toJson();
		json.put("class", "LibraryChessGame");
		return json;
	}

}
