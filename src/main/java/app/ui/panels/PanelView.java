/*
 * Base class for panels that follow one BaseGame at a time. setGame moves the listener
 * registration from the old game to the new one and then always calls onDetach, which subclasses
 * override to read their state again. Events pass through the four-argument onGameEvent, which
 * keeps only those from the attached game and hands them to the three-argument hook. Subclasses
 * report changes with notifyPropertyChanged and must supply isVisible.
 */
package app.ui.panels;

import android.app.Activity;

import activity.ActivityBase;

import app.chess.game.BaseGame;
import app.chess.game.GameEvent;
import app.chess.game.GameListener;

/**
 * Base of the panel models: one game at a time is attached, its events reach onGameEvent, and
 * changes go to the message listeners as property names.
 */
public abstract class PanelView extends ActivityBase implements GameListener
{
	/**
	 * This is the same Activity that was passed to the base constructor.
	 */
	protected final Activity context;
	protected BaseGame game;

	protected PanelView(Activity context) {
		super(context);
		this.context = context;
	}

	public boolean hasGame() {
		return this.game != null;
	}

	public BaseGame getGame() {
		return this.game;
	}

	/**
	 * Attaches the panel to a game, or detaches it with null. Every property may have changed.
	 */
	public void setGame(BaseGame game) {
		if (this.game == game) {
			return;
		}
		if (this.game != null) {
			this.game.removeListener(this);
		}
		this.game = game;
		if (game != null) {
			game.addListener(this);
		}
		// Runs after both attaching and detaching, but not when the same game is set again.
		this.onDetach();
	}

	/** Whether the panel has anything to show for the attached game. */
	public abstract boolean isVisible();

	protected void notifyPropertyChanged(String name) {
		this.notifyMessage(name);
	}

	protected void showMessage(String message, int duration) {
		this.showToastDeferred(message, duration);
	}

	/** Called when the attached game changes: the properties are to be read again. */
	protected void onDetach() {
	}

	protected void onGameEvent(GameEvent id, Object data1, Object data2) {
	}

	@Override
	public void onGameEvent(BaseGame game, GameEvent e, Object arg1, Object arg2) {
		if (game == this.game) {
			// The game argument is dropped here, because it can only be the attached game.
			this.onGameEvent(e, arg1, arg2);
		}
	}
}
