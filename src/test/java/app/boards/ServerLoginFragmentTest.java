/*
 * Logs in as a guest from the ServerLoginFragment of a launched FreeMainActivity. FreeChessServer
 * is bound as the activity's service, and Prefs point at a StandInServer on 127.0.0.1. The test
 * reads the status text before and after the login item is fired, and also queries the server
 * object itself, so the screen and the connection state must agree.
 */
package app.boards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.category.PanelType;
import app.chess.Prefs;
import app.chess.StringIds;
import app.chess.ViewIds;

import app.engine.EngineRegistry;

import com.calvelix.chess.free.activities.FreeMainActivity;
import com.calvelix.chess.servers.freechess.FreeChessServer;

import freechess.StandInServer;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The Free chess server section: a guest login from the login screen, against the stand-in
 * server on localhost.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerLoginFragmentTest {
	private ActivityController<FreeMainActivity> launch;

	@After
	public void tearDown() {
		// the game screen and the sections stop listening to the games before the next test
		launch.pause().stop().destroy();
		EngineRegistry.shutdown();
	}

	/**
	 * Polls the condition every 20 ms for at most 10 seconds, idling the main looper each round so
	 * status updates posted from other threads are applied. On timeout it returns quietly, leaving
	 * the assertions after it to report the failure.
	 */
	private static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void guestLoginFromTheLoginScreen() throws Exception {
		// Built with port 0; the port it actually listens on is read back with getPort for the
		// Prefs.
		StandInServer standIn = new StandInServer(0, Collections.emptyMap());
		standIn.start();
		Application app = RuntimeEnvironment.getApplication();
		Prefs.putString(app, StringIds.serverHost, "127.0.0.1");
		Prefs.putString(app, StringIds.serverPort, Integer.toString(standIn.getPort()));
		FreeChessServer server = Robolectric.buildService(FreeChessServer.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FreeChessServer.class), server.onBind(new Intent()));
		launch = Robolectric.buildActivity(FreeMainActivity.class).setup();
		FreeMainActivity activity = launch.get();
		// The section is switched to and posted work drained, so the login fragment is among the
		// manager's fragments when searched.
		activity.switchSection(PanelType.FREE_CHESS_SERVER, new Bundle());
		shadowOf(Looper.getMainLooper()).idle();

		ServerLoginFragment login = null;
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof ServerLoginFragment) {
				login = (ServerLoginFragment) fragment;
			}
		}
		assertNotNull(login);
		TextView status = login.getView().findViewById(ViewIds.server_login_status);
		// The starting state is logged out. Checking the anonymous box before firing menu_login
		// makes this a guest login, which isGuest confirms below.
		assertEquals(activity.getString(StringIds.server_status_logged_out), status.getText().toString());
		((CheckBox) login.getView().findViewById(ViewIds.server_anonymous)).setChecked(true);
		Toolbar toolbar = login.getView().findViewById(ViewIds.server_toolbar);
		toolbar.getMenu().performIdentifierAction(ViewIds.menu_login, 0);

		// the login runs on its own thread
		await(() -> status.getText().toString().equals(activity.getString(StringIds.server_status_logged_in)));
		assertTrue(server.isLoggedIn());
		assertTrue(server.isGuest());
		assertEquals(activity.getString(StringIds.server_status_logged_in), status.getText().toString());
		server.disconnect();
		standIn.close();
	}
}
