/*
 * Exercises the game-screen dialogs against a Recording of AppSettings. Each dialog is shown on a
 * Robolectric activity and its widgets are set as a user would. The test then reads one of three
 * things: the last recorded controller call and its arguments, a stored preference, or the state
 * of a game built by newDefaultGame. The engine registry lives in static state, so setUp clears
 * its cache by reflection and initializes it for the new activity, and tearDown shuts it down.
 * Tests that ask for the default engine rely on that order.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import app.chess.AppSettings;
import app.chess.Prefs;
import app.chess.R;
import app.chess.StringIds;
import app.chess.ViewIds;
import app.chess.game.BaseGame;
import app.chess.game.EnginePlayer;
import app.chess.game.GameFactory;
import app.engine.EngineRegistry;
import app.engine.EngineRole;
import chess.MoveType;

/**
 * The dialogs of the game screen, shown from an activity: their choices reach the controller or
 * the listener.
 */
@RunWith(RobolectricTestRunner.class)
public class GameDialogsTest {
	private AppCompatActivity activity;
	/**
	 * Answers every controller call with null, false or 0 and keeps each call for last to read
	 * back.
	 */
	private final Recording<AppSettings> recorder = new Recording<>(AppSettings.class, null);

	@Before
	public void setUp() throws Exception {
		// cachedEngines is static and would otherwise carry engine definitions from the previous
		// test into this one.
		Field cache = EngineRegistry.class.getDeclaredField("cachedEngines");
		cache.setAccessible(true);
		cache.set(null, null);
		activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		EngineRegistry.initialize(activity);
	}

	@After
	public void tearDown() {
		EngineRegistry.shutdown();
	}

	/**
	 * Runs whatever click handlers posted to the main looper, so recorded calls exist before the
	 * asserts.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void promotionChoiceReachesTheListener() {
		AtomicReference<MoveType> chosen = new AtomicReference<>();
		AtomicReference<Integer> square = new AtomicReference<>();
		// The null game and the square 60 go into the dialog. The listener stores what it
		// receives, so the test can check that the square comes back unchanged.
		AlertDialog dialog = PromotionDialogs.createPickDialog(activity, null, 60,
				(game, cell, promotion) -> { square.set(cell); chosen.set(promotion); });
		dialog.show();
		// Item 3 must read Knight and clicking item 1 must give PROMOTE_ROOK, which pins the order
		// of the choices in the list.
		assertEquals("Knight", dialog.getListView().getAdapter().getItem(3));
		shadowOf(dialog).clickOnItem(1);
		idle();
		assertEquals(MoveType.PROMOTE_ROOK, chosen.get());
		assertEquals(60, (int) square.get());
	}

	@Test
	public void newGameStartsALocalGameWithTheChosenPlayersAndClock() {
		// The position string must reach startLocalGame unchanged as its first argument.
		NewGameDialog3 dialog = new NewGameDialog3(activity, recorder.proxy, "8/8/8/8/8/8/8/K1k5 w - - 0 1");
		dialog.show();
		Spinner white = dialog.findViewById(ViewIds.new_local_white);
		Spinner black = dialog.findViewById(ViewIds.new_local_black);
		// you against the default engine, as in the default game
		assertEquals("You", white.getSelectedItem());
		assertEquals(EngineRegistry.getDefaultEngine(activity).getDisplayName(), black.getSelectedItem());
		((CheckBox) dialog.findViewById(ViewIds.new_local_timed)).setChecked(true);
		((EditText) dialog.findViewById(ViewIds.new_local_minutes)).setText("3");
		((EditText) dialog.findViewById(ViewIds.new_local_increment)).setText("not a number");
		((Button) dialog.findViewById(ViewIds.new_local_start)).performClick();
		idle();

		// Argument 2 must be an engine player in the black role, 6 the 3 minutes and 7 the
		// increment 0. The remaining positions pin the flags the dialog passed.
		List<Object> args = recorder.last("startLocalGame");
		assertEquals("8/8/8/8/8/8/8/K1k5 w - - 0 1", args.get(0));
		assertNull(args.get(1));
		assertTrue(((EnginePlayer) args.get(2)).isRole(EngineRole.BLACK_PLAYER));
		assertEquals(false, args.get(3));
		assertEquals(true, args.get(4));
		assertEquals(false, args.get(5));
		assertEquals(3, args.get(6));
		assertEquals(0, args.get(7));
		assertTrue(!dialog.isShowing());
	}

	@Test
	public void analysisStartsWithTheDefaultEngineAndTheTimeInMilliseconds() {
		AnalysisSetupDialog dialog = new AnalysisSetupDialog(activity, recorder.proxy, null);
		dialog.show();
		((EditText) dialog.findViewById(ViewIds.F1)).setText("");
		((Button) dialog.findViewById(ViewIds.E1)).performClick();
		idle();

		// Argument 1 is the list of analysing players, here one engine player in the first
		// analyser role. Argument 2 is the time in milliseconds.
		List<Object> args = recorder.last("startAnalysisGame");
		List<?> players = (List<?>) args.get(1);
		assertEquals(1, players.size());
		assertTrue(((EnginePlayer) players.get(0)).isRole(EngineRole.FULL_ANALYSER_1));
		// an empty field keeps the stored 10 seconds
		assertEquals(10000, args.get(2));
	}

	@Test
	public void colourSchemeChoiceIsSaved() {
		ColorSchemeDialog dialog = new ColorSchemeDialog(activity, recorder.proxy);
		dialog.show();
		Spinner schemes = dialog.findViewById(ViewIds.color_scheme_spinner);
		// Index 1 of the scheme list must be stored, once OK is pressed, as the scheme whose id is
		// GRAY.
		schemes.setSelection(1);
		((Button) dialog.findViewById(ViewIds.color_scheme_ok)).performClick();
		Context context = activity;
		assertEquals("GRAY", com.calvelix.chess.preferences.ColorSchemePreference
				.getSelectedScheme(context, app.chess.StringIds.COLOR_SCHEME).getId());
	}

	/**
	 * Builds a local game with the default engine as the black player, for dialogs that need an
	 * existing game.
	 */
	private BaseGame newDefaultGame() {
		EnginePlayer black = new EnginePlayer(activity, EngineRole.BLACK_PLAYER, EngineRegistry.getDefaultEngine(activity), null);
		return new GameFactory(null).createLocalGame(activity, null, null, black, false, false, false, 5, 0);
	}

	@Test
	public void boardSettingsWriteTheKeysThePanelsRead() {
		SettingsDialog dialog = new SettingsDialog(activity, recorder.proxy, newDefaultGame());
		dialog.show();
		CheckBox clocks = dialog.findViewById(ViewIds.C0);
		CheckBox book = dialog.findViewById(ViewIds.D0);
		// The initial ticks show the dialog reads the current values rather than fixed defaults.
		assertTrue(clocks.isChecked());
		assertFalse(book.isChecked());
		// Toggling must write the preferences at once, with no OK press. Each read below passes
		// the opposite default, so only a stored value can satisfy it.
		clocks.setChecked(false);
		book.setChecked(true);
		assertFalse(Prefs.getBoolean(activity, StringIds.prefShowTimer, true));
		assertTrue(Prefs.getBoolean(activity, StringIds.prefShowOpeningBook, false));
	}

	@Test
	public void engineListOpensTheLevelDialogWhichSetsTheLevel() {
		BaseGame game = newDefaultGame();
		GameListDialog list = new GameListDialog(activity, recorder.proxy, game);
		list.show();
		ListView roles = list.findViewById(R.id.listViewGames);
		// The adapter items are the engine roles themselves. The loop finds the black row instead
		// of assuming its position, and -1 means not found.
		int black = -1;
		for (int i = 0; i < roles.getAdapter().getCount(); i++) {
			if (roles.getAdapter().getItem(i) == EngineRole.BLACK_PLAYER) {
				black = i;
			}
		}
		assertTrue(black >= 0);
		// Selecting the role row is what the level button below depends on.
		shadowOf(roles).performItemClick(black);
		Button level = list.findViewById(R.id.buttonLevelUp);
		// the engine has a skill level, so its level can be set
		assertTrue(level.isEnabled());
		level.performClick();
		idle();
		// The click does not return the level dialog, so the test takes the most recent dialog
		// Robolectric recorded.
		DifficultyDialog difficulty = (DifficultyDialog) ShadowDialog.getLatestDialog();
		Spinner levels = difficulty.findViewById(ViewIds.difficulty_level);
		// Index 0 is checked against the engine's minimum level, so the spinner's first entry must
		// be that minimum.
		levels.setSelection(0);
		((Button) difficulty.findViewById(ViewIds.difficulty_apply_button)).performClick();
		assertEquals(game.getEngineMinLevel(EngineRole.BLACK_PLAYER), game.getEngineCurrentLevel(EngineRole.BLACK_PLAYER));
	}
}
