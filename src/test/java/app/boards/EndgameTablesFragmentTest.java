/*
 * Opens each tablebase settings fragment after initialising the engine registry and
 * TablebaseManager, compares the controls with the provider's saved config, changes them, saves
 * through the toolbar and reads the config back. Both providers are reached statically through
 * TablebaseManager, so each test captures the saved values before creating the fragment and
 * asserts the opposite value afterwards. tearDown shuts the engine registry down after each test.
 */
package app.boards;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.chess.ViewIds;
import app.engine.EngineRegistry;

import tablebase.TablebaseManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tablebase.GaviotaConfig;

/**
 * The Endgame tables section, Gaviota and Syzygy: the saved settings are shown, edited and saved.
 */
@RunWith(RobolectricTestRunner.class)
public class EndgameTablesFragmentTest {
	@After
	public void tearDown() {
		TablebaseManager.getGaviota().getPieceCount();
		TablebaseManager.getSyzygy().getPieceCount();
		EngineRegistry.shutdown();
	}

	@Test
	public void gaviotaSettingsAreShownAndSaved() {
		EngineRegistry.initialize(RuntimeEnvironment.getApplication());
		TablebaseManager.init(RuntimeEnvironment.getApplication());
		// The config is captured before the fragment exists, so it is the state the fragment shows
		// on creation.
		GaviotaConfig saved = (GaviotaConfig) TablebaseManager.getGaviota().getConfig();
		AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		EndgameTablesFragment fragment = new EndgameTablesFragment();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

		EditText cacheSize = fragment.getView().findViewById(ViewIds.cache_size_edit);
		CheckBox first = fragment.getView().findViewById(ViewIds.first_option_box);
		ListView folders = fragment.getView().findViewById(ViewIds.table_list);
		// The field shows kilobytes as megabytes through float division: 4096 KB would read "4.0".
		assertEquals(Float.toString(saved.getCacheSizeKb() / 1024f), cacheSize.getText().toString());
		assertEquals(saved.isGuiMakeMove(), first.isChecked());
		// One list row per configured folder.
		assertEquals(saved.getFolders().length, folders.getAdapter().getCount());
		// each box and field says what it sets
		assertEquals("Engine players use table results", first.getText().toString());
		ViewGroup form = (ViewGroup) cacheSize.getParent();
		// The label is taken as the view just before the field in the same parent.
		assertEquals("Cache size (MB)", ((TextView) form.getChildAt(form.indexOfChild(cacheSize) - 1)).getText().toString());

		// 8 MB of cache and the first option, saved through the toolbar's save item
		cacheSize.setText("8");
		// Flipping the saved value shows the save writes the box's state rather than keeping the
		// old setting.
		first.setChecked(!saved.isGuiMakeMove());
		Toolbar toolbar = fragment.getView().findViewById(ViewIds.toolbar);
		toolbar.getMenu().performIdentifierAction(ViewIds.menu_save, 0);

		GaviotaConfig now = (GaviotaConfig) TablebaseManager.getGaviota().getConfig();
		// "8" MB is stored as 8 × 1024 = 8192 KB.
		assertEquals(8192, now.getCacheSizeKb());
		assertEquals(!saved.isGuiMakeMove(), now.isGuiMakeMove());
	}

	@Test
	public void syzygySettingsAreShownAndSaved() {
		EngineRegistry.initialize(RuntimeEnvironment.getApplication());
		TablebaseManager.init(RuntimeEnvironment.getApplication());
		// Read before the fragment exists so the toggle below can be checked against its opposite.
		boolean active = TablebaseManager.getSyzygy().getConfig().isActive();
		AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		SyzygyTablesFragment fragment = new SyzygyTablesFragment();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

		CheckBox enabled = fragment.getView().findViewById(ViewIds.endgameEnabled);
		TextView pieces = fragment.getView().findViewById(ViewIds.endgamePieceCount);
		assertEquals(active, enabled.isChecked());
		assertEquals("Use the Syzygy tables", enabled.getText().toString());
		// The text is the provider's piece count followed by " piece".
		assertEquals(TablebaseManager.getSyzygy().getPieceCount() + " piece", pieces.getText().toString());

		enabled.setChecked(!active);
		Toolbar toolbar = fragment.getView().findViewById(ViewIds.toolbar);
		// The Syzygy fragment's save item is menuSave, a different id from the Gaviota fragment's
		// menu_save.
		toolbar.getMenu().performIdentifierAction(ViewIds.menuSave, 0);
		assertEquals(!active, TablebaseManager.getSyzygy().getConfig().isActive());
	}
}
