/*
 * Launches the full FreeMainActivity with an ACTION_VIEW Intent for a PGN file in the app's files
 * folder, then checks the LibraryFragment it shows. FreeChessServer is built as a real service and
 * registered as the binder returned for its component, for when the activity binds it. The game
 * summaries arrive from a background load, so the test polls the list adapter while draining the
 * main looper. It then checks a row and fires the Open item.
 */
package app.boards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.chess.ViewIds;
import app.chess.game.LibraryChessGame;

import app.engine.EngineRegistry;

import com.calvelix.chess.free.activities.FreeMainActivity;
import com.calvelix.chess.servers.freechess.FreeChessServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The Libraries section: a PGN file opened from another app is listed game by game; opening a
 * game is a limited feature and stays locked.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryFragmentTest {
	/**
	 * Set by the test and finished in tearDown, which takes the activity through pause, stop and
	 * destroy.
	 */
	private ActivityController<FreeMainActivity> launch;

	@After
	public void tearDown() {
		// the game screen and the sections stop listening to the games before the next test
		launch.pause().stop().destroy();
		EngineRegistry.shutdown();
	}

	/**
	 * Two complete games separated by a blank line, so the list is expected to hold exactly 2
	 * rows.
	 */
	private static final String PGN = "[Event \"Club\"]\n[White \"Anna\"]\n[Black \"Boris\"]\n[Result \"1-0\"]\n\n1. e4 e5 2. Qh5 Nc6 3. Bc4 Nf6 4. Qxf7# 1-0\n\n"
			+ "[Event \"Club\"]\n[White \"Carla\"]\n[Black \"Anna\"]\n[Result \"1/2-1/2\"]\n\n1. d4 d5 1/2-1/2\n";

	@Test
	public void gamesOfTheFileAreListedAndOpeningOneIsGated() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File file = new File(app.getFilesDir(), "club.pgn");
		Files.write(file.toPath(), PGN.getBytes(StandardCharsets.UTF_8));
		FreeChessServer server = Robolectric.buildService(FreeChessServer.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FreeChessServer.class), server.onBind(new Intent()));
		// A file URI with an explicit component, so setup hands this view request straight to
		// FreeMainActivity.
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file), app, FreeMainActivity.class);
		launch = Robolectric.buildActivity(FreeMainActivity.class, view).setup();
		FreeMainActivity activity = launch.get();
		shadowOf(Looper.getMainLooper()).idle();

		LibraryFragment library = null;
		// Keeps the last LibraryFragment found; finding none fails the assertNotNull below.
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof LibraryFragment) {
				library = (LibraryFragment) fragment;
			}
		}
		assertNotNull(library);
		ListView list = library.getView().findViewById(ViewIds.O5);
		// the summaries are read on the "game-library-load" thread
		long end = System.currentTimeMillis() + 10000;
		while (list.getAdapter().getCount() < 2 && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(2, list.getAdapter().getCount());
		TextView white = list.getAdapter().getView(0, null, list).findViewById(ViewIds.S5);
		assertFalse(white.getText().toString().isEmpty());

		// Row 0 is checked before Open is fired. Opening is gated, so afterwards the active game
		// must still not be a LibraryChessGame.
		list.setItemChecked(0, true);
		Toolbar toolbar = library.getView().findViewById(ViewIds.c8);
		assertEquals("Open", toolbar.getMenu().findItem(ViewIds.j7).getTitle().toString());
		toolbar.getMenu().performIdentifierAction(ViewIds.j7, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.getChessController().getActiveGame() instanceof LibraryChessGame);
	}
}
