/*
 * Runs FreeMainActivity against a StandInServer on the local host, logs a guest in through the
 * bound FreeChessServer, and switches to the players section. The server address is written to
 * Prefs before the service connects. The port is taken from the StandInServer after start, since
 * it is built with port 0. The list fills asynchronously, so it is polled; the row for the
 * logged-in user is then long-pressed, and the newest dialog must be a ChallengeDialog.
 */
package app.boards;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import app.category.PanelType;
import app.chess.Prefs;
import app.chess.StringIds;
import app.chess.ViewIds;
import app.dialog.ChallengeDialog;

import app.engine.EngineRegistry;

import com.calvelix.chess.free.activities.FreeMainActivity;
import com.calvelix.chess.servers.freechess.FreeChessServer;

import freechess.StandInServer;

import java.util.Collections;

import model.Fen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The Players section: the server's players are listed; a long press on one opens the challenge
 * dialog for that player.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayersFragmentTest {
	private ActivityController<FreeMainActivity> launch;

	@After
	public void tearDown() {
		// the game screen and the sections stop listening to the games before the next test
		launch.pause().stop().destroy();
		EngineRegistry.shutdown();
	}

	/**
	 * Returns the last PlayersFragment in the fragment manager; the assertion fails the test if
	 * switchSection did not attach one.
	 */
	private static PlayersFragment section(FreeMainActivity activity) {
		PlayersFragment section = null;
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof PlayersFragment) {
				section = (PlayersFragment) fragment;
			}
		}
		assertNotNull(section);
		return section;
	}

	@Test
	public void playersAreListedAndOneIsChallenged() throws Exception {
		StandInServer standIn = new StandInServer(0, Collections.emptyMap());
		standIn.start();
		Application app = RuntimeEnvironment.getApplication();
		Prefs.putString(app, StringIds.serverHost, "127.0.0.1");
		Prefs.putString(app, StringIds.serverPort, Integer.toString(standIn.getPort()));
		FreeChessServer server = Robolectric.buildService(FreeChessServer.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FreeChessServer.class), server.onBind(new Intent()));
		launch = Robolectric.buildActivity(FreeMainActivity.class).setup();
		FreeMainActivity activity = launch.get();
		// Idles so posted start-up work runs before connect and guestLogin, which must both report
		// success.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(server.connect());
		assertTrue(server.guestLogin());
		activity.switchSection(PanelType.PLAYERS, new Bundle());
		shadowOf(Looper.getMainLooper()).idle();

		ListView list = section(activity).getView().findViewById(ViewIds.players_list);
		long end = System.currentTimeMillis() + 10000;
		// Waits up to 10 seconds in 20 ms steps until at least one player appears. The main looper
		// is idled each round so the adapter receives the update.
		while (list.getAdapter().getCount() == 0 && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		Fen me = null;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Fen player = (Fen) list.getAdapter().getItem(i);
			// The username match ignores case. Only the logged-in guest's own row is long-pressed,
			// through the list's own listener with a freshly made row view.
			if (player.getUsername().equalsIgnoreCase(server.getUsername())) {
				me = player;
				list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(i, null, list), i, i);
			}
		}
		assertNotNull(me);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ChallengeDialog);
		server.disconnect();
		standIn.close();
	}
}
