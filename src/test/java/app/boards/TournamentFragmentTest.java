package app.boards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import app.match.MatchConfig;
import app.match.TournamentRegistry;

import com.calvelix.chess.activities.NewTournamentActivity;
import app.engine.EngineRegistry;

import com.calvelix.chess.free.activities.FreeMainActivity;
import com.calvelix.chess.servers.freechess.FreeChessServer;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The Tournaments section: the new-tournament screen is opened from the menu, and the tournament
 * it returns is shown.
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

	@Test
	public void newTournamentFromItsScreenIsShown() {
		Application app = RuntimeEnvironment.getApplication();
		FreeChessServer server = Robolectric.buildService(FreeChessServer.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FreeChessServer.class), server.onBind(new Intent()));
		launch = Robolectric.buildActivity(FreeMainActivity.class).setup();
		FreeMainActivity activity = launch.get();
		activity.switchSection(PanelType.TOURNAMENTS, new Bundle());
		shadowOf(Looper.getMainLooper()).idle();

		TournamentFragment section = section(activity);
		assertEquals(View.VISIBLE, section.getView().findViewById(ViewIds.tournamentEmpty).getVisibility());

		Toolbar toolbar = section.getView().findViewById(ViewIds.toolbar);
		toolbar.getMenu().performIdentifierAction(ViewIds.menuNewTournament, 0);
		Intent request = shadowOf(activity).getNextStartedActivity();
		assertEquals(NewTournamentActivity.class.getName(), request.getComponent().getClassName());

		// the screen returns the default tournament's definition
		MatchConfig def = (MatchConfig) TournamentRegistry.createDefault(activity);
		MatchConfig config = new MatchConfig(activity, "Club cup", def.getEngines(), def.getRoundType(), def.getMode(), 1,
				def.getAdjudicateLossScore(), def.getAdjudicateDrawMoves(), false, def.getInitialTimeMin(), def.getIncrementTimeSec(),
				def.getMaxDepth(), def.getMaxNodes(), def.getMaxThinkTime(), false,
				Uri.fromFile(new File(activity.getFilesDir(), "club-cup.pgn")));
		Intent result = new Intent();
		result.putExtra("com.calvelix.chess.activities.NewTournamentActivity.RETURN_TOURNAMENT_DEFINITION", config.toBundle());
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
		shadowOf(Looper.getMainLooper()).idle();

		// the registered tournament re-shows the section
		section = section(activity);
		assertEquals(View.VISIBLE, section.getView().findViewById(ViewIds.tournamentInfo).getVisibility());
		assertEquals(config.getName(), ((TextView) section.getView().findViewById(ViewIds.tournamentName)).getText().toString());
	}
}
