/*
 * Builds rows from three server-list adapters with proxy servers and checks the text each row
 * shows. The adapters are the drawer's sections, the challenge list and the seek list. Each proxy
 * answers only the few methods a test needs and returns null for the rest. The challenge test also
 * shows how the row tells a sent challenge from a received one by comparing the server's user
 * name.
 */
package app.ui.adapters;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import app.chess.KeyValuePair;
import app.chess.SimpleKeyValuePair;
import app.chess.ViewIds;
import app.category.PanelType;
import app.chess.server.ChessServer;
import app.chess.server.ServerManager;
import chess.PieceColor;
import chess.TimeControl;
import model.Challenge;
import model.Seek;

/**
 * The drawer's sections and the challenge and seek rows of the server lists show their entry.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerEntryAdaptersTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/** A server that only knows its user and its name. */
	private static ChessServer server(String username) {
		// Every other method returns null, so a method with a primitive result cannot be called on
		// this proxy.
		return (ChessServer) Proxy.newProxyInstance(ChessServer.class.getClassLoader(), new Class<?>[]{ChessServer.class},
				(proxy, method, args) -> {
					switch (method.getName()) {
						case "getUsername":
							return username;
						case "getServerName":
							return "Free chess server";
						default:
							return null;
					}
				});
	}

	/** A server manager whose free chess server is the given one. */
	private static ServerManager manager(ChessServer server) {
		// `findServerByClass` gives the server passed in; passing null makes the server section
		// show as offline.
		return (ServerManager) Proxy.newProxyInstance(ServerManager.class.getClassLoader(), new Class<?>[]{ServerManager.class},
				(proxy, method, args) -> method.getName().equals("findServerByClass") ? server : null);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void drawerRowsShowSectionsAndTheServerState() {
		// Position 0 is the boards section and position 1 the server section.
		List<PanelType> sections = Arrays.asList(PanelType.BOARDS, PanelType.FREE_CHESS_SERVER);
		FrameLayout parent = new FrameLayout(context);

		ServerListAdapter offline = new ServerListAdapter(context, manager(null), sections);
		assertEquals(context.getString(PanelType.BOARDS.getLabelRes()), text(offline.getView(0, null, parent), ViewIds.serverName));
		View server = offline.getView(1, null, parent);
		assertEquals(context.getString(PanelType.FREE_CHESS_SERVER.getLabelRes()), text(server, ViewIds.connectedServerName));
		assertEquals("offline", text(server, ViewIds.connectedServerStatus));

		// This server gives `"alice"` as its user and true for every boolean method. With it, the
		// section shows the user name instead of `"offline"`.
		ChessServer loggedIn = (ChessServer) Proxy.newProxyInstance(ChessServer.class.getClassLoader(), new Class<?>[]{ChessServer.class},
				(proxy, method, args) -> method.getName().equals("getUsername") ? "alice" : method.getReturnType() == boolean.class ? true : null);
		ServerListAdapter online = new ServerListAdapter(context, manager(loggedIn), sections);
		// The earlier row is passed back for reuse, so a recycled row must take the new status.
		assertEquals("alice", text(online.getView(1, server, parent), ViewIds.connectedServerStatus));
	}

	@Test
	public void challengeRowsTellSentFromReceived() {
		Challenge challenge = new Challenge();
		challenge.setChallenger("alice");
		challenge.setChallenged("bob");
		challenge.setColor(PieceColor.WHITE);
		challenge.setDate(new Date());
		List<KeyValuePair<ChessServer, Challenge>> entries = new ArrayList<>();
		// The first entry's user `"alice"` is the challenger, so the challenge counts as sent. The
		// second entry's `"BOB"` matches the challenged `"bob"` with case ignored, so the same
		// challenge counts as received.
		entries.add(new SimpleKeyValuePair<>(server("alice"), challenge));
		entries.add(new SimpleKeyValuePair<>(server("BOB"), challenge));
		DatedPairAdapter adapter = new DatedPairAdapter(context, entries);
		FrameLayout parent = new FrameLayout(context);

		View sent = adapter.getView(0, null, parent);
		// The user's own side is shown as `"You"` and the other player by name.
		assertEquals("You", text(sent, ViewIds.challenge_first));
		assertEquals("bob", text(sent, ViewIds.challenge_second));
		assertEquals("Challenge sent", text(sent, ViewIds.challenge_summary));
		assertEquals("White", text(sent, ViewIds.challenge_color));
		// No time control: no description
		assertEquals("", text(sent, ViewIds.challenge_status));

		// The sent row is reused, so every field must be rewritten for the received challenge.
		View received = adapter.getView(1, sent, parent);
		assertEquals("alice", text(received, ViewIds.challenge_first));
		assertEquals("You", text(received, ViewIds.challenge_second));
		assertEquals("Challenge received", text(received, ViewIds.challenge_summary));
	}

	@Test
	public void seekRowShowsServerRatingAndClock() {
		// Rating 1500, color Black, and 5 and 2 are the values the row shows as clock minutes and
		// seconds.
		Seek seek = new Seek(7, null, "carol", 1500, TimeControl.BLITZ, PieceColor.BLACK, true, true, false, 5, 2, 0, 9999);
		DetailedEntryAdapter adapter = new DetailedEntryAdapter(context,
				new ArrayList<>(Collections.singletonList(new SimpleKeyValuePair<>(server("me"), seek))));

		View row = adapter.getView(0, null, new FrameLayout(context));
		// The name field shows the server's name, not the player `"carol"`.
		assertEquals("Free chess server", text(row, ViewIds.seek_name));
		assertEquals("(1500)", text(row, ViewIds.seek_rating));
		assertEquals("Black", text(row, ViewIds.seek_color));
		// Minutes and increment are shown as `"5 min (2 sec)"`.
		assertEquals("5 min (2 sec)", text(row, ViewIds.seek_time_control));
		assertEquals("", text(row, ViewIds.seek_timestamp));
	}
}
