/*
 * Runs a game on this device between any mix of humans and engines, with optional colour
 * randomisation, clocks and training mode. Setup decides player types and names from which engine
 * roles are filled and validates the starting position. After each move, onNewMove asks the engine
 * on the side to move to THINK, or, when the analyze-always preference is set, lets the opponent's
 * engine PONDER on a human's turn. onBestMove plays a THINK result or shows a HINT result.
 * replaceEngine and onEditStarted stop engines under gameLock before changing engines or taking
 * moves back.
 */
package app.chess.game;

import android.content.Context;

import app.engine.EngineInfoBuilder;
import app.engine.EngineRole;
import app.engine.MatchMode;
import app.engine.SearchLimits;
import app.engine.SearchLimitsBuilder;
import app.engine.SearchMode;
import app.engine.options.EngineConfig;

import app.chess.ErrorCode;
import app.chess.LocalizedException;
import app.chess.Prefs;
import app.chess.StringIds;

import chess.ChessNotation;
import chess.PieceColor;
import chess.Move;
import chess.PlayerType;
import chess.Triple;

import java.util.Locale;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalChessGame extends BaseGame {

	public LocalChessGame(
			Context context, String initialPosFen, Iterable<EnginePlayer> engines,
			boolean randomizeColor, boolean isTimedGame, boolean trainingMode,
			int initialTimeMin, int incrementTimeSec)
	{
		super(context, engines, trainingMode, null, null, null);
		gameId = newRandomId();
		setupGame(initialPosFen, randomizeColor, isTimedGame, initialTimeMin, incrementTimeSec);
		loadGame(System.currentTimeMillis());
	}

	private void setupGame(String initialPosFen, boolean randomizeColor,
						   boolean isTimedGame, int initialTimeMin,
						   int incrementTimeSec)
	{
		// rotate player color
		if (randomizeColor) {
			// On a coin flip both engines swap roles. Both are removed before either is re-added,
			// so neither addition lands on a role the other still holds.
			if (new Random().nextBoolean()) {
				final EnginePlayer whitePlayer = getEngine(EngineRole.WHITE_PLAYER);
				final EnginePlayer blackPlayer = getEngine(EngineRole.BLACK_PLAYER);
				if (whitePlayer != null) {
					removeEngine(EngineRole.WHITE_PLAYER);
					whitePlayer.swapRole();
				}
				if (blackPlayer != null) {
					removeEngine(EngineRole.BLACK_PLAYER);
					blackPlayer.swapRole();
				}
				if (blackPlayer != null) {
					addEngine(blackPlayer);
				}
				if (whitePlayer != null) {
					addEngine(whitePlayer);
				}
			}
		}
		// can adjust the player types after rotating the player at the board
		whitePlayerType = hasEngine(EngineRole.WHITE_PLAYER) ? PlayerType.COMPUTER : PlayerType.HUMAN;
		blackPlayerType = hasEngine(EngineRole.BLACK_PLAYER) ? PlayerType.COMPUTER : PlayerType.HUMAN;
		whitePlayerName = hasEngine(EngineRole.WHITE_PLAYER) ? getEngine(EngineRole.WHITE_PLAYER).getEngineVersion() : context.getString(StringIds.playerNameHuman);
		blackPlayerName = hasEngine(EngineRole.BLACK_PLAYER) ? getEngine(EngineRole.BLACK_PLAYER).getEngineVersion() : context.getString(StringIds.playerNameHuman);
		timedGame = isTimedGame;
		// Untimed games store zero for both time settings, whatever values were passed in.
		this.initialTimeMin = isTimedGame ? initialTimeMin : 0;
		this.incrementTimeSec = !isTimedGame ? 0 : incrementTimeSec;
		firstMove = true;
		final Triple whiteClock;
		final Triple blackClock;
		if (isTimedGame) {
			// Minutes are converted to milliseconds in long arithmetic, e.g. 5 minutes gives 5 *
			// 60 * 1000 = 300000 ms.
			whiteClock = new Triple(initialTimeMin * 60L * 1000L);
			blackClock = new Triple(initialTimeMin * 60L * 1000L);
		}
		else {
			whiteClock = new Triple();
			blackClock = new Triple();
		}
		// With a FEN the position is placed from it; otherwise canMove checks the current board
		// with the clocks. Either false result aborts with BOARD_POSITION_INVALID.
		final boolean isPositionValid = null != initialPosFen ?
			getGame().placePiece(initialPosFen, whiteClock, blackClock) :
			getGame().canMove(whiteClock, blackClock);
		if (!isPositionValid) {
			throw new LocalizedException(ErrorCode.BOARD_POSITION_INVALID);
		}
	}

	@Override
	protected void onPaused() {

	}

	@Override
	protected void onStopped() {

	}

	/**
	 * Maps the side to move to its player role; any other colour yields null.
	 */
	private EngineRole toPlayerRole(PieceColor color) {
		switch (color) {
		case WHITE:
			return EngineRole.WHITE_PLAYER;
		case BLACK:
			return EngineRole.BLACK_PLAYER;
		default:
			return null;
		}
	}

	@Override
	public boolean canHint() {
		EnginePlayer hintEngine = getEngine(EngineRole.HINT_PROVIDER);
		// Unlike canRequestHints, this needs the hint engine to be IDLE, so a new hint is only
		// offered when none is being searched.
		return (!isGameOver() && !isAnalysisMode() && getCurrentPlayerType() == PlayerType.HUMAN && hintEngine != null && hintEngine.isState(SearchMode.IDLE));
	}

	@Override
	public boolean isInProgress() {
		// Games between two engines never count as in progress, even when not over.
		return !isGameOver() && (whitePlayerType == PlayerType.HUMAN || blackPlayerType == PlayerType.HUMAN);
	}

	@Override
	public boolean canRequestHints() {
		EnginePlayer hintEngine = getEngine(EngineRole.HINT_PROVIDER);
		// True only while the hint engine is already in HINT mode.
		return (!isGameOver() && !isAnalysisMode() && getCurrentPlayerType() == PlayerType.HUMAN && hintEngine != null && hintEngine.isState(SearchMode.HINT));
	}

	@Override
	public JSONObject toJson() throws JSONException {
		final JSONObject json = super.toJson();
		json.put("class", "LocalChessGame");
		return json;
	}

	@Override
	protected void replaceEngine(EngineRole role, EngineConfig config) {
		final EnginePlayer engine = getEngine(role);
		if (engine == null) {
			return;
		}
		boolean isThinking = false;
		synchronized (gameLock) {
			// Computed before stop(), because it records whether the replaced engine was searching
			// for the side to move.
			isThinking = (role == EngineRole.WHITE_PLAYER && getGame().getMode() == PieceColor.WHITE && engine.isState(SearchMode.THINK))
					|| (role == EngineRole.BLACK_PLAYER && getGame().getMode() == PieceColor.BLACK && engine.isState(SearchMode.THINK));
			engine.stop();
			addEngine(new EnginePlayer(context, role, config, engine.getOpeningBook()));
			if (role == EngineRole.WHITE_PLAYER) {
				final EnginePlayer newEngine = getEngine(EngineRole.WHITE_PLAYER);
				if (newEngine != null) {
					whitePlayerName = newEngine.getEngineVersion();
				}
			}
			else if (role == EngineRole.BLACK_PLAYER) {
				final EnginePlayer newEngine = getEngine(EngineRole.BLACK_PLAYER);
				if (newEngine != null) {
					blackPlayerName = newEngine.getEngineVersion();
				}
			}
		}
		// The search is restarted outside the lock through onNewMove, so the new engine takes over
		// the interrupted turn.
		if (isThinking) {
			onNewMove();
		}
	}

	@Override
	protected void onNewMove() {
		clearThinking();
		if (getCurrentPlayerType() == PlayerType.COMPUTER) {
			final EngineRole playerRole = toPlayerRole(getGame().getMode());
			final EnginePlayer player = getEngine(playerRole);
			if (null != player) {
				notifyListeners(GameEvent.ACTIONS_CHANGED);
				final SearchLimitsBuilder builder = SearchLimits.newBuilder();
				if (isTimed()) {
					final long whiteClockTime = getWhiteClockMillis();
					final long blackClockTime = getBlackClockMillis();
					// The increment is given to the engine in milliseconds for both sides, e.g. 3
					// seconds becomes 3000.
					builder.withClock(whiteClockTime, blackClockTime, 1000 * incrementTimeSec, 1000 * incrementTimeSec);
				}
				requestEngineAnalysis(player, builder, SearchMode.THINK, false);
			}
			else {
				String.format("No engine available. Color: %s Role: %s", getGame().getMode(), playerRole);
			}
		}
		else if (getCurrentPlayerType() == PlayerType.HUMAN) {
			final boolean analyzeAlways = Prefs.getBoolean(context, StringIds.prefAnalyzeAlways, false);
			if (analyzeAlways) {
				// The engine for the opposite colour ponders while the human thinks.
				final EngineRole playerRole = toPlayerRole(getGame().getMode().opposite());
				final EnginePlayer player = getEngine(playerRole);
				if (null != player) {
					final SearchLimitsBuilder builder = SearchLimits.newBuilder();
					if (isTimed()) {
						final long whiteClockTime = getWhiteClockMillis();
						final long blackClockTime = getBlackClockMillis();
						builder.withClock(whiteClockTime, blackClockTime, 1000 * incrementTimeSec, 1000 * incrementTimeSec);
					}
					requestEngineAnalysis(player, builder, SearchMode.PONDER, false);
				}
			}
		}
	}

	@Override
	protected void onBestMove(EnginePlayer engine, String bestMove, String pondering, SearchMode mode) {
		// A null best move is ignored, with no listener notification.
		if (bestMove != null) {
			clearThinking();
			if (!isGameOver()) {
				final Move move = ChessNotation.findMove(getGame().getRoot(), bestMove);
				if (move != null) {
					// PONDER results only clear the thinking state; THINK plays the move and HINT
					// marks its squares.
					if (mode == SearchMode.THINK) {
						applyMoveAndGetTime(move);
					}
					if (mode == SearchMode.HINT) {
						setHint(move.getFrom(), move.getTo(), MatchMode.SUGGEST);
					}
				}
				else {
					new StringBuilder().append("Unable to resolve valid best-move from: ").append(bestMove);
				}
			}
			// Listeners are notified even when the game ended before the move arrived.
			notifyListeners(GameEvent.ACTIONS_CHANGED);
		}
	}

	@Override
	protected void onInfo(EnginePlayer engine, EngineInfoBuilder info, SearchMode mode) {
		super.onInfo(engine, info, mode);
	}

	@Override
	protected void onEditStarted() {
		// Editing only rewinds when a human plays and at least one move exists; both engines are
		// stopped first so neither answers the rewound position.
		if (hasHumanPlayer() && getGame().getSize() > 0)  {
			synchronized (gameLock) {
				if (hasEngine(EngineRole.WHITE_PLAYER)) {
					getEngine(EngineRole.WHITE_PLAYER).stop();
				}
				if (hasEngine(EngineRole.BLACK_PLAYER)) {
					getEngine(EngineRole.BLACK_PLAYER).stop();
				}
				final PieceColor playerColor = getGame().getMode();
				// If an engine is to move, the last move was the human's and one takeBack returns
				// the turn; otherwise two undo the engine's reply and the human's move. E.g. after
				// human e4, engine e5, it is the human's turn, so both plies are removed.
				if (hasEngine(toPlayerRole(playerColor)) && getPlayerType(playerColor) == PlayerType.COMPUTER) {
					takeBack(1);
				}
				else {
					takeBack(2);
				}
			}
		}
	}

	@Override
	public boolean canAbort() {
		// Only unfinished games between two engines can be aborted.
		return !isGameOver() && whitePlayerType == PlayerType.COMPUTER && blackPlayerType == PlayerType.COMPUTER;
	}

	@Override
	public String getBlackPlayerName() {
		if (blackPlayerType == PlayerType.COMPUTER && hasEngine(EngineRole.BLACK_PLAYER) && getEngine(EngineRole.BLACK_PLAYER).usesClock()) {
			// The level suffix is shown only when the engine has a skill level (usesClock).
			return String.format(Locale.getDefault(), "%s (%s %d)", blackPlayerName, context.getString(StringIds.engineLevel), getEngine(EngineRole.BLACK_PLAYER).getDifficulty());
		}
		return blackPlayerName;
	}

	@Override
	public String getWhitePlayerName() {
		if (whitePlayerType == PlayerType.COMPUTER && hasEngine(EngineRole.WHITE_PLAYER) && getEngine(EngineRole.WHITE_PLAYER).usesClock()) {
			// Mirrors the black name: engines that use the clock get "<name> (<level label>
			// <difficulty>)", e.g. a difficulty of 3 yields "... 3)".
			return String.format(Locale.getDefault(), "%s (%s %d)", whitePlayerName, context.getString(StringIds.engineLevel), getEngine(EngineRole.WHITE_PLAYER).getDifficulty());
		}
		return whitePlayerName;
	}

	/**
	 * A restored game is reloaded at once with the current time.
	 */
	public LocalChessGame(Context context, JSONObject stateJson) throws JSONException {
		super(context, stateJson);
		loadGame(System.currentTimeMillis());
	}

}
