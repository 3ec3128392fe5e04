/*
 * Drives the game controller under Robolectric with a real engine registry, and records every
 * event the controller broadcasts so tests can check both state and notifications. Each test
 * builds a controller with newController and calls restoreGames to create or reload its games. It
 * then acts on the active game and ends with onDestroy. Engine moves and state changes arrive
 * later, so waitFor polls while pumping the main looper. A second controller in the same test sees
 * the games the first one stored through GameStorage.
 */
package app.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import activity.GameActivityHelper;
import app.chess.game.BaseGame;
import app.chess.game.EnginePlayer;
import app.chess.game.GameFactory;
import app.chess.game.GameStorage;
import app.chess.game.TournamentChessGame;
import app.engine.EngineRegistry;
import app.engine.EngineRole;
import app.match.ChessTournament;
import app.match.EngineSettings;
import app.match.MatchConfig;
import app.match.TournamentAction;
import app.match.TournamentLevel;
import app.match.TournamentMatch;
import app.match.TournamentMode;
import app.match.TournamentRegistry;
import app.match.TournamentStatus;
import chess.ChessNotation;
import chess.PieceColor;
import chess.GameEndReason;
import chess.Move;
import chess.PlayerType;

/**
 * The game controller as the activity drives it: the default game on first start, a move and the
 * engine's answer, the purchase gate, resign and close, and the games kept across a restart.
 */
@RunWith(RobolectricTestRunner.class)
public class GameControllerTest {

	/**
	 * The activity hosts the controller and is the context the engine registry is initialized
	 * with; setUp builds a new one for each test.
	 */
	private Activity activity;
	/**
	 * events and eventData are parallel lists: index i of each comes from the same listener call.
	 * lastIndexOf on events therefore finds the data that went with that event.
	 */
	private final List<GameEvent> events = new ArrayList<>();
	private final List<Object> eventData = new ArrayList<>();

	/**
	 * The cache is cleared before initialize, so initialize builds the engine list for this test's
	 * activity rather than keeping one from an earlier test.
	 */
	@Before
	public void setUp() throws Exception {
		// the registry keeps its engine list in static state; each test has its own files dir
		Field cache = EngineRegistry.class.getDeclaredField("cachedEngines");
		cache.setAccessible(true);
		// The field is static, so null is passed as the instance and null is written as the value.
		cache.set(null, null);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		EngineRegistry.initialize(activity);
	}

	@After
	public void tearDown() {
		// Pairs with the initialize call in setUp, so each test starts and stops its own registry.
		EngineRegistry.shutdown();
	}

	private GameController newController() {
		// Every controller a test makes adds to the same two lists, so events from an earlier
		// controller in that test stay visible to contains checks.
		GameController controller = new GameController(activity, new GameActivityHelper(activity), new GameFactory(null), null, false);
		// Only the event and its first data argument are recorded; the settings and the second
		// data argument are dropped.
		controller.addListener((settings, event, data1, data2) -> {
			events.add(event);
			eventData.add(data1);
		});
		return controller;
	}

	/**
	 * Polls for up to 15 seconds. Each round advances the main looper's clock by 20 ms so delayed
	 * posts run, then sleeps 20 ms to give other threads time. The final assert reports a timeout
	 * if the condition still fails.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long until = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < until) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	/**
	 * Plays a move as a user would: "e2e4" parses to from e2 and to e4, and the two squares are
	 * selected in that order.
	 */
	private static void tap(BaseGame game, String uci) {
		Move move = ChessNotation.parseSimpleAlgebraic(uci);
		game.selectSquare(move.getFrom());
		game.selectSquare(move.getTo());
	}

	@Test
	public void firstStartPlaysTheDefaultGameAndARestartRestoresIt() throws Exception {
		GameController controller = newController();
		// With no saved state and nothing stored, the controller creates the default game, human
		// White against the engine, and announces it as created and active.
		controller.restoreGames(null);
		assertTrue(events.contains(GameEvent.GAME_CREATED));
		assertTrue(events.contains(GameEvent.ACTIVE_GAME_CHANGED));
		BaseGame game = controller.getActiveGame();
		assertEquals(PlayerType.HUMAN, game.getPlayerType(PieceColor.WHITE));
		assertEquals(PlayerType.COMPUTER, game.getPlayerType(PieceColor.BLACK));

		tap(game, "e2e4");
		// e2e4 plus the engine's reply makes two moves, and only after that is the actions-changed
		// event waited for.
		waitFor(() -> game.getMoves().size() == 2);
		waitFor(() -> events.contains(GameEvent.ACTIVE_GAME_ACTIONS_CHANGED));

		// the board view style
		assertTrue(controller.isCanvasMode());
		controller.showGlView();
		assertTrue(controller.isGlMode());
		assertTrue(events.contains(GameEvent.VIEW_STYLE_CHANGED));
		controller.showCanvas();

		// The state is taken before onDestroy. After onDestroy, storage holds exactly the one
		// game, which the reload below depends on.
		Bundle state = controller.saveState();
		controller.onDestroy();
		assertEquals(1, GameStorage.loadGames(activity, new GameFactory(null)).size());

		// a new controller restores the game and makes it active again; the activity keeps the
		// controller's state under "chessController"
		Bundle saved = new Bundle();
		saved.putBundle("chessController", state);
		GameController again = newController();
		again.restoreGames(saved);
		BaseGame restored = again.getActiveGame();
		// The restored game is a different object read from storage, and is matched to the
		// original by id and move count.
		assertNotSame(game, restored);
		assertEquals(game.getGameId(), restored.getGameId());
		assertEquals(2, restored.getMoves().size());
		again.onDestroy();
	}

	@Test
	public void limitedFeaturesAskForThePurchaseAndResignedGamesClose() throws Exception {
		GameController controller = newController();
		controller.restoreGames(null);
		BaseGame first = controller.getActiveGame();

		// COPY_PGN_CLIPBOARD is refused. Because the last argument is true, a purchase-dialog
		// event is sent whose data is the feature's text. REQUEST_HINT passes the same check.
		assertFalse(controller.checkFeatureAllowed(activity, GameAction.COPY_PGN_CLIPBOARD, true));
		int last = events.lastIndexOf(GameEvent.SHOW_PURCHASE_DIALOG);
		assertEquals(activity.getString(Rid.feature_copy_pgn), eventData.get(last));
		assertTrue(controller.checkFeatureAllowed(activity, GameAction.REQUEST_HINT, true));

		// human against human is limited; a second unfinished game, here from a position, is allowed
		String fen = "4k3/8/8/8/8/8/4P3/4K3 w - - 0 1";
		// Two null players make this human against human, which is refused. The first game stays
		// active, and the latest purchase event names the self-play feature.
		controller.startLocalGame(fen, null, null, false, false, false, 5, 0);
		assertSame(first, controller.getActiveGame());
		assertEquals(activity.getString(Rid.feature_self_play_game), eventData.get(events.lastIndexOf(GameEvent.SHOW_PURCHASE_DIALOG)));
		// With an engine as Black the second game is allowed; it becomes active and starts from
		// the given FEN.
		controller.startLocalGame(fen, null, new EnginePlayer(activity, EngineRole.BLACK_PLAYER, EngineRegistry.getDefaultEngine(activity), null),
				false, false, false, 5, 0);
		BaseGame second = controller.getActiveGame();
		assertNotSame(first, second);
		assertEquals(fen, second.getBoardPosition());
		// With two unfinished games open, starting a new one is refused.
		assertFalse(controller.checkFeatureAllowed(activity, GameAction.START_NEW_GAME, false));
		// unlocked, everything is allowed
		controller.setError(true);
		assertTrue(controller.checkFeatureAllowed(activity, GameAction.START_NEW_GAME, false));
		// The limit is switched back on for the close checks that follow.
		controller.setError(false);

		// an unfinished game does not close; a resigned one does, and the other becomes active
		assertFalse(controller.requestCloseActiveGame());
		second.resignIfInProgress();
		// The controller reports the resignation through a state-changed event, which is waited
		// for before the result is read and the game closed.
		waitFor(() -> events.contains(GameEvent.ACTIVE_GAME_STATE_CHANGED));
		assertEquals(GameEndReason.RESIGN, second.getResultType());
		assertTrue(controller.requestCloseActiveGame());
		assertSame(first, controller.getActiveGame());
		// The loop only counts the games, since getGames is used here through iteration; one game
		// left means the resigned one was removed.
		int count = 0;
		for (BaseGame game : controller.getGames()) {
			count++;
		}
		assertEquals(1, count);
		controller.onDestroy();
	}

	@Test
	public void aFinishedGameRestoredFromStorageClosesFromTheList() throws Exception {
		GameController controller = newController();
		controller.restoreGames(null);
		BaseGame game = controller.getActiveGame();
		// Resigning the default game leaves a finished game, which onDestroy then stores.
		game.resignIfInProgress();
		waitFor(() -> events.contains(GameEvent.ACTIVE_GAME_STATE_CHANGED));
		controller.onDestroy();

		// without saved state the stored games come back with none of them active
		GameController again = newController();
		again.restoreGames(null);
		assertFalse(again.hasActiveGame());
		// The single stored game is taken from the iteration, and its resignation survives
		// storage.
		BaseGame stored = again.getGames().iterator().next();
		assertEquals(GameEndReason.RESIGN, stored.getResultType());

		// closing the only game leaves a new default game in its place, active
		assertTrue(again.requestCloseGame(stored));
		BaseGame fresh = again.getActiveGame();
		assertNotSame(stored, fresh);
		assertFalse(fresh.isGameOver());
		int count = 0;
		for (BaseGame remaining : again.getGames()) {
			assertSame(fresh, remaining);
			count++;
		}
		assertEquals(1, count);
		again.onDestroy();
	}

	@Test
	public void aTournamentPlaysItsMatchAsATournamentGame() throws Exception {
		GameController controller = newController();
		controller.restoreGames(null);
		// Both entrants use the default engine under different names.
		app.engine.options.EngineConfig engine = EngineRegistry.getDefaultEngine(activity);
		List<app.match.EngineConfig> engines = new ArrayList<>();
		engines.add(new EngineSettings(activity, "A", engine));
		engines.add(new EngineSettings(activity, "B", engine));
		// A round robin of two entrants yields one match, as the count assertion below shows.
		MatchConfig settings = new MatchConfig(activity, "Cup", engines, TournamentMode.ROUND_ROBIN,
				TournamentLevel.TIME_PER_MOVE, 1, -900, 250, false, 2, 5, 6, 100000, 1, false, Uri.parse("content://cup/cup.pgn"));
		ChessTournament tournament = new ChessTournament(activity, controller, settings);
		assertEquals(1, tournament.getMatchCount());

		// PLAY starts the current match through the controller. This makes a TournamentChessGame
		// active, and findTournamentGame maps the tournament and match back to it. Both sides are
		// computers, and the record's event is the tournament's name.
		tournament.execute(TournamentAction.PLAY);
		TournamentMatch match = tournament.getCurrentPlayer();
		BaseGame game = controller.getActiveGame();
		assertTrue(game instanceof TournamentChessGame);
		assertSame(game, controller.findTournamentGame(tournament, match));
		assertEquals(PlayerType.COMPUTER, game.getPlayerType(PieceColor.WHITE));
		assertEquals(PlayerType.COMPUTER, game.getPlayerType(PieceColor.BLACK));
		assertEquals("Cup", game.createGameRecord().getInfo().getEvent());

		// a registered tournament's game is stored with the tournament's name and restored with it
		TournamentRegistry.register(activity, tournament);
		GameStorage.saveGame(activity, game);
		// Each loaded tournament game is checked against the tournament name and match id, then
		// disposed, since nothing else holds it.
		for (BaseGame stored : GameStorage.loadGames(activity, new GameFactory(null))) {
			if (stored instanceof TournamentChessGame) {
				assertEquals("Cup", ((TournamentChessGame) stored).getTournament().getName());
				assertEquals(match.getId(), ((TournamentChessGame) stored).getTournamentMatch().getId());
				stored.dispose();
			}
		}

		// an engine game can be aborted; the tournament records the match and completes
		game.abortIfAllowed();
		assertEquals(GameEndReason.ABORTED, game.getResultType());
		// The tournament records the aborted match and reaches COMPLETED only later, so its status
		// is polled. getPlayers is then expected to hold one entry.
		waitFor(() -> tournament.getRules() == TournamentStatus.COMPLETED);
		assertEquals(1, tournament.getPlayers().size());
		controller.onDestroy();
	}
}
