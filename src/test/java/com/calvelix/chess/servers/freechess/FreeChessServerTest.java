/*
 * Drives FreeChessServer, built as a Robolectric service, against a StandInServer on a free
 * loopback port, with extra guest logins through RawConnection playing the other side. Each test
 * logs in, sends raw commands from the other connection, and waits for ServerEvent2 events passed
 * to the Events listener or for lines the other connection expects. Events keeps one queue that
 * await drains and one list that awaitLine and none scan, so a test must await events in the order
 * the server sends them. List requests go through request, which runs the main looper until the
 * callback delivers a result.
 */
package com.calvelix.chess.servers.freechess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import app.bundle.ChallengeBundler;
import app.chess.Prefs;
import app.chess.StringIds;
import app.chess.server.ChessServer;
import app.chess.server.GameListCallback;
import app.chess.server.ServerEvent2;
import app.chess.server.ServerEventListener;
import chess.ChessNotation;
import chess.PieceColor;
import chess.GameEndReason;
import chess.PlayerStatus;
import chess.TimeControl;
import freechess.StandInServer;
import model.Challenge;
import model.Fen;
import model.Game;
import model.GameEndEvent;
import model.PlayerListType;
import model.Seek;
import model.TakebackMessage;

/**
 * The app's free chess server client against the stand-in server on loopback, with a second
 * connection playing the other side.
 */
@RunWith(RobolectricTestRunner.class)
public class FreeChessServerTest {
    private StandInServer standIn;
    private FreeChessServer server;
    /**
     * Shared by every client a test builds, so the events of a second FreeChessServer land in the
     * same queue and list.
     */
    private final Events events = new Events();
    private final List<RawConnection> others = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the socket pick a free port; Alice with the password secret is the only
        // account an account login can use.
        standIn = new StandInServer(0, Collections.singletonMap("Alice", "secret"));
        standIn.start();
        Context context = RuntimeEnvironment.getApplication();
        // Every FreeChessServer the test builds connects to the host and port stored here, as the
        // login tests show.
        Prefs.putString(context, StringIds.serverHost, "127.0.0.1");
        Prefs.putString(context, StringIds.serverPort, Integer.toString(standIn.getPort()));
        server = Robolectric.buildService(FreeChessServer.class).create().get();
        server.addListener(events);
    }

    @After
    public void tearDown() throws Exception {
        // A test may already have disconnected, so disconnect only when still connected.
        // RawConnection.closeAll then drops the other sides before the server socket closes.
        if (server.isConnected()) {
            server.disconnect();
        }
        RawConnection.closeAll();
        standIn.close();
    }

    @Test
    public void guestAndAccountLogin() throws Exception {
        assertTrue(server.connect());
        assertTrue(server.guestLogin());
        assertTrue(server.isLoggedIn() && server.isGuest());
        assertTrue(server.getUsername().startsWith("Guest"));
        // The first interface line shows that the guest's settings were answered.
        events.awaitLine("interface set");
        server.disconnect();

        FreeChessServer account = Robolectric.buildService(FreeChessServer.class).create().get();
        account.addListener(events);
        assertTrue(account.connect());
        // A wrong password gives false and leaves the client logged out. The client disconnects
        // and connects again before it tries the right password.
        assertFalse("wrong password", account.login("Alice", "wrong"));
        assertFalse(account.isLoggedIn());
        account.disconnect();

        assertTrue(account.connect());
        assertTrue(account.login("Alice", "secret"));
        assertEquals("Alice", account.getUsername());
        assertFalse(account.isGuest());
        // awaitLine moves past the line it matched, so this second wait for the same text must
        // match a later line, the one from the account login.
        events.awaitLine("interface set");
        account.disconnect();
    }

    @Test
    public void autoLoginUsesTheSavedAccount() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Prefs.putBoolean(context, StringIds.autoLogin, true);
        // With auto login switched on, the test calls onError with the account name and onMessage
        // with its password. autoLoginInBackground then logs in as Alice, as the events below
        // show.
        server.onError("Alice");
        server.onMessage("secret");
        assertTrue(server.autoLoginInBackground(null));
        events.await(ServerEvent2.AUTHENTICATED);
        assertEquals("Alice", server.getUsername());
        events.awaitLine("interface set");
    }

    @Test
    public void challengeNobodyListensToIsNotified() throws Exception {
        login();
        // With no listener left, the incoming challenge shows up as a notification, which the loop
        // below waits up to ten seconds for.
        server.removeListener(events);
        RawConnection other = guest();
        other.send("match " + server.getUsername() + " unrated 5 0");
        ShadowNotificationManager notifications = shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
        long end = System.currentTimeMillis() + 10000;
        while (notifications.size() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Notification notification = notifications.getAllNotifications().get(0);
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains(other.name));
        assertNotNull(notification.contentIntent);
    }

    @Test
    public void eachChallengeNotificationOpensItsOwnChallenge() throws Exception {
        login();
        server.removeListener(events);
        // Two separate guests challenge, so two notifications are expected. Each carries its own
        // challenge in the CHALLENGE bundle of its content intent.
        guest().send("match " + server.getUsername() + " unrated 5 0");
        guest().send("match " + server.getUsername() + " unrated 5 0");
        ShadowNotificationManager notifications = shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
        long end = System.currentTimeMillis() + 10000;
        while (notifications.size() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(2, notifications.size());
        for (Notification notification : notifications.getAllNotifications()) {
            // ChallengeBundler.fromBundle restores the challenge from the saved intent; its
            // challenger must be the name in the same notification's text.
            Bundle bundle = shadowOf(notification.contentIntent).getSavedIntent().getBundleExtra("CHALLENGE");
            String challenger = ChallengeBundler.fromBundle(bundle).getChallenger();
            String text = notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
            assertTrue(text + " opens the challenge of " + challenger, text.contains(challenger));
        }
    }

    @Test
    public void aDroppedServerConnectionIsReportedNotThrown() throws Exception {
        login();
        AtomicReference<Throwable> uncaught = new AtomicReference<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions on any thread without its own handler land in uncaught. The previous handler
        // is restored in finally so later tests are unaffected.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> uncaught.set(ex));
        try {
            standIn.close();
            long end = System.currentTimeMillis() + 10000;
            // the first write after the close may still go out; a later one fails
            while (server.isConnected() && uncaught.get() == null && System.currentTimeMillis() < end) {
                // Each onConnectionLost call writes to the socket. The loop repeats it every 20 ms
                // until the client sees the closed connection, an exception escapes, or ten
                // seconds pass.
                server.onConnectionLost();
                Thread.sleep(20);
            }
            assertNull("thrown on the sending thread", uncaught.get());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        // The drop must still reach the listener as DISCONNECTED.
        events.await(ServerEvent2.DISCONNECTED);
        assertFalse(server.isConnected());
    }

    @Test
    public void listsAreParsedAndAGameObserved() throws Exception {
        login();
        RawConnection white = guest();
        RawConnection black = guest();
        white.send("seek 5 0 unrated");
        // expect returns the match of its pattern, so group 1 is the seek number that black then
        // plays.
        String number = white.expect("posted with index (\\d+)").group(1);
        black.send("play " + number);
        black.expect("<12> ");

        // Both guests are in a game, so the busy list holds just the two of them, white first. The
        // logged-in client, not playing, is first in the available list.
        Iterable<Fen> busy = request(callback -> server.requestPlayers(PlayerListType.BUSY, callback));
        List<String> names = new ArrayList<>();
        for (Fen player : busy) {
            assertEquals(PlayerStatus.IN_GAME, player.getStatus());
            names.add(player.getUsername());
        }
        assertEquals(List.of(white.name, black.name), names);
        Iterable<Fen> available = request(callback -> server.requestPlayers(PlayerListType.AVAILABLE, callback));
        assertEquals(server.getUsername(), available.iterator().next().getUsername());

        // A 5 0 game is blitz (5 × 60 + 0 × 40 = 300 seconds, under 900 in StandInServer.speed).
        // It therefore appears in the blitz list with a 300000 ms clock, and the standard list is
        // empty.
        Iterable<Game> blitz = request(callback -> server.requestGameList(TimeControl.BLITZ, callback));
        Game game = blitz.iterator().next();
        assertEquals(white.name, game.getWhiteName());
        assertEquals(black.name, game.getBlackName());
        assertEquals(5, game.getConfig().getMinutes());
        assertEquals(PieceColor.WHITE, game.getPosition().getSideToMove());
        assertEquals(300000, game.getPosition().getWhiteClock().getThird());
        Iterable<Game> standard = request(callback -> server.requestGameList(TimeControl.STANDARD, callback));
        assertFalse(standard.iterator().hasNext());

        // Observing reports GAME_OBSERVATION_STARTED with the game id, then the game, then
        // positions. The check below skips positions until the one whose last move is g1f3.
        server.requestGame(game.getId());
        assertEquals(Long.valueOf(game.getId()), events.await(ServerEvent2.GAME_OBSERVATION_STARTED));
        Game observed = events.await(ServerEvent2.GAME_RECEIVED);
        assertEquals(white.name, observed.getWhiteName());
        white.send("g1-f3");
        Game moved = events.await(ServerEvent2.POSITION_RECEIVED, g -> "g1f3".equals(lastMove((Game) g)));
        assertEquals(game.getId(), moved.getId());
        // Here abortGame on the observed game takes it off the observation list, as the server's
        // reply shows.
        server.abortGame(game.getId());
        events.awaitLine("Removing game " + game.getId() + " from observation list");
    }

    @Test
    public void seekFromSecondConnectionAcceptedAndMovesBothWays() throws Exception {
        login();
        RawConnection other = guest();
        // In this flow onConnectionLost makes the client turn seek notices on; the reply line
        // confirms it before the other side seeks.
        server.onConnectionLost();
        events.awaitLine("You will now hear seeks");
        other.send("seek 5 0 unrated");
        Seek seek = events.await(ServerEvent2.SEEK_RECEIVED);
        assertEquals(other.name, seek.getUsername());
        assertEquals(TimeControl.BLITZ, seek.getTimeControl());

        // The seek names no colour, so its owner, the other guest, plays white and this client
        // plays black.
        server.acceptSeek(seek);
        other.expect("accepts your seek");
        Game game = events.await(ServerEvent2.GAME_RECEIVED);
        assertEquals(other.name, game.getWhiteName());
        assertEquals(server.getUsername(), game.getBlackName());
        events.await(ServerEvent2.POSITION_RECEIVED);

        other.send("e2-e4");
        Game position = events.await(ServerEvent2.POSITION_RECEIVED);
        assertEquals(game.getId(), position.getId());
        assertEquals("e2e4", position.getPosition().getLastMove().toUci());
        // After e2e4 the board is the start with the e-pawn on e4 and Black to move;
        // requestPositions for the game must return the same FEN.
        assertEquals("rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b KQkq - 0 1", position.getPosition().getFen());
        assertTrue(position.isTurnOf(server.getUsername()));
        Game refreshed = request(callback -> server.requestPositions(game.getId(), 0, callback));
        assertEquals(position.getPosition().getFen(), refreshed.getPosition().getFen());

        // A move given in UCI form reaches the other side as the style-12 verbose move P/e7-e5.
        server.sendMove(game.getId(), ChessNotation.parseSimpleAlgebraic("e7e5"), 0);
        other.expect("<12> .* P/e7-e5 ");
        // none scans every event seen so far, including those that await already drained.
        assertTrue("the creation notice ends no game", events.none(ServerEvent2.GAME_COMPLETED));
    }

    @Test
    public void ownSeekCarriesItsRatedFlag() throws Exception {
        login();
        RawConnection other = guest();
        other.send("set seek 1");
        other.expect("You will now hear seeks");
        // onGameUpdate with these arguments issues a 5 0 seek, which the other guest, now hearing
        // seeks, sees as rated blitz.
        server.onGameUpdate(PieceColor.NONE, true, false, false, 5, 0, 0, 9999);
        assertNotNull(events.await(ServerEvent2.SEEK_ISSUED));
        other.expect("seeking 5 0 rated blitz");
    }

    @Test
    public void challengeAcceptedDeclinedAndWithdrawn() throws Exception {
        login();
        RawConnection other = guest();

        other.send("match " + server.getUsername() + " unrated 5 0");
        Challenge received = events.await(ServerEvent2.CHALLENGE_RECEIVED);
        assertEquals(other.name, received.getChallenger());
        server.rejectChallenge(received);
        other.expect(server.getUsername() + " declines the match offer");

        // Here onSeekListed sends a rated 3 2 match offer to the other guest; both names show ----
        // as their rating because neither is registered.
        server.onSeekListed(other.name, true, true, false, 3, 2, PieceColor.NONE);
        other.expect("Challenge: " + server.getUsername() + " \\(----\\) " + other.name + " \\(----\\) rated blitz 3 2");
        // Issued-challenge events with id 0 are skipped. The one taken is passed to
        // onChallengeReceived, which withdraws the offer, as the next expected line shows.
        Challenge issued = events.await(ServerEvent2.CHALLENGE_ISSUED, c -> ((Challenge) c).getId() != 0);
        server.onChallengeReceived(issued);
        other.expect(server.getUsername() + " withdraws the match offer");

        other.send("match " + server.getUsername() + " unrated 5 0");
        // The check makes sure the challenge accepted is the new offer, not the one declined
        // above.
        Challenge accepted = events.await(ServerEvent2.CHALLENGE_RECEIVED, c -> ((Challenge) c).getId() != received.getId());
        server.acceptChallenge(accepted);
        other.expect(server.getUsername() + " accepts the match offer");
        Game game = events.await(ServerEvent2.GAME_RECEIVED);
        assertTrue(game.hasPlayer(other.name));
    }

    @Test
    public void takebackAndResign() throws Exception {
        login();
        RawConnection other = guest();
        // The challenger asks for black, so this client is white and moves first.
        other.send("match " + server.getUsername() + " unrated 5 0 black");
        server.acceptChallenge(events.await(ServerEvent2.CHALLENGE_RECEIVED));
        Game game = events.await(ServerEvent2.GAME_RECEIVED);
        assertEquals(server.getUsername(), game.getWhiteName());
        server.sendMove(game.getId(), ChessNotation.parseSimpleAlgebraic("d2d4"), 0);
        other.expect("<12> .* P/d2-d4 ");

        // respondToChallenge with a count of 1 asks the opponent to take back one half move,
        // reported as TAKEBACK_SENT.
        server.respondToChallenge(game.getId(), 1);
        TakebackMessage sent = events.await(ServerEvent2.TAKEBACK_SENT);
        assertEquals(1, sent.getCount());
        other.expect("would like to take back 1 half move");
        other.send("accept " + game.getId());
        TakebackMessage accepted = events.await(ServerEvent2.TAKEBACK_ACCEPTED);
        assertEquals(other.name, accepted.getTarget());
        // After d2d4 is taken back, the position has no last move and is the start position with
        // White to move.
        Game back = events.await(ServerEvent2.POSITION_RECEIVED, g -> ((Game) g).getPosition().getLastMove() == null);
        assertTrue(back.getPosition().getFen().startsWith("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w"));

        server.sendMove(game.getId(), ChessNotation.parseSimpleAlgebraic("e2e4"), 0);
        other.expect("<12> .* P/e2-e4 ");
        other.send("e7-e5");
        events.await(ServerEvent2.POSITION_RECEIVED, g -> "e7e5".equals(lastMove((Game) g)));
        other.send("takeback 1");
        TakebackMessage requested = events.await(ServerEvent2.TAKEBACK_REQUESTED);
        assertEquals(other.name, requested.getSource());
        assertEquals(PieceColor.BLACK, requested.getColor());
        // A second request from the same side replaces the pending one and arrives as
        // TAKEBACK_UPDATED with the new count 2; cancelSeek then declines it.
        other.send("takeback 2");
        assertEquals(2, events.<TakebackMessage>await(ServerEvent2.TAKEBACK_UPDATED).getCount());
        server.cancelSeek(requested.getGameId());
        other.expect(server.getUsername() + " declines the takeback request");

        // Here cancelChallenge makes this client, playing white, resign, so the score is 0-1.
        server.cancelChallenge(game.getId());
        other.expect("\\{Game " + game.getId() + " \\(" + server.getUsername() + " vs\\. " + other.name + "\\) " + server.getUsername() + " resigns\\} 0-1");
        GameEndEvent end = events.await(ServerEvent2.GAME_COMPLETED);
        assertEquals(game.getId(), end.getGameId());
        assertEquals(GameEndReason.RESIGN, end.getResult().getReason());
        assertEquals("0-1", end.getResult().getScore());
    }

    @Test
    public void aLineSplitAcrossSegmentsReachesTheListenerWhole() throws Exception {
        // A listening socket of its own, with no chess server behind it, lets the test control
        // exactly how the bytes are split.
        try (ServerSocket listening = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            RawConnection client = new RawConnection(listening.getLocalPort());
            Socket peer = listening.accept();
            // The style-12 line arrives in two writes 50 ms apart and ends with the \n\r pair,
            // followed by a prompt with no line end. The client must deliver the joined line and
            // the prompt as separate lines.
            peer.getOutputStream().write("<12> rnbqkbnr".getBytes());
            Thread.sleep(50);
            peer.getOutputStream().write(" pppppppp\n\rfics% ".getBytes());
            client.expect("^<12> rnbqkbnr pppppppp$");
            client.expect("^fics% $");
            peer.close();
        }
    }

    /**
     * Null when the position has no last move, as after a takeback to the start.
     */
    private static String lastMove(Game game) {
        return game.getPosition().getLastMove() == null ? null : game.getPosition().getLastMove().toUci();
    }

    private void login() throws Exception {
        assertTrue(server.connect());
        assertTrue(server.guestLogin());
        // the settings the client sends after login are answered before the test goes on
        events.awaitLine("interface set");
    }

    private RawConnection guest() throws Exception {
        // Each call adds another guest connection on the same port; its name field is used in the
        // assertions as that player's name on the server.
        RawConnection connection = RawConnection.guest(standIn.getPort());
        others.add(connection);
        return connection;
    }

    private interface Request<T> {
        void start(GameListCallback<T> callback);
    }

    // Runs a list request and waits for its result, letting the main looper run the callback.
    private <T> T request(Request<T> request) throws InterruptedException {
        AtomicReference<T> result = new AtomicReference<>();
        // The callback runs on the main looper with a 5000 ms timeout, and onTimeout fails the
        // test.
        request.start(new GameListCallback<T>(new Handler(Looper.getMainLooper()), 5000) {
            @Override
            protected void onResult(ChessServer server, T value) {
                result.set(value);
            }

            @Override
            protected void onTimeout(ChessServer server) {
                fail("request timed out");
            }
        });
        long end = System.currentTimeMillis() + 10000;
        // Each pass idles the main looper so the posted callback can run. A null result counts as
        // not yet arrived, so a request whose result is null fails after ten seconds.
        while (result.get() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull("no result", result.get());
        return result.get();
    }

    private interface Check {
        boolean test(Object arg);
    }

    // Server events as they arrive on the client's reader thread.
    private static class Events implements ServerEventListener {
        /**
         * queue is drained by await. seen keeps every event for awaitLine and none, and is
         * synchronized because the reader thread adds to it while the test thread reads.
         */
        private final LinkedBlockingQueue<Object[]> queue = new LinkedBlockingQueue<>();
        private final List<Object[]> seen = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void onServerEvent(ChessServer server, ServerEvent2 event, Object arg1, Object arg2) {
            // Only the event and its first argument are kept; arg2 is dropped.
            queue.add(new Object[] { event, arg1 });
            seen.add(new Object[] { event, arg1 });
        }

        <T> T await(ServerEvent2 event) throws InterruptedException {
            return await(event, arg -> true);
        }

        @SuppressWarnings("unchecked")
        <T> T await(ServerEvent2 event, Check check) throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            while (System.currentTimeMillis() < end) {
                // Events taken that do not match are discarded, not put back, so a later await
                // cannot find them. Ten seconds without a match fails the test.
                Object[] item = queue.poll(100, TimeUnit.MILLISECONDS);
                if (item != null && item[0] == event && check.test(item[1])) {
                    return (T) item[1];
                }
            }
            fail("no " + event);
            return null;
        }

        /**
         * Index in seen just after the last line that awaitLine matched; only the test thread uses
         * it.
         */
        private int lineMark = 0;

        // Waits for a server line after the one the last call found, whatever other events came.
        void awaitLine(String text) throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            while (System.currentTimeMillis() < end) {
                synchronized (seen) {
                    for (int i = lineMark; i < seen.size(); i++) {
                        // Server lines come as RESPONSE_RECEIVED events whose argument is the line
                        // text, and a substring match is enough.
                        if (seen.get(i)[0] == ServerEvent2.RESPONSE_RECEIVED && ((String) seen.get(i)[1]).contains(text)) {
                            lineMark = i + 1;
                            return;
                        }
                    }
                }
                Thread.sleep(20);
            }
            fail("no line " + text);
        }

        boolean none(ServerEvent2 event) {
            synchronized (seen) {
                for (Object[] item : seen) {
                    if (item[0] == event) {
                        return false;
                    }
                }
            }
            return true;
        }
    }
}
