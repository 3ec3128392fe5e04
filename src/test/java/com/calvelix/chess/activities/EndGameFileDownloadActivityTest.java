package com.calvelix.chess.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.chess.Prefs;
import app.chess.StringIds;
import app.chess.ViewIds;
import lanmenia.TablebaseManager;

@RunWith(RobolectricTestRunner.class)
public class EndGameFileDownloadActivityTest {

    @Test
    public void startedDownloadsHandTheChosenFolderBackAsText() {
        Prefs.putString(RuntimeEnvironment.getApplication(), StringIds.H6, "GAVIOTA");
        TablebaseManager.init(RuntimeEnvironment.getApplication());
        // One table not on the device yet: it is preselected for download.
        assertTrue(RuntimeEnvironment.getApplication().getFileStreamPath("kqk.gtb.cp4").delete());
        EndGameFileDownloadActivity screen = Robolectric.buildActivity(EndGameFileDownloadActivity.class).setup().get();
        assertTrue(((ListView) screen.findViewById(ViewIds.endgame_file_list)).getAdapter().getCount() > 0);
        // the box, ticked at the start, is handed on as the Wi-Fi-only flag of the downloads
        assertEquals("Download over Wi-Fi only", ((CheckBox) screen.findViewById(ViewIds.endgame_option_checkbox)).getText().toString());

        Uri folder = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ATablebases");
        screen.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(folder));
        Toolbar toolbar = screen.findViewById(ViewIds.toolbar);
        screen.onOptionsItemSelected(toolbar.getMenu().findItem(ViewIds.endgame_menu_download));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(folder.toString(), shadowOf(screen).getResultIntent()
                .getStringExtra("com.calvelix.chess.activities.EndGameFileDownloadActivity.DOWNLOAD_URL_PARAMETER"));
    }
}
