/*
 * Activity helper that owns one BoardPresenter for the host Activity and nests the presenter's
 * saved state in the base Bundle under the key "game". Saving and restoring must therefore use
 * that same key.
 */
package activity;

import app.ui.panels.BoardPresenter;

import android.app.Activity;
import android.os.Bundle;

public class GameActivityHelper extends ActivityBase
{
    private final BoardPresenter gameState;

    public GameActivityHelper(Activity activity)
    {
        super (activity);
        gameState = new BoardPresenter(activity);
    }

    @Override
    public Bundle saveState()
    {
        Bundle state = super.saveState();
        state.putBundle("game", gameState.saveState());
        return state;
    }

    @Override
    public void restoreState(Bundle state)
    {
        super.restoreState(state);
        gameState.restoreState(state.getBundle("game"));
    }

    public BoardPresenter getGameState()
    {
        return gameState;
    }
}
