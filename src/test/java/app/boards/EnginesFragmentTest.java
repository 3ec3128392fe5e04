package app.boards;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.chess.ViewIds;
import app.engine.EngineRegistry;
import app.engine.options.EngineConfig;

import com.calvelix.chess.activities.EnginePropertiesActivity;
import com.calvelix.chess.activities.EngineRegisterActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The Engines section: the registered engines; a tap opens the engine's options, the menu the
 * register screen.
 */
@RunWith(RobolectricTestRunner.class)
public class EnginesFragmentTest {
	@After
	public void tearDown() {
		EngineRegistry.shutdown();
	}

	@Test
	public void enginesAreListedAndOpenTheirOptions() {
		EngineRegistry.initialize2(RuntimeEnvironment.getApplication());
		AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		EnginesFragment fragment = new EnginesFragment();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

		ListView list = fragment.getView().findViewById(ViewIds.engine_list);
		assertEquals(EngineRegistry.getEngines(activity).size(), list.getAdapter().getCount());
		EngineConfig builtIn = (EngineConfig) list.getAdapter().getItem(0);
		assertEquals(EngineRegistry.getEngines(activity).get(0), builtIn);
		assertEquals(View.GONE, fragment.getView().findViewById(ViewIds.engine_empty).getVisibility());

		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent options = shadowOf(activity).getNextStartedActivity();
		assertEquals(EnginePropertiesActivity.class.getName(), options.getComponent().getClassName());
		assertEquals(builtIn.getExecutablePath(),
				options.getStringExtra("com.calvelix.chess.activities.EnginePropertiesActivity.EXECUTABLE_FILE_PATH"));

		Toolbar toolbar = fragment.getView().findViewById(ViewIds.engines_toolbar);
		toolbar.getMenu().performIdentifierAction(ViewIds.menu_register_engine, 0);
		assertEquals(EngineRegisterActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
