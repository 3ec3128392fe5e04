/*
 * Exposes a formatted move description for the current game as a bindable panel, re-announced when
 * the applied moves change. Since shouldShowEvaluation returns false, isVisible always reports
 * false.
 */
package app.ui.panels;

import android.app.Activity;
import android.os.Bundle;

import app.chess.game.GameEvent;

import chess.ChessNotation;
import chess.MoveComment;

public class EvaluationView extends PanelView
{
	public EvaluationView(Activity context) {
		super(context);
	}

	/**
	 * Returns null with no game. Otherwise ChessNotation builds the result from the move count and
	 * from the description lists of the game's moves and move history.
	 */
	public MoveComment getEvaluation() {
		MoveComment mc = null;
		if (this.game != null) {
			mc = ChessNotation.formatHtmlMoves(
				this.game.getMoveCount(),
				ChessNotation.getDescriptionList(this.game.getMoves()),
				ChessNotation.getDescriptionList(this.game.getMoveHistory()),
				false
			);
		}
		return mc;
	}

	@Override
	public boolean isVisible() {
		return this.isEvaluationVisible();
	}

	public boolean isEvaluationVisible() {
		return this.shouldShowEvaluation();
	}

	public boolean shouldShowEvaluation() {
		return false;
	}

	@Override
	public Bundle saveState()
	{
		Bundle state = super.saveState();
		return state;
	}

	@Override
	public void restoreState(Bundle state)
	{
		super.restoreState(state);
	}

	@Override
	protected void onDetach()
	{
		super.onDetach();
		this.notifyPropertyChanged("movesVisible");
		this.notifyPropertyChanged("visible");
		this.notifyPropertyChanged("moves");
	}

	@Override
	protected void onGameEvent(GameEvent id, Object data1, Object data2)
	{
		// Only APPLIED_MOVES_CHANGED is handled, by re-announcing the moves property; every other
		// event is ignored.
		if (id == GameEvent.APPLIED_MOVES_CHANGED) {
			this.notifyPropertyChanged("moves");
		}
	}
}
