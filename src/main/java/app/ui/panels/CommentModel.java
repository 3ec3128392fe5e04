/*
 * Exposes the current move's comment and opens a text dialog whose result is written back to the
 * game. The settings that dialog needs come from BoardPresenter.registerListener.
 */
package app.ui.panels;

import android.app.Activity;

import app.chess.AppSettings;
import app.chess.game.GameEvent;
import app.dialog.TextInputDialog;

/**
 * Panel model of the comment of the current move, edited in a text dialog.
 */
public class CommentModel extends PanelView
{
	private AppSettings settings;

	public CommentModel(Activity context) {
		super(context);
	}

	void setSettings(AppSettings settings) {
		this.settings = settings;
	}

	@Override
	public boolean isVisible() {
		return this.hasGame();
	}

	public String getComment() {
		return this.hasGame() ? this.game.getComment() : null;
	}

	public void editComment() {
		if (this.hasGame()) {
			// this.game::setComment binds the game that is current at this call, so the entered
			// text goes to that game.
			new TextInputDialog(this.context, settings, this.game.getComment(), this.game::setComment).show();
		}
	}

	@Override
	protected void onDetach() {
		this.notifyPropertyChanged("visible");
		this.notifyPropertyChanged("comment");
	}

	@Override
	protected void onGameEvent(GameEvent id, Object data1, Object data2) {
		// Moving through the game changes the current move, so its comment is announced again.
		if (id == GameEvent.COMMENT_CHANGED || id == GameEvent.APPLIED_MOVES_CHANGED) {
			this.notifyPropertyChanged("comment");
		}
	}
}
