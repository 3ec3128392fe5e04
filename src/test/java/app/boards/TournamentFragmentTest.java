/*
 * Walks TournamentFragment through one tournament's life inside FreeMainActivity: empty section,
 * new-tournament request, returned definition, play, pause, and the end of the running match.
 * NewTournamentActivity is never run. Its answer is built here as a MatchConfig from
 * TournamentRegistry defaults with two engine entries and a count of 2, bundled under the
 * activity's result key and handed back with receiveResult. The PGN output URI is served by a
 * ByteArrayOutputStream, so the written games can be checked afterwards.
 */
package app.boards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.category.PanelType;
import app.chess.ViewIds;
import app.chess.StringIds;
import app.match.EngineConfig;
import app.match.EngineSettings;
import app.match.MatchConfig;
import app.match.TournamentRegistry;

import com.calvelix.chess.activities.NewTournamentActivity;
import app.engine.EngineRegistry;

import com.calvelix.chess.free.activities.FreeMainActivity;
import com.calvelix.chess.servers.freechess.FreeChessServer;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The Tournaments section: the new-tournament screen is opened from the menu, and the tournament
 * it returns is shown, played and paused.
 */
@RunWith(RobolectricTestRunner.class)
public class TournamentFragmentTest {
	private ActivityController<FreeMainActivity> launch;

	@After
	public void tearDown() {
		// the game screen and the sections stop listening to the games before the next test
		launch.pause().stop().destroy();
		EngineRegistry.shutdown();
	}

	/**
	 * Returns the last TournamentFragment found; the assertion fails the test when the section is
	 * missing.
	 */
	private static TournamentFragment section(FreeMainActivity activity) {
		TournamentFragment section = null;
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof TournamentFragment) {
				section = (TournamentFragment) fragment;
			}
		}
		assertNotNull(section);
		return section;
	}

	/**
	 * Reads a TextView's text by id from the section's current view.
	 */
	private static String text(TournamentFragment section, int id) {
		return ((TextView) section.getView().findViewById(id)).getText().toString();
	}

	@Test
	public void newTournamentFromItsScreenIsShownPlayedAndPaused() {
		Application app = RuntimeEnvironment.getApplication();
		FreeChessServer server = Robolectric.buildService(FreeChessServer.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FreeChessServer.class), server.onBind(new Intent()));
		launch = Robolectric.buildActivity(FreeMainActivity.class).setup();
		FreeMainActivity activity = launch.get();
		activity.switchSection(PanelType.TOURNAMENTS, new Bundle());
		shadowOf(Looper.getMainLooper()).idle();

		TournamentFragment section = section(activity);
		// With nothing registered, the empty view shows.
		assertEquals(View.VISIBLE, section.getView().findViewById(ViewIds.tournamentEmpty).getVisibility());

		Toolbar toolbar = section.getView().findViewById(ViewIds.toolbar);
		toolbar.getMenu().performIdentifierAction(ViewIds.menuNewTournament, 0);
		// The request is only recorded, not launched; the same Intent is passed to receiveResult
		// later.
		Intent request = shadowOf(activity).getNextStartedActivity();
		assertEquals(NewTournamentActivity.class.getName(), request.getComponent().getClassName());

		// the screen returns a definition: two engines, two rounds, so two matches
		MatchConfig def = (MatchConfig) TournamentRegistry.createDefault(activity);
		List<EngineConfig> engines = new ArrayList<>();
		engines.add(new EngineSettings(activity, "A", EngineRegistry.getDefaultEngine(activity)));
		engines.add(new EngineSettings(activity, "B", EngineRegistry.getDefaultEngine(activity)));
		MatchConfig config = new MatchConfig(activity, "Club cup", engines, def.getRoundType(), def.getMode(), 2,
				def.getAdjudicateLossScore(), def.getAdjudicateDrawMoves(), false, def.getInitialTimeMin(), def.getIncrementTimeSec(),
				def.getMaxDepth(), def.getMaxNodes(), def.getMaxThinkTime(), false,
				Uri.parse("content://documents/club-cup.pgn"));
		ByteArrayOutputStream pgn = new ByteArrayOutputStream();
		// The content resolver shadow returns this buffer when the URI is opened for writing, so
		// the PGN the tournament writes stays in memory.
		shadowOf(activity.getContentResolver()).registerOutputStream(Uri.parse("content://documents/club-cup.pgn"), pgn);
		Intent result = new Intent();
		result.putExtra("com.calvelix.chess.activities.NewTournamentActivity.RETURN_TOURNAMENT_DEFINITION", config.toBundle());
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
		shadowOf(Looper.getMainLooper()).idle();

		// the registered tournament re-shows the section: its status, and played out of total
		section = section(activity);
		assertEquals(View.VISIBLE, section.getView().findViewById(ViewIds.tournamentInfo).getVisibility());
		// Before any play, the name field shows the status Ready, with 0 of 2 games played.
		assertEquals("Ready", text(section, ViewIds.tournamentName));
		assertEquals("0/2", text(section, ViewIds.tournamentGamesCount));

		// played (the game screen shows the match), back in the section paused, and the running
		// match ends (as the Boards abort item ends it): it is counted as played and named no more
		toolbar = section.getView().findViewById(ViewIds.toolbar);
		// Play hands the first match to the game screen. Switching back to the tournaments section
		// builds it again, so the fragment and toolbar are fetched anew.
		toolbar.getMenu().performIdentifierAction(ViewIds.menuPlayTournament, 0);
		shadowOf(Looper.getMainLooper()).idle();
		activity.switchSection(PanelType.TOURNAMENTS, new Bundle());
		shadowOf(Looper.getMainLooper()).idle();
		section = section(activity);
		toolbar = section.getView().findViewById(ViewIds.toolbar);
		// During the first match, the players counter reads 1/2 and player one is B.
		assertEquals("1/2", text(section, ViewIds.tournamentPlayersCount));
		assertEquals("B", text(section, ViewIds.tournamentPlayerOne));
		toolbar.getMenu().performIdentifierAction(ViewIds.menuPauseTournament, 0);
		assertEquals("Paused", text(section, ViewIds.tournamentName));
		// Ending the active game and idling lets the result reach the section: the game counts as
		// played (1/2), and no player is named.
		activity.getChessController().getActiveGame().abortIfAllowed();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1/2", text(section, ViewIds.tournamentGamesCount));
		assertEquals(activity.getString(StringIds.notAvailable), text(section, ViewIds.tournamentPlayerOne));
		// The ended game was written to the registered stream with the tournament name as its
		// Event tag.
		assertTrue(pgn.toString().contains("[Event \"Club cup\"]"));
	}
}
