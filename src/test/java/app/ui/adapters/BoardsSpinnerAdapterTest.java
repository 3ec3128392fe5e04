/*
 * Checks the open-boards spinner adapter with one finished local game against an engine. The
 * dropdown row shows the game's kind as a group header and the game's text as its title. Pressing
 * its action button hands the game to `setActiveGame` on the settings object. The engine
 * registry's static cache is cleared and re-initialised before each test and shut down after it.
 */
package app.ui.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.category.EngineKind;
import app.chess.AppSettings;
import app.chess.ViewIds;
import app.chess.game.BaseGame;
import app.chess.game.EnginePlayer;
import app.chess.game.GameFactory;
import app.engine.EngineRegistry;
import app.engine.EngineRole;

/**
 * The open-boards spinner lists the games under their kind; a finished game's button makes it the
 * active game.
 */
@RunWith(RobolectricTestRunner.class)
public class BoardsSpinnerAdapterTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		// Clearing the private cache forces `initialize` to build the engine list for this test's
		// application.
		Field cache = EngineRegistry.class.getDeclaredField("cachedEngines");
		cache.setAccessible(true);
		cache.set(null, null);
		EngineRegistry.initialize(context);
	}

	@After
	public void tearDown() {
		EngineRegistry.shutdown();
	}

	@Test
	public void gamesListedUnderTheirKindAndAFinishedOneSelected() {
		// A proxy stands in for `AppSettings` and records only `setActiveGame`. Every call returns
		// null, so the adapter may only call methods with void or object results here.
		List<BaseGame> selected = new ArrayList<>();
		AppSettings controller = (AppSettings) Proxy.newProxyInstance(AppSettings.class.getClassLoader(), new Class<?>[]{AppSettings.class},
				(proxy, method, args) -> {
					if (method.getName().equals("setActiveGame")) {
						selected.add((BaseGame) args[0]);
					}
					return null;
				});
		// Black is played by the registry's default engine; White gets none.
		EnginePlayer black = new EnginePlayer(context, EngineRole.BLACK_PLAYER, EngineRegistry.getDefaultEngine(context), null);
		BaseGame game = new GameFactory(null).createLocalGame(context, null, null, black, false, false, false, 5, 0);
		// Resigning ends the game; the action button shows for a finished game.
		game.resignIfInProgress();
		SectionedSpinnerAdapter adapter = new SectionedSpinnerAdapter(context, controller);
		adapter.setItems(Arrays.asList(game));

		FrameLayout parent = new FrameLayout(context);
		View row = adapter.getDropDownView(0, null, parent);
		// The group header text must be the label of the kind `EngineKind` finds for this game.
		assertEquals(EngineKind.classify(game).getLabel(context), ((TextView) row.findViewById(ViewIds.GROUP_HEADER_TEXT)).getText().toString());
		assertEquals(game.toString(), ((TextView) row.findViewById(ViewIds.ITEM_TITLE_TEXT)).getText().toString());
		View button = row.findViewById(ViewIds.ACTION_BUTTON);
		assertEquals(View.VISIBLE, button.getVisibility());
		// The click must pass this exact game to `setActiveGame`.
		button.performClick();
		assertSame(game, selected.get(0));
		// The closed spinner view shows the same game text in its header title.
		assertEquals(game.toString(), ((TextView) adapter.getView(0, null, parent).findViewById(ViewIds.HEADER_TITLE_TEXT)).getText().toString());
	}
}
