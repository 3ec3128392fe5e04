/*
 * Shows the opening-book moves for the current game when a game is set and the opening-book
 * preference, off by default, is on. The moves are read from the game on each call and
 * re-announced on OPENING_BOOK_MOVES_CHANGED.
 */
package app.ui.panels;

import android.app.Activity;
import android.os.Bundle;

import app.chess.Prefs;
import app.chess.StringIds;
import app.chess.game.GameEvent;

import app.search.BookMove;

public class OpeningBookView extends PanelView
{
	public OpeningBookView(Activity context) {
		super(context);
	}

	public Iterable<BookMove> getOpeningBookMoves() {
		// Null when there is no game.
		return this.hasGame() ? this.game.getOpeningBookMoves() : null;
	}

	@Override
	public boolean isVisible() {
		return this.isOpeningBookEnabled();
	}

	public boolean isOpeningBookEnabled() {
		return this.hasGame() && Prefs.getBoolean(this.context, StringIds.prefShowOpeningBook, false);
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
		// Visibility and the move list are both re-announced, so bindings re-read them.
		this.notifyPropertyChanged("visible");
		this.notifyPropertyChanged("openingBookMoves");
	}

	@Override
	protected void onGameEvent(GameEvent id, Object data1, Object data2)
	{
		if (id == GameEvent.OPENING_BOOK_MOVES_CHANGED) {
			this.notifyPropertyChanged("openingBookMoves");
		}
	}
}
