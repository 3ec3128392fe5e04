package com.calvelix.chess.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.calvelix.chess.R;
import com.calvelix.chess.remote.model.RemoteEngine;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.chess.StringIds;
import app.chess.ViewIds;
import app.engine.EngineRegistry;
import app.engine.options.EngineConfig;

@RunWith(RobolectricTestRunner.class)
public class ShellActivitiesTest {

    @After
    public void tearDown() {
        EngineRegistry.shutdown();
    }

    @Test
    public void settingsScreenListsTheEnginesAndTakesOnlyWholeNumbers() {
        // the main activity has started the registry before its menu opens the settings
        EngineRegistry.initialize2(RuntimeEnvironment.getApplication());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        ListPreference engines = (ListPreference) settings.findPreference(settings.getString(StringIds.enginePref));
        assertEquals(EngineRegistry.getEngines(settings).get(0).getId(), engines.getEntryValues()[0].toString());
        ListPreference tablebases = (ListPreference) settings.findPreference(settings.getString(StringIds.tablebasePref));
        assertEquals(Arrays.asList("GAVIOTA", "SYZYGY"), Arrays.asList(tablebases.getEntryValues()[0].toString(), tablebases.getEntryValues()[1].toString()));

        Preference thinkTime = settings.findPreference(settings.getString(StringIds.numericPref1));
        Preference.OnPreferenceChangeListener check = thinkTime.getOnPreferenceChangeListener();
        assertTrue(check.onPreferenceChange(thinkTime, "15"));
        assertFalse(check.onPreferenceChange(thinkTime, "1.5"));
        assertFalse(check.onPreferenceChange(thinkTime, ""));
        assertFalse(check.onPreferenceChange(thinkTime, "-5"));
    }

    @Test
    public void engineOptionsAreListedAndTheNewNameIsSaved() {
        Context context = RuntimeEnvironment.getApplication();
        EngineRegistry.initialize2(context);
        EngineConfig builtIn = EngineRegistry.getEngines(context).get(0);
        Intent intent = new Intent(context, EnginePropertiesActivity.class)
                .putExtra("com.calvelix.chess.activities.EnginePropertiesActivity.EXECUTABLE_FILE_PATH", builtIn.getExecutablePath());
        EnginePropertiesActivity screen = Robolectric.buildActivity(EnginePropertiesActivity.class, intent).setup().get();

        ListView options = screen.findViewById(ViewIds.optionList);
        assertEquals(builtIn.getOptions().size(), options.getAdapter().getCount());
        EditText name = screen.findViewById(ViewIds.engineName);
        assertEquals(builtIn.getDisplayName(), name.getText().toString());

        name.setText("My engine");
        Toolbar toolbar = screen.findViewById(ViewIds.toolbar);
        screen.onOptionsItemSelected(toolbar.getMenu().findItem(ViewIds.menuSave));
        assertTrue(screen.isFinishing());
        assertEquals("My engine", EngineRegistry.findEngineByPath(context, builtIn.getExecutablePath()).getDisplayName());
    }

    @Test
    public void fileChooserSavesANamedFileInTheChosenFolder() throws Exception {
        File folder = Files.createTempDirectory("chooser").toFile();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileSelectActivity.class)
                .setAction("com.calvelix.chess.activities.FileSelectActivity.SAVE_FILE")
                .putExtra("com.calvelix.chess.activities.FileSelectActivity.ROOT_DIRECTORY", folder.getPath());
        FileSelectActivity chooser = Robolectric.buildActivity(FileSelectActivity.class, intent).setup().get();
        Toolbar toolbar = chooser.findViewById(R.id.secondary_menu);
        chooser.onCreateOptionsMenu(toolbar.getMenu());
        MenuItem save = toolbar.getMenu().findItem(R.id.menu_file_select_save);

        assertFalse(save.isEnabled());
        ((EditText) chooser.findViewById(R.id.file_list_selected_text)).setText("games.pgn");
        assertTrue(save.isEnabled());

        chooser.onOptionsItemSelected(save);
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        assertEquals(new File(folder, "games.pgn").getPath(),
                shadowOf(chooser).getResultIntent().getStringExtra("com.calvelix.chess.activities.FileSelectActivity.RETURN_FILE"));
    }

    @Test
    public void engineDownloadListsTheCatalogAndSavesTheTappedEngine() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File engines = new File(context.getFilesDir(), "catalog/engines");
        engines.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(engines, "fruit.bin"))) {
            out.write(new byte[] {1, 2, 3});
        }

        EngineDownloadActivity screen = Robolectric.buildActivity(EngineDownloadActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = screen.findViewById(R.id.engine_download_list_view);
        assertEquals(1, list.getAdapter().getCount());
        RemoteEngine entry = (RemoteEngine) list.getAdapter().getItem(0);
        assertEquals("fruit", entry.getName());
        TextView status = list.getAdapter().getView(0, null, list).findViewById(R.id.engine_download_status);
        assertEquals("(" + screen.getString(R.string.message_engine_download_not_installed) + ")", status.getText().toString());

        list.performItemClick(null, 0, 0);
        File saved = new File(Environment.getExternalStorageDirectory(), "Download/hawk-chess/chess-engines/fruit.bin");
        for (int i = 0; i < 100 && saved.length() < 3; i++) {
            Thread.sleep(20);
        }
        assertEquals(3, saved.length());
    }
}
