/*
 * Launches FreeMainActivity with its FreeChessServer binding set to a service instance the test
 * created. That service is logged in as a guest on a StandInServer that has no accounts. The await
 * helper advances the main looper until a condition holds, since the server's events reach the UI
 * as posted tasks. section opens a sections panel on one category and waits for its fragment to
 * appear. The tests then drive lists, toolbars and dialogs as a user would, and check the effects
 * through RawConnection guests or the controller's active game.
 */
package com.calvelix.chess.servers.freechess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.boards.GameListFragment;
import app.boards.PlayersFragment;
import app.category.FreeChessStatus;
import app.category.FreeChessVariant;
import app.category.PanelType;
import app.chess.Prefs;
import app.chess.StringIds;
import app.chess.ViewIds;
import app.chess.game.BaseGame;
import app.chess.game.RemoteChessGame;
import app.dialog.ChallengeDialog;
import app.dialog.GameInfoDialog;
import app.dialog.NewGameDialog;
import app.engine.EngineRegistry;
import chess.ChessNotation;
import chess.Move;
import com.calvelix.chess.free.activities.FreeMainActivity;
import freechess.StandInServer;
import model.Fen;
import model.Game;

/**
 * The server's sections and dialogs as the app joins them: FreeMainActivity bound to the
 * FreeChessServer service, logged in as a guest on the stand-in server, with other guests on the
 * other side.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerSectionsTest {
	private StandInServer standIn;
	private FreeChessServer server;
	private ActivityController<FreeMainActivity> launch;
	private FreeMainActivity activity;
	private RawConnection other;

	@Before
	public void setUp() throws Exception {
		// An empty map means no registered accounts, so every client logs in as a guest.
		standIn = new StandInServer(0, Collections.emptyMap());
		standIn.start();
		Application app = RuntimeEnvironment.getApplication();
		Prefs.putString(app, StringIds.serverHost, "127.0.0.1");
		Prefs.putString(app, StringIds.serverPort, Integer.toString(standIn.getPort()));
		server = Robolectric.buildService(FreeChessServer.class).create().get();
		// Any bindService call from the activity to FreeChessServer now receives this test's
		// service binder, so the activity and the test share one server.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FreeChessServer.class), server.onBind(new Intent()));
		launch = Robolectric.buildActivity(FreeMainActivity.class).setup();
		activity = launch.get();
		// Runs the tasks queued while the activity started, before the connection is made.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(server.connect());
		assertTrue(server.guestLogin());
		other = RawConnection.guest(standIn.getPort());
	}

	@After
	public void tearDown() throws Exception {
		// the game screen and the sections stop listening to the games before the next test
		launch.pause().stop().destroy();
		EngineRegistry.shutdown();
		// Runs after the activity is destroyed, so no screen is still listening when the
		// connection ends.
		if (server.isConnected()) {
			server.disconnect();
		}
		RawConnection.closeAll();
		standIn.close();
	}

	// Lets the main looper run the server's posted events until the condition holds.
	private static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			// The sleep gives the socket reader threads time to deliver data; idle then runs what
			// they posted.
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Checked once more after the deadline so that a timeout fails as an assertion.
		assertTrue(condition.getAsBoolean());
	}

	// Opens a section on the category at that place of its spinner.
	private <T extends Fragment> T section(PanelType panel, int category, Class<T> kind) throws InterruptedException {
		activity.switchSection(panel, new Bundle());
		((Spinner) activity.findViewById(ViewIds.section_spinner)).setSelection(category);
		// A one-element array, because the lambda cannot assign a local variable.
		Fragment[] found = new Fragment[1];
		await(() -> {
			for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
				// Only a fragment with a created view and a matching category argument counts, so
				// a fragment left from an earlier category is not taken.
				if (kind.isInstance(fragment) && fragment.getView() != null && fragment.getArguments().getString("CATEGORY").equals(categoryName(panel, category))) {
					found[0] = fragment;
				}
			}
			return found[0] != null;
		});
		return kind.cast(found[0]);
	}

	private static String categoryName(PanelType panel, int category) {
		// For GAMES the index is taken from FreeChessVariant, for any other panel from
		// FreeChessStatus; PLAYERS with category 1 gives FreeChessStatus.valuesList()[1].
		return panel == PanelType.GAMES ? FreeChessVariant.valuesList()[category].name() : FreeChessStatus.valuesList()[category].name();
	}

	private long activeServerGame() {
		BaseGame game = activity.getChessController().getActiveGame();
		// -1 when there is no active game or it is not a RemoteChessGame, which is why callers
		// test for a value above 0.
		return game instanceof RemoteChessGame ? ((RemoteChessGame) game).getServerGameId() : -1;
	}

	// Two other guests play a game, which the app can then observe.
	private void otherGuestsPlay() throws Exception {
		// This guest stays connected until closeAll in tearDown.
		RawConnection black = RawConnection.guest(standIn.getPort());
		other.send("seek 5 0 unrated");
		// The seek index the server reports is passed to play, which accepts the seek.
		black.send("play " + other.expect("posted with index (\\d+)").group(1));
		// A board line means the game has started and can be observed.
		black.expect("<12> ");
	}

	@Test
	public void gameObservedFromTheGamesList() throws Exception {
		otherGuestsPlay();
		ListView list = section(PanelType.GAMES, 0, GameListFragment.class).getView().findViewById(ViewIds.game_list);
		await(() -> list.getCount() > 0);
		Game game = (Game) list.getItemAtPosition(0);
		// A long click on a game row makes the app observe that game, which then becomes the
		// active game.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		await(() -> activeServerGame() == game.getId());
	}

	@Test
	public void gameObservedFromAPlayerRow() throws Exception {
		otherGuestsPlay();
		PlayersFragment busy = section(PanelType.PLAYERS, 1, PlayersFragment.class);
		ListView list = busy.getView().findViewById(ViewIds.players_list);
		// Waits until the list holds exactly two rows.
		await(() -> list.getCount() == 2);
		// The toolbar action acts on the checked row, so row 0 is checked first.
		list.setItemChecked(0, true);
		String name = ((Fen) list.getItemAtPosition(0)).getUsername();
		// the row reads the player's username once
		assertEquals(name, ((TextView) list.getAdapter().getView(0, null, list).findViewById(ViewIds.playerName)).getText().toString());
		((Toolbar) busy.getView().findViewById(ViewIds.players_toolbar)).getMenu().performIdentifierAction(ViewIds.observePlayer, 0);
		await(() -> activeServerGame() > 0);
		RemoteChessGame game = (RemoteChessGame) activity.getChessController().getActiveGame();
		assertTrue(name.equals(game.getWhitePlayerName()) || name.equals(game.getBlackPlayerName()));
	}

	@Test
	public void challengeFromAPlayerRowIsRatedAsItsBoxSays() throws Exception {
		ListView list = section(PanelType.PLAYERS, 0, PlayersFragment.class).getView().findViewById(ViewIds.players_list);
		await(() -> list.getCount() == 2);
		// Picks whichever of the two rows belongs to the other guest.
		int row = ((Fen) list.getItemAtPosition(0)).getUsername().equals(other.name) ? 0 : 1;
		// Runs the dialog twice, unrated first and then rated, each time from a new long click.
		for (boolean rated : new boolean[] { false, true }) {
			list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(dialog instanceof ChallengeDialog);
			assertEquals(other.name, ((TextView) dialog.findViewById(ViewIds.challenge_user)).getText().toString());
			assertTrue(((CheckBox) dialog.findViewById(ViewIds.challenge_timed)).isChecked());
			((CheckBox) dialog.findViewById(ViewIds.challenge_rated)).setChecked(rated);
			dialog.findViewById(ViewIds.challenge_ok).performClick();
			// The challenge line must show rated or unrated after the closing parenthesis, as the
			// box was set.
			other.expect("Challenge: " + server.getUsername() + " .*\\) " + (rated ? "rated" : "unrated") + " ");
		}
	}

	@Test
	public void seekCarriesTheChosenTimeAndRatings() throws Exception {
		// Makes the other guest receive seek announcements.
		other.send("set seek 1");
		other.expect("You will now hear seeks");
		// Values and view ids pair by index: depth 7, time 3, ratings 1000 to 2000.
		String[] fields = { "7", "3", "1000", "2000" };
		int[] ids = { ViewIds.new_game_depth, ViewIds.new_game_time, ViewIds.new_game_min_rating, ViewIds.new_game_max_rating };
		NewGameDialog dialog = new NewGameDialog(activity, activity.getChessController());
		dialog.show();
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < ids.length; i++) {
			((TextView) dialog.findViewById(ids[i])).setText(fields[i]);
		}
		dialog.findViewById(ViewIds.new_game_start_button).performClick();
		// Parentheses and plus signs are escaped to match literally; 7 and 3 must appear in that
		// order.
		other.expect(server.getUsername() + " \\(\\+\\+\\+\\+\\) seeking 7 3 ");

		// the dialog opens again on the values it sent
		NewGameDialog again = new NewGameDialog(activity, activity.getChessController());
		again.show();
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < ids.length; i++) {
			assertEquals(fields[i], ((TextView) again.findViewById(ids[i])).getText().toString());
		}
	}

	@Test
	public void opponentsTakebackReachesTheGame() throws Exception {
		other.send("match " + server.getUsername() + " unrated 5 0 black");
		// An incoming match request shows as a GameInfoDialog whose accept button starts the game.
		await(() -> ShadowDialog.getLatestDialog() instanceof GameInfoDialog && ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().findViewById(ViewIds.challenge_accept_button).performClick();
		await(() -> activeServerGame() > 0);
		RemoteChessGame game = (RemoteChessGame) activity.getChessController().getActiveGame();
		Move move = ChessNotation.parseSimpleAlgebraic("e2e4");
		game.selectSquare(move.getFrom());
		game.selectSquare(move.getTo());
		other.expect("<12> .* P/e2-e4 ");
		other.send("e7-e5");
		// Two moves in the list means the opponent's reply reached the game through the server.
		await(() -> game.getMoves().size() == 2);

		other.send("takeback 1");
		// The game records a takeback request of one half move from black, and an AlertDialog is
		// then shown for it.
		await(() -> game.getBlackTakeback() == 1);
		await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
	}
}
