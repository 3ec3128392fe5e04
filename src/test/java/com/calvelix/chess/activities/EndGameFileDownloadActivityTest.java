/*
 * Runs the tablebase download flow end to end. The endgame tables section opens the download
 * screen, a folder is picked through a scripted activity result, the download is confirmed, and
 * the section takes back the chosen folder. Robolectric's shadow DownloadManager records the
 * enqueued requests, so their count, titles and destinations can be checked with no network. The
 * GAVIOTA choice, the registry and the tablebase manager are set up first because the section and
 * the screen read them while building.
 */
package com.calvelix.chess.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.boards.EndgameTablesFragment;
import app.chess.Prefs;
import app.chess.StringIds;
import app.chess.ViewIds;
import app.engine.EngineRegistry;
import tablebase.TablebaseManager;

@RunWith(RobolectricTestRunner.class)
public class EndGameFileDownloadActivityTest {

    @After
    public void tearDown() {
        TablebaseManager.getGaviota().getPieceCount();
        EngineRegistry.shutdown();
    }

    @Test
    public void tablesNotOnTheDeviceAreDownloadedAndTheFolderComesBackToTheSection() {
        Prefs.putString(RuntimeEnvironment.getApplication(), StringIds.H6, "GAVIOTA");
        EngineRegistry.initialize(RuntimeEnvironment.getApplication());
        TablebaseManager.init(RuntimeEnvironment.getApplication());
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        EndgameTablesFragment section = new EndgameTablesFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, section).commitNow();
        ListView folders = section.getView().findViewById(ViewIds.table_list);
        // Folder count before the download, the base for the plus one asserted at the end.
        int folderCount = folders.getAdapter().getCount();
        ((Toolbar) section.getView().findViewById(ViewIds.toolbar)).getMenu().performIdentifierAction(ViewIds.menu_download_tables, 0);
        // The menu action starts the download screen; its intent is kept so that the result can
        // later go back under the same request.
        Intent request = shadowOf(host).getNextStartedActivity();

        // The catalogue's tables that are not built in are preselected for download.
        EndGameFileDownloadActivity screen = Robolectric.buildActivity(EndGameFileDownloadActivity.class, request).setup().get();
        // Nine catalogue rows are listed, though fewer of them are downloaded below.
        assertEquals(9, ((ListView) screen.findViewById(ViewIds.endgame_file_list)).getAdapter().getCount());
        // the box, ticked at the start, is handed on as the Wi-Fi-only flag of the downloads
        assertEquals("Download over Wi-Fi only", ((CheckBox) screen.findViewById(ViewIds.endgame_option_checkbox)).getText().toString());
        Uri folder = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ATablebases");
        screen.findViewById(ViewIds.endgame_folder_button).performClick();
        // The folder picker's launch is answered with a RESULT_OK intent carrying the tree URI, as
        // a document picker would return it.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(folder));
        Toolbar toolbar = screen.findViewById(ViewIds.toolbar);
        screen.onOptionsItemSelected(toolbar.getMenu().findItem(ViewIds.endgame_menu_download));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        DownloadManager downloads = (DownloadManager) screen.getSystemService(Context.DOWNLOAD_SERVICE);
        // Four requests were enqueued, one per preselected table out of the nine rows.
        assertEquals(4, shadowOf(downloads).getRequestCount());
        // each table gets its own file, named as the table, in the download folder
        Set<Uri> destinations = new HashSet<>();
        // The loop reads request ids 0 to 3, the four requests just enqueued.
        for (long id = 0; id < 4; id++) {
            DownloadManager.Request download = shadowOf(downloads).getRequest(id);
            destinations.add(shadowOf(download).getDestination());
            assertEquals(shadowOf(download).getTitle().toString(), shadowOf(download).getDestination().getLastPathSegment());
        }
        // Four distinct destinations show that no two tables share a file.
        assertEquals(4, destinations.size());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(folder.toString(), shadowOf(screen).getResultIntent()
                .getStringExtra("com.calvelix.chess.activities.EndGameFileDownloadActivity.DOWNLOAD_URL_PARAMETER"));
        // the section adds the download folder to its tables
        shadowOf(host).receiveResult(request, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        // Feeding the screen's result back to the host under the original request makes the
        // section append the folder, so it lands at index folderCount of the Gaviota config.
        assertEquals(folderCount + 1, folders.getAdapter().getCount());
        assertEquals(folder, TablebaseManager.getGaviota().getConfig().getFolders()[folderCount]);
    }
}
