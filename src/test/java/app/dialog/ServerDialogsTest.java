/*
 * Drives the online-play dialogs with two Recordings: one stands in for the AppSettings controller
 * and one for a ChessServer that answers a fixed user name. Each test fills a dialog, presses a
 * button through click, and checks which recording received which call. Requests the user sends go
 * through the controller, while answers to received challenges and seeks go straight to the
 * server. challenge builds the same challenge for several tests; only its timed flag varies.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

import app.chess.AppSettings;
import app.chess.ViewIds;
import app.chess.server.ChessServer;
import app.chess.server.ServerManager;
import chess.PieceColor;
import chess.TimeControl;
import model.Challenge;
import model.Fen;
import model.Seek;

/**
 * The server dialogs send what the user chose to the controller or the server.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerDialogsTest {
	private AppCompatActivity activity;
	private final Recording<AppSettings> settings = new Recording<>(AppSettings.class, null);
	/**
	 * Given a name, so getUsername and getServerName on this server return it.
	 */
	private final Recording<ChessServer> server = new Recording<>(ChessServer.class, "alice");

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
	}

	private static void click(View button) {
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Fixed fields let the tests assert on the 15 minutes and on object identity. Only the timed
	 * flag differs between calls.
	 */
	private static Challenge challenge(boolean timed) {
		Challenge challenge = new Challenge();
		challenge.setChallenger("bob");
		challenge.setChallenged("alice");
		challenge.setColor(PieceColor.BLACK);
		challenge.setTimed(timed);
		challenge.setRated(true);
		challenge.setMinutes(15);
		challenge.setIncrement(10);
		return challenge;
	}

	@Test
	public void challengeIsSentWithTheChosenColourAndClock() {
		Fen player = new Fen();
		player.setName("bob");
		ChallengeDialog dialog = new ChallengeDialog(activity, settings.proxy);
		// showFor takes the server and the player to challenge; the player's name must appear in
		// the user field.
		dialog.showFor(server.proxy, player);
		assertEquals("bob", ((TextView) dialog.findViewById(ViewIds.challenge_user)).getText().toString());
		((Spinner) dialog.findViewById(ViewIds.challenge_color)).setSelection(1);
		((CheckBox) dialog.findViewById(ViewIds.challenge_timed)).setChecked(true);
		assertEquals(View.VISIBLE, dialog.findViewById(ViewIds.challenge_time_layout).getVisibility());
		click(dialog.findViewById(ViewIds.challenge_ok));

		// Argument 0 is the server, 1 the player and 2 the timed flag. Arguments 5 and 6 come from
		// fields left untouched, giving 2 and 5. Index 1 of the colour spinner must give WHITE at
		// 7.
		List<Object> args = settings.last("sendSeekRequest");
		assertSame(server.proxy, args.get(0));
		assertSame(player, args.get(1));
		assertEquals(true, args.get(2));
		assertEquals(2, args.get(5));
		assertEquals(5, args.get(6));
		assertEquals(PieceColor.WHITE, args.get(7));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void receivedChallengeIsAcceptedOrDeclined() {
		GameInfoDialog dialog = new GameInfoDialog(activity, settings.proxy);
		Challenge untimed = challenge(false);
		dialog.showForGame(server.proxy, untimed);
		assertEquals("bob", ((TextView) dialog.findViewById(ViewIds.challenge_title)).getText().toString());
		// An untimed challenge hides the extra panel.
		assertEquals(View.GONE, dialog.findViewById(ViewIds.challenge_extra_panel).getVisibility());
		click(dialog.findViewById(ViewIds.challenge_decline_button));
		// Declining goes straight to the server, not through the controller, and passes the same
		// challenge object.
		assertSame(untimed, server.last("rejectChallenge").get(0));

		// shown again for a timed challenge, the clock row is back
		Challenge timed = challenge(true);
		// The same dialog instance is shown again, so it must reset the panel's visibility rather
		// than keep GONE.
		dialog.showForGame(server.proxy, timed);
		assertEquals(View.VISIBLE, dialog.findViewById(ViewIds.challenge_extra_panel).getVisibility());
		// The count field must show the challenge's 15 minutes.
		assertEquals("15", ((TextView) dialog.findViewById(ViewIds.challenge_count)).getText().toString());
		click(dialog.findViewById(ViewIds.challenge_accept_button));
		assertSame(timed, server.last("acceptChallenge").get(0));
	}

	@Test
	public void ownChallengeIsWithdrawnAndOwnSeekRemoved() {
		OfferDetailDialog offer = new OfferDetailDialog(activity, settings.proxy);
		Challenge challenge = challenge(true);
		offer.showFor(server.proxy, challenge);
		// The user field shows the server's user name, which is also the challenged side of this
		// challenge.
		assertEquals("alice", ((TextView) offer.findViewById(ViewIds.offer_user)).getText().toString());
		click(offer.findViewById(ViewIds.offer_accept));
		// The accept button must call onChallengeReceived, and the check that follows proves
		// acceptChallenge was not called as well.
		assertSame(challenge, server.last("onChallengeReceived").get(0));
		assertFalse(server.names.contains("acceptChallenge"));

		ItemInfoDialog seekDialog = new ItemInfoDialog(activity, settings.proxy);
		Seek seek = new Seek(3, null, "alice", 1500, TimeControl.BLITZ, PieceColor.WHITE, true, false, false, 5, 0, 1000, 2000);
		seekDialog.showItem(server.proxy, seek);
		assertEquals("1000", ((TextView) seekDialog.findViewById(ViewIds.L2)).getText().toString());
		click(seekDialog.findViewById(ViewIds.T2));
		// The seek object itself must reach declineSeek on the server.
		assertSame(seek, server.last("declineSeek").get(0));
	}

	@Test
	public void seekDialogWithNoServerClosesWithoutStarting() {
		// An empty server list leaves the start button with no server to seek on. The dialog must
		// then close without calling startSeekGame.
		Recording<ServerManager> servers = new Recording<>(ServerManager.class, null);
		servers.answers.put("getServers", Collections.emptyList());
		// Set before the dialog is built, so any call it makes for the connection manager gets the
		// recording with no servers.
		settings.answers.put("getConnectionManager", servers.proxy);
		NewGameDialog dialog = new NewGameDialog(activity, settings.proxy);
		dialog.show();
		click(dialog.findViewById(ViewIds.new_game_start_button));
		assertFalse(settings.names.contains("startSeekGame"));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void userNameChangeReachesTheServer() throws InterruptedException {
		UsernameDialog dialog = new UsernameDialog(activity, settings.proxy, server.proxy);
		dialog.show();
		EditText name = dialog.findViewById(ViewIds.username_edit);
		assertEquals("alice", name.getText().toString());
		// Leading and trailing spaces must be trimmed before the name is sent, so the server
		// receives alice2.
		name.setText("  alice2 ");
		click(dialog.findViewById(ViewIds.username_ok));
		assertFalse(dialog.isShowing());
		// changeUsername may arrive after the click returns and the dialog closes, so the test
		// polls for up to 5 seconds before reading it.
		long until = System.currentTimeMillis() + 5000;
		while (!server.names.contains("changeUsername") && System.currentTimeMillis() < until) {
			Thread.sleep(10);
		}
		assertEquals("alice2", server.last("changeUsername").get(0));
	}
}
