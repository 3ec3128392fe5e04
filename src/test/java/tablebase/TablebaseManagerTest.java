/*
 * Drives TablebaseManager through Gaviota and Syzygy tables, with the engine registry initialised
 * before each test and shut down after it. One test lists the Gaviota catalogue and probes a
 * king-and-rook ending. One selects a downloadable file and follows it through Robolectric's
 * DownloadManager shadow into a later listing. One writes Gaviota and Syzygy settings and reads
 * them back through new instances. The StringIds.H6 preference selects which kind listFiles and
 * getInfo answer for.
 */
package tablebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.chess.Prefs;
import app.chess.StringIds;
import app.engine.EngineRegistry;
import endgameconfig.SyzygyConfig;
import tablebase.GaviotaConfig;
import tablebase.GaviotaTablebase;

@RunWith(RobolectricTestRunner.class)
public class TablebaseManagerTest {
    /**
     * White king e1 and rook a1 against the black king on e5, White to move: three pieces, within
     * the built-in tables' range.
     */
    private static final String KRK = "8/8/8/4k3/8/8/8/R3K3 w - - 0 1";

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The registry is set up before TablebaseManager.init, which runs against it.
        EngineRegistry.initialize(context);
        TablebaseManager.init(context);
    }

    @After
    public void tearDown() {
        // lets the init threads finish before the native engine goes
        TablebaseManager.getGaviota().getPieceCount();
        TablebaseManager.getSyzygy().getPieceCount();
        // Shut down only after both piece-count calls above have returned.
        EngineRegistry.shutdown();
    }

    @Test
    public void gaviotaFilesAndProbing() {
        Prefs.putString(context, StringIds.H6, "GAVIOTA");
        List<TablebaseFile> files = TablebaseManager.listFiles(context);
        // Five built-in three-piece tables plus four downloadable four-piece ones make 9.
        assertEquals(9, files.size());
        // the five built-in three-piece tables are there, the four-piece ones can be downloaded
        for (TablebaseFile file : files) {
            assertEquals(file.getPieces() == 3 ? DownloadStatus.AVAILABLE : DownloadStatus.NOT_AVAILABLE, file.getStatus());
            if (file.getPieces() == 3) {
                // Built-in tables are expected in the app's private files directory, as
                // getFileStreamPath gives it.
                assertEquals(context.getFileStreamPath(file.getName()).getAbsolutePath(), file.getFilePath());
            }
        }
        GaviotaConfig config = (GaviotaConfig) TablebaseManager.getInfo(context);
        assertTrue(config.isActive());
        // by default the engine player uses the tables' results
        assertTrue(config.isGuiMakeMove());
        // the stand-in library has no tables
        assertTrue(TablebaseManager.probeMoves(context, KRK, java.util.Collections.emptyList()).isEmpty());
        assertEquals(0, TablebaseManager.getGaviota().getPieceCount());
    }

    @Test
    public void downloadStatusIsMergedIntoTheCatalogue() {
        Prefs.putString(context, StringIds.H6, "GAVIOTA");
        List<TablebaseFile> files = TablebaseManager.listFiles(context);
        TablebaseFile kqkr = null;
        for (TablebaseFile file : files) {
            if (file.getName().equals("kqkr.gtb.cp4")) {
                kqkr = file;
            }
        }
        assertEquals(DownloadStatus.NOT_AVAILABLE, kqkr.getStatus());
        kqkr.setSelected(true);
        // Selecting kqkr and registering the list is expected to enqueue its download and store
        // the download id on that file.
        assertTrue(TablebaseManager.registerFile(context, files, null, false));
        DownloadManager downloads = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // Robolectric's shadow keeps every enqueued request, so the one for the stored id can be
        // inspected.
        DownloadManager.Request request = shadowOf(downloads).getRequest(kqkr.getDownloadId());
        assertEquals("http://www.olympuschess.com/kqkr.gtb.cp4", shadowOf(request).getUri().toString());
        // Marking the shadow request as running is what a later status query will report.
        shadowOf(request).setStatus(DownloadManager.STATUS_RUNNING);

        // A new listing must carry the running state and the same download id for that file name,
        // merged from the download manager.
        for (TablebaseFile file : TablebaseManager.listFiles(context)) {
            if (file.getName().equals("kqkr.gtb.cp4")) {
                assertEquals(DownloadStatus.DOWNLOAD_RUNNING, file.getStatus());
                assertEquals(kqkr.getDownloadId(), file.getDownloadId());
            }
        }
    }

    @Test
    public void settingsAreSavedAndReadBack() {
        Uri folder = Uri.parse("content://tables/tree/primary%3Agtb");
        // 2048 and 64 come back below as the cache size in KB and the WDL fraction.
        GaviotaConfig gaviota = new GaviotaConfig(true, new Uri[] { folder }, 2048, 64, true, true);
        gaviota.setGuiMakeMove(true);
        TablebaseManager.getGaviota().setConfig(context, gaviota);
        // Inactive Syzygy settings with the same folder and the GUI-move flag on, checked at the
        // end.
        TablebaseManager.getSyzygy().setConfig(context, new SyzygyConfig(false, new Uri[] { folder }, true));
        // a config of the other kind is ignored
        TablebaseManager.getSyzygy().setConfig(context, new GaviotaConfig());

        GaviotaTablebase reloaded = new GaviotaTablebase();
        // A new instance reading its settings from storage shows that setConfig persisted them
        // rather than only holding them in memory.
        reloaded.initialize(context);
        GaviotaConfig read = (GaviotaConfig) reloaded.getConfig();
        assertEquals(2048, read.getCacheSizeKb());
        assertEquals(64, read.getWdlFraction());
        assertTrue(read.isSetGaviotaPath());
        assertTrue(read.isGuiMakeMove());
        assertEquals(folder, read.getFolders()[0]);
        // Called for the same reason as in tearDown, for this extra instance.
        reloaded.getPieceCount();

        // Initialised again before switching H6 to SYZYGY. The config returned is the saved
        // SyzygyConfig, inactive, with its GUI-move flag and folder, so the GaviotaConfig handed
        // to the Syzygy table left it unchanged.
        TablebaseManager.init(context);
        Prefs.putString(context, StringIds.H6, "SYZYGY");
        TablebaseConfig syzygy = TablebaseManager.getInfo(context);
        assertFalse(syzygy.isActive());
        assertTrue(syzygy.isGuiMakeMove());
        assertEquals(folder, syzygy.getFolders()[0]);
        // The first Syzygy file in the catalogue is the king-and-pawn-versus-king WDL table.
        assertEquals("KPvK.rtbw", TablebaseManager.listFiles(context).get(0).getName());
    }
}
