/*
 * Covers the secondary screens, one test each: settings validation, engine properties, the file
 * chooser, and the three catalogue download screens for engines, game libraries and opening books.
 * The download tests share download, which seeds a file in the app's catalog folder and walks the
 * screen from not installed to installed. They then use openSection, which launches the free main
 * activity with the chess server bound and opens a drawer section to find what was installed. The
 * launched main activity is kept in main so tearDown can take it through pause, stop and destroy
 * before the engine registry is shut down.
 */
package com.calvelix.chess.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.calvelix.chess.R;
import com.calvelix.chess.free.activities.FreeMainActivity;
import com.calvelix.chess.servers.freechess.FreeChessServer;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import app.category.PanelType;
import app.chess.EndgameType;
import app.chess.StringIds;
import app.chess.ViewIds;
import app.engine.EngineRegistry;
import app.engine.options.EngineConfig;
import app.engine.options.OptionSource;
import app.library.GameLibrary;
import app.library.LibrarySource;
import app.search.BookSource;
import app.search.OpeningBook;
import app.search.OpeningBookManager;

@RunWith(RobolectricTestRunner.class)
public class ShellActivitiesTest {

    /**
     * Set only by openSection; it stays null in tests that never launch the main screen, which
     * tearDown checks.
     */
    private ActivityController<FreeMainActivity> main;

    @After
    public void tearDown() {
        if (main != null) {
            main.pause().stop().destroy();
        }
        EngineRegistry.shutdown();
    }

    @Test
    public void settingsScreenListsTheEnginesAndTakesOnlyWholeNumbers() {
        // the main activity has started the registry before its menu opens the settings
        EngineRegistry.initialize(RuntimeEnvironment.getApplication());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        ListPreference engines = (ListPreference) settings.findPreference(settings.getString(StringIds.enginePref));
        // The first engine value of the preference matches the first registered engine.
        assertEquals(EngineRegistry.getEngines(settings).get(0).getId(), engines.getEntryValues()[0].toString());
        ListPreference tablebases = (ListPreference) settings.findPreference(settings.getString(StringIds.tablebasePref));
        // Tablebase choices are offered in the order GAVIOTA, then SYZYGY.
        assertEquals(Arrays.asList("GAVIOTA", "SYZYGY"), Arrays.asList(tablebases.getEntryValues()[0].toString(), tablebases.getEntryValues()[1].toString()));

        Preference thinkTime = settings.findPreference(settings.getString(StringIds.numericPref1));
        // The numeric preference's change listener is its validator; a false return keeps the
        // value from being stored.
        Preference.OnPreferenceChangeListener check = thinkTime.getOnPreferenceChangeListener();
        assertTrue(check.onPreferenceChange(thinkTime, "15"));
        // A whole positive number such as 15 passes, while a decimal, empty text and a negative
        // value are refused.
        assertFalse(check.onPreferenceChange(thinkTime, "1.5"));
        assertFalse(check.onPreferenceChange(thinkTime, ""));
        assertFalse(check.onPreferenceChange(thinkTime, "-5"));
    }

    @Test
    public void engineOptionsAreListedAndTheNewNameIsSaved() {
        Context context = RuntimeEnvironment.getApplication();
        EngineRegistry.initialize(context);
        EngineConfig builtIn = EngineRegistry.getEngines(context).get(0);
        // The screen finds its engine by the executable path passed in this extra.
        Intent intent = new Intent(context, EnginePropertiesActivity.class)
                .putExtra("com.calvelix.chess.activities.EnginePropertiesActivity.EXECUTABLE_FILE_PATH", builtIn.getExecutablePath());
        EnginePropertiesActivity screen = Robolectric.buildActivity(EnginePropertiesActivity.class, intent).setup().get();

        ListView options = screen.findViewById(ViewIds.optionList);
        // One list row per option of the engine.
        assertEquals(builtIn.getOptions().size(), options.getAdapter().getCount());
        EditText name = screen.findViewById(ViewIds.engineName);
        assertEquals(builtIn.getDisplayName(), name.getText().toString());

        name.setText("My engine");
        Toolbar toolbar = screen.findViewById(ViewIds.toolbar);
        // Saving finishes the screen and writes the typed name back to the registry, where a
        // lookup by path now finds it.
        screen.onOptionsItemSelected(toolbar.getMenu().findItem(ViewIds.menuSave));
        assertTrue(screen.isFinishing());
        assertEquals("My engine", EngineRegistry.findEngineByPath(context, builtIn.getExecutablePath()).getDisplayName());
    }

    @Test
    public void savingTheOptionsOfAnEngineNoLongerRegisteredClosesTheScreen() {
        Context context = RuntimeEnvironment.getApplication();
        EngineRegistry.initialize(context);
        Intent intent = new Intent(context, EnginePropertiesActivity.class)
                .putExtra("com.calvelix.chess.activities.EnginePropertiesActivity.EXECUTABLE_FILE_PATH", "/removed/engine");
        EnginePropertiesActivity screen = Robolectric.buildActivity(EnginePropertiesActivity.class, intent).setup().get();
        assertEquals(0, ((ListView) screen.findViewById(ViewIds.optionList)).getAdapter().getCount());

        Toolbar toolbar = screen.findViewById(ViewIds.toolbar);
        // Saving is still handled, returning true and closing the screen.
        assertTrue(screen.onOptionsItemSelected(toolbar.getMenu().findItem(ViewIds.menuSave)));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void fileChooserSavesANamedFileInTheChosenFolder() throws Exception {
        File folder = Files.createTempDirectory("chooser").toFile();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileSelectActivity.class)
                .setAction("com.calvelix.chess.activities.FileSelectActivity.SAVE_FILE")
                .putExtra("com.calvelix.chess.activities.FileSelectActivity.ROOT_DIRECTORY", folder.getPath());
        FileSelectActivity chooser = Robolectric.buildActivity(FileSelectActivity.class, intent).setup().get();
        Toolbar toolbar = chooser.findViewById(R.id.secondary_menu);
        // The menu is inflated into the secondary toolbar so that the save item exists.
        chooser.onCreateOptionsMenu(toolbar.getMenu());
        MenuItem save = toolbar.getMenu().findItem(R.id.menu_file_select_save);

        // Save stays disabled until a file name is typed.
        assertFalse(save.isEnabled());
        ((EditText) chooser.findViewById(R.id.file_list_selected_text)).setText("games.pgn");
        assertTrue(save.isEnabled());

        chooser.onOptionsItemSelected(save);
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        // The result is the typed name joined to the chosen folder as a full path.
        assertEquals(new File(folder, "games.pgn").getPath(),
                shadowOf(chooser).getResultIntent().getStringExtra("com.calvelix.chess.activities.FileSelectActivity.RETURN_FILE"));
    }

    @Test
    public void engineDownloadInstallsTheTappedEngineForTheEnginesSection() throws Exception {
        EngineRegistry.initialize(RuntimeEnvironment.getApplication());
        // A small shell script is enough as engine content; only its file name and source are
        // checked afterwards.
        download(EngineDownloadActivity.class, "engines", "fish.sh", "#!/bin/sh\nexec /usr/games/stockfish\n".getBytes(),
                R.id.engine_download_list_view, R.id.engine_download_status,
                R.string.message_engine_download_not_installed, R.string.message_engine_download_installed);

        ListView engines = openSection(PanelType.ENGINES).findViewById(ViewIds.engine_list);
        // The downloaded engine is the last row of the engines list.
        EngineConfig last = (EngineConfig) engines.getAdapter().getItem(engines.getAdapter().getCount() - 1);
        assertEquals("fish.sh", last.getExecutableFileName());
        assertEquals(OptionSource.SERVER, last.getSource());
    }

    @Test
    public void libraryDownloadRegistersTheTappedLibraryForTheLibrariesSection() throws Exception {
        // A one-game PGN file serves as the library content.
        download(GameLibraryDownloadActivity.class, "libraries", "masters.pgn", "[Event \"Masters\"]\n[Result \"1-0\"]\n\n1. e4 e5 1-0\n".getBytes(),
                R.id.game_library_download_list_view, R.id.game_library_download_status,
                R.string.message_game_library_download_not_installed, R.string.message_game_library_download_installed);

        GameLibrary library = (GameLibrary) lastInSpinner(openSection(PanelType.LIBRARIES));
        // The name drops the .pgn extension.
        assertEquals("masters", library.getName());
        assertEquals(LibrarySource.SERVER, library.getSource());
    }

    @Test
    public void openingBookDownloadRegistersTheTappedBookForTheOpeningBooksSection() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        OpeningBookManager.init(context);
        byte[] book;
        // The app's bundled book is reused so that the downloaded file is a readable book.
        try (InputStream in = context.getResources().openRawResource(EndgameType.default_opening_book)) {
            book = in.readAllBytes();
        }
        download(OpeningBookDownloadActivity.class, "books", "masters.bin", book,
                R.id.opening_book_download_list_view, R.id.opening_book_download_status,
                R.string.message_opening_book_download_not_installed, R.string.message_opening_book_download_installed);

        OpeningBook listed = (OpeningBook) lastInSpinner(openSection(PanelType.OPENING_BOOKS));
        // Named from masters.bin without its extension, and marked as coming from the server.
        assertEquals("masters", listed.getName());
        assertEquals(BookSource.SERVER, listed.getSource());
    }

    /**
     * Puts one file into the catalog's folder; the download screen lists it as not installed; a
     * tap downloads it and says so; opened again, the screen shows it installed.
     */
    private static void download(Class<? extends BaseActivity> screenClass, String folder, String fileName, byte[] content,
            int listId, int statusId, int notInstalled, int installed) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The screen's catalogue reads this folder under the app's files directory, so the one
        // file written here is the one row listed.
        File catalog = new File(context.getFilesDir(), "catalog/" + folder);
        catalog.mkdirs();
        Files.write(new File(catalog, fileName).toPath(), content);
        BaseActivity screen = Robolectric.buildActivity(screenClass).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = screen.findViewById(listId);
        assertEquals(1, list.getAdapter().getCount());
        // The row view is built straight from the adapter to read its status text, which is
        // wrapped in parentheses.
        TextView status = list.getAdapter().getView(0, null, list).findViewById(statusId);
        assertEquals("(" + screen.getString(notInstalled) + ")", status.getText().toString());

        // Tapping row 0 starts the download.
        list.performItemClick(null, 0, 0);
        // the copy runs on its own thread, its answer on the main looper
        for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The toast text is the assertion message, so a failure shows what was said instead.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains(" saved as "));

        // A new screen instance rereads the folder and must now show the file as installed.
        screen = Robolectric.buildActivity(screenClass).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        list = screen.findViewById(listId);
        status = list.getAdapter().getView(0, null, list).findViewById(statusId);
        assertEquals("(" + screen.getString(installed) + ")", status.getText().toString());
    }

    /** Starts the app from the launcher, with the chess server bound as on a device, and opens a drawer section. */
    private FreeMainActivity openSection(PanelType section) {
        Application app = RuntimeEnvironment.getApplication();
        FreeChessServer service = Robolectric.buildService(FreeChessServer.class).create().get();
        // Binding to FreeChessServer hands back this service's binder, so the main activity
        // connects as it would on a device.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FreeChessServer.class), service.onBind(new Intent()));
        // Launched with the package's launcher intent.
        main = Robolectric.buildActivity(FreeMainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ListView drawer = main.get().findViewById(ViewIds.drawer_list);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            // Drawer items are compared by identity with the section enum value, and the matching
            // row is clicked.
            if (drawer.getAdapter().getItem(i) == section) {
                drawer.performItemClick(null, i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return main.get();
    }

    /** The last row of the section's spinner: libraries and books are grouped by source, the server's last. */
    private static Object lastInSpinner(FreeMainActivity activity) {
        // The spinner lives in the action bar's custom view, not in the activity layout.
        Spinner spinner = activity.getSupportActionBar().getCustomView().findViewById(ViewIds.section_spinner);
        return spinner.getAdapter().getItem(spinner.getAdapter().getCount() - 1);
    }
}
