/*
 * Backs the game information panel: check state, result scores, captured-piece lists, clocks,
 * material score and opening name, all published through property-change notifications.
 * onGameEvent dispatches game events to handlers that either update local state and post messages
 * (check warnings, result announcements) or only re-announce properties whose getters read
 * straight from the game. The check color, scores and capture lists are held locally and saved to
 * and restored from a Bundle by enum name. Most other getters query the game on each call and
 * return null or 0 when there is none.
 */
package app.ui.panels;

import android.app.Activity;
import android.os.Bundle;

import app.ui.options.CaptureMode;

import com.google.common.base.Objects;

import app.chess.Prefs;
import app.chess.StringIds;
import app.chess.game.GameEvent;

import chess.CheckStatus;
import chess.PieceColor;
import chess.GameEndReason;
import chess.GameResult;
import chess.Piece;
import chess.PlayerType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GameInfoView extends PanelView
{
	private PieceColor colorInCheck;
	private GameResult whiteScore;
	private GameResult blackScore;
	/**
	 * These lists are owned here and refilled in place by setCaptures and restoreState. The
	 * getters hand them out directly, so callers see later changes.
	 */
	private final List<Piece> blackCaptures;
	private final List<Piece> whiteCaptures;

	public GameInfoView(Activity context) {
		super(context);
		this.whiteCaptures = new ArrayList<Piece>();
		this.blackCaptures = new ArrayList<Piece>();
	}

	/**
	 * The stored preference is upper-cased and matched by enum name, so "pieces_ahead" resolves to
	 * PIECES_AHEAD. A value matching no constant makes valueOf throw IllegalArgumentException.
	 */
	private CaptureMode getCapturesMode() {
		String value = Prefs.getString(this.context, StringIds.prefCaptureMode, "PIECES_AHEAD"); //$NON-NLS-1$
		CaptureMode mode = CaptureMode.valueOf(value.toUpperCase(Locale.getDefault()));
		return mode;
	}

	/**
	 * Handles a change of the check state.
	 * @param color    The player's color.
	 * @param status   The current check status.
	 */
	private void onCheckStateChanged(PieceColor color, CheckStatus status) {
		if (this.hasGame()) {
			// isHuman refers to the player in check. It picks second-person wording over a message
			// naming that player.
			boolean isHuman = this.game.getPlayerType(color) == PlayerType.HUMAN;
			// While play continues, any earlier result scores are cleared.
			if (!this.game.isGameOver()) {
				this.setScores(null, null); // game in progress
			}
			if (status == CheckStatus.CHECK) {
				this.setColorInCheck(color);
				if (isHuman) {
					this.showMessage(this.context.getString(StringIds.youAreInCheck), 0);
				}
				else {
					this.showMessage(this.context.getString(StringIds.playerIsInCheck, this.game.getPlayerName(color)), 0);
				}
			}
			else {
				// Any status other than CHECK clears the check color.
				this.setColorInCheck(null);
			}
		}
	}

	private void updateCaptures() {
		if (this.hasGame()) {
			CaptureMode captureMode = this.getCapturesMode();
			// A mode without a case here leaves the capture lists unchanged.
			switch (captureMode) {
				case PIECES_AHEAD:
					this.setCaptures(this.game.getHintMoves(), this.game.getTakebackMoves());
					break;
				case PIECES_CAPTURED:
					this.setCaptures(this.game.getEngineMoves(), this.game.getPlayedMoves());
					break;
			}
		}
	}

	private void showGameResult(boolean force) {
		if (this.hasGame()) {
			GameEndReason resultType = this.game.getResultType();
			// A null or NONE result type means there is nothing to announce.
			if (resultType == null || resultType == GameEndReason.NONE) {
				return; // no result yet
			}
			// With force false, a finished game returns here. So only GAME_STATE_CHANGED (force
			// true) announces a finished result, while BOARD_INVALIDATED can still report a result
			// for a game not yet over.
			if (this.game.isGameOver() && !force) {
				return; // game is over
			}
			PieceColor color = this.game.getResultColor();
			String name = this.game.getPlayerName(color);
			// Both the name and the player type come from the result color. isPlayer selects
			// second-person wording over the named message.
			PlayerType playerType = this.game.getPlayerType(this.game.getResultColor());
			boolean isPlayer = playerType == PlayerType.HUMAN;
			this.setScores(this.game.getWhiteScore(), this.game.getBlackScore());
			// Joins the white and black score symbols with a hyphen, white first; every message
			// below takes it as its last argument.
			String symbols = String.format("%s-%s", this.game.getWhiteScore().getSymbol(), this.game.getBlackScore().getSymbol()); //$NON-NLS-1$
			// Reasons without a case here set the scores but show no message.
			switch (resultType) {
				case FIFTY_MOVE_RULE:
					this.showMessage(this.context.getString(StringIds.fiftyMoveRule, symbols), 0);
					break;
				case THREE_FOLD_REPETITION:
					this.showMessage(this.context.getString(StringIds.threeFoldRepetition, symbols), 0);
					break;
				case CHECKMATE:
					if (isPlayer) {
						this.showMessage(this.context.getString(StringIds.youAreCheckmated, symbols), 0);
					}
					else {
						this.showMessage(this.context.getString(StringIds.playerIsCheckmated, name, symbols), 0);
					}
					break;
				case STALEMATE:
					this.showMessage(this.context.getString(StringIds.stalemate, symbols), 0);
					break;
				case FORFEIT_DISCONNECTION:
					if (isPlayer) {
						this.showMessage(this.context.getString(StringIds.youForfeitedDisconnection, symbols), 0);
					}
					else {
						this.showMessage(this.context.getString(StringIds.playerForfeitedDisconnection, name, symbols), 0);
					}
					break;
				case FORFEIT_TIME:
					if (isPlayer) {
						this.showMessage(String.format(this.context.getString(StringIds.youForfeitedTime), symbols), 0);
					}
					else {
						this.showMessage(this.context.getString(StringIds.playerForfeitedTime, name, symbols), 0);
					}
					break;
				case RESIGN:
					if (isPlayer) {
						this.showMessage(this.context.getString(StringIds.youResigned, symbols), 0);
					}
					else {
						this.showMessage(this.context.getString(StringIds.playerResigned, name, symbols), 0);
					}
					break;
				case DRAW:
					this.showMessage(this.context.getString(StringIds.draw, resultType.getDescription(), symbols), 0);
					break;
				case ABORTED:
					this.showMessage(this.context.getString(StringIds.gameAborted, resultType.getDescription(), symbols), 0);
					break;
			}
		}
	}

	private void setCaptures(Iterable<Piece> white, Iterable<Piece> black) {
		// Both lists are cleared and refilled, and all three properties fire even when the
		// contents are unchanged.
		this.whiteCaptures.clear();
		for (Piece piece : white) {
			this.whiteCaptures.add(piece);
		}
		this.blackCaptures.clear();
		for (Piece piece : black) {
			this.blackCaptures.add(piece);
		}
		this.notifyPropertyChanged("whiteCaptures");
		this.notifyPropertyChanged("blackCaptures");
		this.notifyPropertyChanged("captures");
	}

	private void setColorInCheck(PieceColor colorInCheck) {
		if (!Objects.equal(this.colorInCheck, colorInCheck)) {
			this.colorInCheck = colorInCheck;
			this.notifyPropertyChanged("colorInCheck");
		}
	}

	/**
	 * Always notifies, with no equality check. The stored fields feed saveState, while
	 * getWhiteScore and getBlackScore read the game itself.
	 */
	private void setScores(GameResult whiteScore, GameResult blackScore) {
		this.whiteScore = whiteScore;
		this.blackScore = blackScore;
		this.notifyPropertyChanged("whiteScore");
		this.notifyPropertyChanged("blackScore");
		this.notifyPropertyChanged("scores");
	}

	public Iterable<Piece> getBlackCaptures() {
		return this.blackCaptures;
	}

	public String getEcoCode() {
		return this.hasGame() ? this.game.getBlackPlayerName() : null;
	}

	public GameResult getBlackScore() {
		return this.hasGame() ? this.game.getBlackScore() : null;
	}

	public PieceColor getColorInCheck() {
		return this.colorInCheck;
	}

	public long getWhiteTime() {
		return this.hasGame() ? this.game.getBlackElapsedMillis() : 0;
	}

	public PieceColor getCurrentColor() {
		// With no game this reports PieceColor.NONE rather than null.
		return this.hasGame() ? this.game.getActiveTimerColor() : PieceColor.NONE;
	}

	public PlayerType getCurrentPlayerType() {
		return this.hasGame() ? this.game.getCurrentPlayerType() : null;
	}

	public long getBlackTime() {
		return this.hasGame() ? this.game.getWhiteElapsedMillis() : 0;
	}

	public float getMaterialScore() {
		return this.hasGame() ? this.game.getMaterialScore() : 0;
	}

	public String getOpeningName() {
		return this.hasGame() ? this.game.getOpeningName() : null;
	}

	public long getTotalWhiteTime() {
		return this.hasGame() ? this.game.getBlackClockMillis() : 0;
	}

	public long getTotalBlackTime() {
		return this.hasGame() ? this.game.getWhiteClockMillis() : 0;
	}

	public Iterable<Piece> getWhiteCaptures() {
		return this.whiteCaptures;
	}

	public String getMoveText() {
		return this.hasGame() ? this.game.getWhitePlayerName() : null;
	}

	public GameResult getWhiteScore() {
		return this.hasGame() ? this.game.getWhiteScore() : null;
	}

	public boolean isMaterialScoreVisible() {
		return Prefs.getBoolean(this.context, StringIds.prefShowMaterialScore, true);
	}

	public boolean isTimerVisible() {
		return Prefs.getBoolean(this.context, StringIds.prefShowTimer, true);
	}

	public boolean isPieceCaptureVisible() {
		return Prefs.getBoolean(this.context, StringIds.prefShowPieceCaptures, true);
	}

	public boolean isOpeningNameVisible() {
		return Prefs.getBoolean(this.context, StringIds.prefShowOpeningName, true);
	}

	@Override
	public boolean isVisible() {
		return this.isAnyPanelVisible();
	}

	/**
	 * Each preference defaults to true, so the panel shows until all four are switched off.
	 */
	public boolean isAnyPanelVisible() {
		return this.isOpeningNameVisible() || this.isMaterialScoreVisible() || this.isPieceCaptureVisible() || this.isTimerVisible();
	}

	@Override
	public Bundle saveState()
	{
		Bundle state = super.saveState();
		// Null fields are left out of the bundle, and restoreState maps a missing key back to
		// null.
		if (this.colorInCheck != null) {
			state.putString("colorInCheck", this.colorInCheck.name());
		}
		if (this.whiteScore != null) {
			state.putString("whiteScore", this.whiteScore.name());
		}
		if (this.blackScore != null) {
			state.putString("blackScore", this.blackScore.name());
		}
		// Captures are stored as arrays of enum names, in list order.
		String[] pieces = new String[this.whiteCaptures.size()];
		for (int i = 0; i < this.whiteCaptures.size(); i++) {
			pieces[i] = this.whiteCaptures.get(i).name();
		}
		state.putStringArray("whiteCaptures", pieces);
		pieces = new String[this.blackCaptures.size()];
		for (int i = 0; i < this.blackCaptures.size(); i++) {
			pieces[i] = this.blackCaptures.get(i).name();
		}
		state.putStringArray("blackCaptures", pieces);
		return state;
	}

	@Override
	public void restoreState(Bundle state)
	{
		super.restoreState(state);
		this.colorInCheck = state.containsKey("colorInCheck") ? PieceColor.valueOf(state.getString("colorInCheck")) : null;
		this.whiteScore = state.containsKey("whiteScore") ? GameResult.valueOf(state.getString("whiteScore")) : null;
		this.blackScore = state.containsKey("blackScore") ? GameResult.valueOf(state.getString("blackScore")) : null;
		String[] pieces = state.getStringArray("whiteCaptures");
		// The list is cleared even when no array was saved, so a bundle without captures restores
		// an empty list. Names are mapped back with valueOf.
		this.whiteCaptures.clear();
		if (pieces != null) {
			for (String name : pieces) {
				this.whiteCaptures.add(Piece.valueOf(name));
			}
		}
		pieces = state.getStringArray("blackCaptures");
		this.blackCaptures.clear();
		if (pieces != null) {
			for (String name : pieces) {
				this.blackCaptures.add(Piece.valueOf(name));
			}
		}
	}

	@Override
	protected void onDetach()
	{
		// Re-announces the preference-driven and opening properties. The check color, scores and
		// captures keep their values.
		this.notifyPropertyChanged("pieceCaptureVisible");
		this.notifyPropertyChanged("materialScoreVisible");
		this.notifyPropertyChanged("timerVisible");
		this.notifyPropertyChanged("openingNameVisible");
		this.notifyPropertyChanged("openingName");
		this.notifyPropertyChanged("visible");
	}

	@Override
	protected void onGameEvent(GameEvent id, Object data1, Object data2)
	{
		// Events without a case are ignored, and the base handler is not called.
		switch (id)
		{
			case CHECK_STATE_CHANGED:
				// data1 is cast to PieceColor and data2 to CheckStatus.
				this.onCheckStateChanged((PieceColor)data1, (CheckStatus)data2);
				break;
			case MATERIAL_SCORE_CHANGED:
				this.notifyPropertyChanged("materialScore");
				break;
			case OPENING_NAME_CHANGED:
				this.notifyPropertyChanged("openingName");
				this.notifyPropertyChanged("openingNameVisible");
				break;
			case GAME_STATE_CHANGED:
				this.showGameResult(true);
				break;
			case BOARD_INVALIDATED:
				this.showGameResult(false);
				break;
			case CAPTURES_CHANGED:
				this.updateCaptures();
				break;
			case PLAYER_TIMES_CHANGED:
				// One clock event refreshes both players, the current and total times, and the
				// combined playerTimes property.
				this.notifyPropertyChanged("whitePlayer");
				this.notifyPropertyChanged("blackPlayer");
				this.notifyPropertyChanged("currentWhiteTime");
				this.notifyPropertyChanged("currentBlackTime");
				this.notifyPropertyChanged("totalWhiteTime");
				this.notifyPropertyChanged("totalBlackTime");
				this.notifyPropertyChanged("playerTimes");
				break;
			case CURRENT_PLAYER_CHANGED:
				this.notifyPropertyChanged("currentPlayerType");
				this.notifyPropertyChanged("currentColor");
				this.notifyPropertyChanged("currentPlayer");
				break;
		}
	}
}
