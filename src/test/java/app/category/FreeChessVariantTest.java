/*
 * Checks that a FreeChessVariant filter accepts a game only when the game config's time control
 * matches: blitz passes FREE_CHESS_BLITZ and fails FREE_CHESS_STANDARD.
 */
package app.category;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvelix.chess.servers.freechess.FreeChessServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import chess.TimeControl;
import model.Game;
import model.GameConfig;

@RunWith(RobolectricTestRunner.class)
public class FreeChessVariantTest {

	@Test
	public void gamesListFilterMatchesTheTimeControl() {
		// The service is only constructed, with no create call, before matchesFilter is asked.
		FreeChessServer server = Robolectric.buildService(FreeChessServer.class).get();
		GameConfig config = new GameConfig();
		config.setTimeControl(TimeControl.BLITZ);
		Game game = new Game();
		game.setConfig(config);

		assertTrue(FreeChessVariant.FREE_CHESS_BLITZ.matchesFilter(server, game));
		assertFalse(FreeChessVariant.FREE_CHESS_STANDARD.matchesFilter(server, game));
	}
}
