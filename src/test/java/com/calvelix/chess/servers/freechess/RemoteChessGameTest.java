/*
 * Runs a FreeChessServer service against a StandInServer on a free local port and logs it in as a
 * guest, with a RawConnection guest as the opponent. A listener queues each server event with its
 * first argument, and await takes events from that queue. The test then builds a RemoteChessGame
 * from the game the server sends and drives it step by step. Each server reply is applied by hand,
 * as the controller would apply it: a position through applyServerGameUpdate and a game end
 * through applyServerGameCompleted.
 */
package com.calvelix.chess.servers.freechess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.chess.Prefs;
import app.chess.StringIds;
import app.chess.game.BaseGame;
import app.chess.game.GameFactory;
import app.chess.game.RemoteChessGame;
import app.chess.server.ChessServer;
import app.engine.EngineRegistry;
import app.chess.server.ServerEvent2;
import app.chess.server.ServerEventListener;
import chess.ChessNotation;
import chess.PieceColor;
import chess.GameResult;
import chess.Move;
import chess.PlayerType;
import freechess.StandInServer;
import model.Game;
import model.GameEndEvent;
import model.TakebackMessage;

/**
 * A server game mirrored as a RemoteChessGame, fed the way the controller feeds it: moves tapped
 * here go to the server, the opponent's moves come back as positions, then takeback and resign.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteChessGameTest {
	private StandInServer standIn;
	private FreeChessServer server;
	private RawConnection other;
	/**
	 * Each entry holds the event and its first argument; the second argument is dropped.
	 */
	private final LinkedBlockingQueue<Object[]> events = new LinkedBlockingQueue<>();

	@Before
	public void setUp() throws Exception {
		// games add the default engine as hint provider and quick analyser, as the app starts it
		Field cache = EngineRegistry.class.getDeclaredField("cachedEngines");
		cache.setAccessible(true);
		// The field is static, so the instance argument is null; clearing it makes initialize
		// build the engines again for this test's context.
		cache.set(null, null);
		Context context = RuntimeEnvironment.getApplication();
		EngineRegistry.initialize(context);
		// Port 0 lets the server bind any free port, which getPort reads back for the preferences
		// and for the opponent.
		standIn = new StandInServer(0, Collections.singletonMap("Alice", "secret"));
		standIn.start();
		Prefs.putString(context, StringIds.serverHost, "127.0.0.1");
		Prefs.putString(context, StringIds.serverPort, Integer.toString(standIn.getPort()));
		server = Robolectric.buildService(FreeChessServer.class).create().get();
		server.addListener(new ServerEventListener() {
			@Override
			public void onServerEvent(ChessServer server, ServerEvent2 event, Object arg1, Object arg2) {
				events.add(new Object[] { event, arg1 });
			}
		});
		// connect must succeed before guestLogin can run.
		assertTrue(server.connect());
		assertTrue(server.guestLogin());
		other = RawConnection.guest(standIn.getPort());
	}

	@After
	public void tearDown() throws Exception {
		// Disconnects only when still connected, since the test may end with the connection
		// already closed.
		if (server.isConnected()) {
			server.disconnect();
		}
		RawConnection.closeAll();
		standIn.close();
		EngineRegistry.shutdown();
	}

	@SuppressWarnings("unchecked")
	private <T> T await(ServerEvent2 event) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			Object[] item = events.poll(100, TimeUnit.MILLISECONDS);
			if (item != null && item[0] == event) {
				return (T) item[1];
			}
		}
		fail("no " + event);
		return null;
	}

	/**
	 * Selects the from square and then the to square, as a user's two taps would; "e2e4" selects
	 * e2, then e4.
	 */
	private static void tap(BaseGame game, String uci) {
		Move move = ChessNotation.parseSimpleAlgebraic(uci);
		game.selectSquare(move.getFrom());
		game.selectSquare(move.getTo());
	}

	@Test
	public void movesTakebackAndResignGoThroughTheServer() throws Exception {
		// The opponent asks to play black, which leaves the app's user white at 5 minutes and 0
		// increment.
		other.send("match " + server.getUsername() + " unrated 5 0 black");
		server.acceptChallenge(await(ServerEvent2.CHALLENGE_RECEIVED));
		Game received = await(ServerEvent2.GAME_RECEIVED);
		RemoteChessGame game = (RemoteChessGame) new GameFactory(null).createRemoteGame(
				RuntimeEnvironment.getApplication(), server, received, true);
		assertEquals(received.getId(), game.getServerGameId());
		assertEquals(PlayerType.HUMAN, game.getPlayerType(PieceColor.WHITE));
		assertEquals(PlayerType.REMOTE, game.getPlayerType(PieceColor.BLACK));
		assertTrue(game.isHumanToMove());

		// a tapped move is played here and sent
		tap(game, "e2e4");
		assertEquals(1, game.getMoves().size());
		// The opponent's board line naming P/e2-e4 proves the server received the tapped move.
		other.expect("<12> .* P/e2-e4 ");

		// the opponent's answer arrives as a position
		other.send("e7-e5");
		Game position;
		// Position updates for other moves, such as the echo of e2-e4, are skipped until the last
		// move is e7e5.
		do {
			position = await(ServerEvent2.POSITION_RECEIVED);
		} while (position.getPosition().getLastMove() == null || !"e7e5".equals(position.getPosition().getLastMove().toUci()));
		game.applyServerGameUpdate(position, false);
		assertEquals(2, game.getMoves().size());
		assertEquals("e5", game.getMoves().get(1).getSan());
		assertTrue(game.isHumanToMove());

		// takeback asks the server for the opponent's move and the own one
		game.enterEditMode();
		TakebackMessage sent = await(ServerEvent2.TAKEBACK_SENT);
		// Two half moves: black's e5 and white's own e4, so it is white's turn again.
		assertEquals(2, sent.getCount());
		other.expect("would like to take back 2 half move");

		// resign goes to the server, whose end notice finishes the game here
		game.resignIfInProgress();
		// The opponent sees the resignation before the app gets the end notice.
		other.expect(server.getUsername() + " resigns");
		GameEndEvent end = await(ServerEvent2.GAME_COMPLETED);
		game.applyServerGameCompleted(end.getResult());
		assertTrue(game.isGameOver());
		// The app played white and resigned, so white scores a loss and black a win.
		assertEquals(GameResult.LOSS, game.getWhiteScore());
		assertEquals(GameResult.WIN, game.getBlackScore());
		// Releases the game once the test is done with it.
		game.dispose();
	}
}
