/*
 * Drives move navigation and automatic replay for finished games. Each action is guarded by the
 * same game query as its matching can-property, so a call that is not currently allowed does
 * nothing. The panel is visible only once the game is over. GAME_STATE_CHANGED re-announces
 * visibility, and ACTIONS_CHANGED re-announces all six can-properties so bound buttons update
 * together.
 */
package app.ui.panels;

import android.app.Activity;
import android.os.Bundle;

import app.chess.game.GameEvent;

public class PlaybackControlsView extends PanelView
{
	public PlaybackControlsView(Activity context) {
		super(context);
	}

	/**
	 * Fires the six availability properties in one batch; it is used on ACTIONS_CHANGED and on
	 * detach.
	 */
	private void notifyActionsChanged() {
		this.notifyPropertyChanged("canGotoFirstMove");
		this.notifyPropertyChanged("canGotoPrevMove");
		this.notifyPropertyChanged("canPlay");
		this.notifyPropertyChanged("canPause");
		this.notifyPropertyChanged("canGotoNextMove");
		this.notifyPropertyChanged("canGotoLastMove");
	}

	@Override
	public boolean isVisible() {
		return this.isGameFinished();
	}

	public boolean isGameFinished() {
		// False with no game, like every can-query below.
		return this.game != null && this.game.isGameOver();
	}

	public boolean canGotoFirstMove() {
		return this.game != null && this.game.canRewind();
	}

	public boolean canGotoPrevMove() {
		return this.game != null && this.game.canRedo();
	}

	public boolean canPlay() {
		return this.game != null && this.game.isAnalysisActive();
	}

	public boolean canPause() {
		return this.game != null && this.game.needsStop();
	}

	public boolean canGotoNextMove() {
		return this.game != null && this.game.canAnalyse();
	}

	public boolean canGotoLastMove() {
		return this.game != null && this.game.canUndo();
	}

	public void gotoFirstMove() {
		// Re-checks canRewind, so calling this when rewinding is not possible is a no-op.
		if (this.game != null && this.game.canRewind()) {
			this.game.rewind();
		}
	}

	// BaseGame's navigation names differ from what they do: redo steps back one move,
	// startAnalysisNow forward one, undoAll forward to the last move, and the analysis thread
	// replays the moves (play) until stopped (pause).
	public void gotoPrevMove() {
		if (this.game != null && this.game.canRedo()) {
			this.game.redo();
		}
	}

	public void play() {
		if (this.game != null && this.game.isAnalysisActive()) {
			this.game.startAnalysisThread();
		}
	}

	public void pause() {
		if (this.game != null && this.game.needsStop()) {
			this.game.stopAnalysisThread();
		}
	}

	public void gotoNextMove() {
		if (this.game != null && this.game.canAnalyse()) {
			this.game.startAnalysisNow();
		}
	}

	public void gotoLastMove() {
		if (this.game != null && this.game.canUndo()) {
			this.game.undoAll();
		}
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
		this.notifyPropertyChanged("visible");
		this.notifyActionsChanged();
	}

	@Override
	protected void onGameEvent(GameEvent id, Object data1, Object data2)
	{
		// Other events are ignored, and the base handler is not called.
		switch (id)
		{
			case GAME_STATE_CHANGED:
				this.notifyPropertyChanged("visible");
				break;
			case ACTIONS_CHANGED:
				this.notifyActionsChanged();
				break;
		}
	}
}
