/*
 * Builds the game screen's presenter over a local two-player game and a dynamic proxy of
 * AppSettings, then plays moves through the presenter's game state by taps and by drags. The proxy
 * records every listener the presenter registers and answers getActiveGame with whatever the game
 * field holds at the moment of the call. Reassigning that field and firing ACTIVE_GAME_CHANGED
 * through the recorded listener therefore switches the presenter to another game. Main-looper
 * tasks are run with idle before checking messages the presenter posts.
 */
package app.ui.panels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import app.chess.AppSettings;
import app.chess.GameControlListener;
import app.chess.GameEvent;
import app.chess.game.BaseGame;
import app.chess.game.GameFactory;
import app.engine.EngineRegistry;
import chess.ChessNotation;

/**
 * The game screen's presenter follows the controller's active game; board taps and drags reach
 * the game, and the board hears what changed.
 */
@RunWith(RobolectricTestRunner.class)
public class BoardPresenterTest {
	private AppCompatActivity activity;
	private BaseGame game;
	private final List<GameControlListener> listeners = new ArrayList<>();
	/**
	 * Proxy built in setUp; every method other than getActiveGame returns null, and addListener
	 * also appends its argument to listeners.
	 */
	private AppSettings controller;

	@Before
	public void setUp() throws Exception {
		// The engine cache is a static field, so it is cleared by reflection before each test to
		// keep one test's engines from carrying into the next.
		Field cache = EngineRegistry.class.getDeclaredField("cachedEngines");
		cache.setAccessible(true);
		cache.set(null, null);
		activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		EngineRegistry.initialize(activity);
		// a game of two humans, as the new game dialog starts it with no engine
		game = new GameFactory(null).createLocalGame(activity, null, null, null, false, false, false, 5, 0);
		controller = (AppSettings) Proxy.newProxyInstance(AppSettings.class.getClassLoader(), new Class<?>[]{AppSettings.class},
				(proxy, method, args) -> {
					if (method.getName().equals("addListener")) {
						listeners.add((GameControlListener) args[0]);
					}
					// The game field is read on every call rather than captured once, which is
					// what lets the test swap the active game later.
					return method.getName().equals("getActiveGame") ? game : null;
				});
	}

	@After
	public void tearDown() {
		EngineRegistry.shutdown();
	}

	/**
	 * Builds a from-to move string with this square as its from half and returns that from index,
	 * giving the board cell number for a square name.
	 */
	private static int cell(String square) {
		return ChessNotation.parseSimpleAlgebraic(square + "a1").getFrom();
	}

	@Test
	public void tapsAndDragsPlayMovesAndTheBoardHearsOfThem() {
		BoardPresenter presenter = new BoardPresenter(activity);
		List<String> messages = new ArrayList<>();
		presenter.getGameState().addMessageListener(messages::add);
		presenter.registerListener(controller);
		// Registration posts its updates to the main looper; without idle the board message and
		// the panel visibility states would not be in place yet.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, listeners.size());
		assertTrue(messages.contains("board"));
		assertTrue(presenter.getGameState().canApplyMove());
		assertSame(game.getGame(), presenter.getGameState().getBoard());
		assertTrue(presenter.getTimerModel().isVisible());
		assertFalse(presenter.getNavigatorModel().isVisible());
		assertFalse(presenter.getAnalysisModel().isVisible());

		// tap e2 then e4
		messages.clear();
		presenter.getGameState().onCellPressed(cell("e2"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(cell("e2"), presenter.getGameState().getSelectedCell());
		assertTrue(messages.contains("targets"));
		// The first press only selects; releasing and then pressing the target cell plays e2-e4 as
		// the game's first move.
		presenter.getGameState().onCellReleased();
		presenter.getGameState().onCellPressed(cell("e4"));
		assertEquals("e4", game.getMoves().get(0).getSan());

		// drag e7 to e5
		presenter.getGameState().onCellPressed(cell("e7"));
		// The move is played at the cell under the finger on release, so passing over e6 on the
		// way does not play e6.
		presenter.getGameState().onCellDragged(cell("e6"));
		presenter.getGameState().onCellDragged(cell("e5"));
		presenter.getGameState().onCellReleased();
		assertEquals(2, game.getMoves().size());
		assertEquals("e5", game.getMoves().get(1).getSan());

		// another active game: the presenter follows it
		BaseGame first = game;
		game = new GameFactory(null).createLocalGame(activity, null, null, null, false, false, false, 5, 0);
		// The recorded listener is the presenter's, and the proxy now returns the new game, so the
		// presenter rebinds its moves model and board to it.
		listeners.get(0).onGameEvent(controller, GameEvent.ACTIVE_GAME_CHANGED, null, null);
		assertSame(game, presenter.getMovesModel().getGame());
		assertSame(game.getGame(), presenter.getGameState().getBoard());
		presenter.getGameState().onCellPressed(cell("d2"));
		presenter.getGameState().onCellPressed(cell("d4"));
		// The first game still has only its two moves, showing that d2-d4 went to the new game
		// alone.
		assertEquals(2, first.getMoves().size());
		assertEquals("d4", game.getMoves().get(0).getSan());
	}
}
