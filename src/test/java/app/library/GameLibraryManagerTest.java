/*
 * Checks that a PGN file on disk becomes a game library. It is registered as current, listed,
 * summarized, and one of its games is read back. A second test checks how a library takes its name
 * from a content URI it cannot resolve, and that equality ignores the source. The manager calls
 * run in order: register, then refresh summaries, then read a game by its summary.
 */
package app.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import app.pgn.GameInfo;
import app.pgn.GameRecord;

@RunWith(RobolectricTestRunner.class)
public class GameLibraryManagerTest {
    /**
     * Two games in one file, so the summaries must come back in file order: index 1 is the second
     * game, Carl against Dora.
     */
    private static final String PGN = "[Event \"Club\"]\n[White \"Anna\"]\n[Black \"Ben\"]\n[Result \"1-0\"]\n\n1. e4 e5 2. Qh5 Nc6 3. Bc4 Nf6 4. Qxf7# 1-0\n\n"
            + "[Event \"Club\"]\n[White \"Carl\"]\n[Black \"Dora\"]\n[Result \"0-1\"]\n\n1. f3 e5 2. g4 Qh4# 0-1\n";

    @Test
    public void importsPgnFileListsAndReadsItsGames() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The space and the `.pgn` extension test the name rule: the library's name is the file
        // name without its extension.
        File file = new File(context.getFilesDir(), "club games.pgn");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(PGN.getBytes(StandardCharsets.UTF_8));
        }
        GameLibrary library = new GameLibrary(LibrarySource.SD_CARD, context.getContentResolver(), Uri.fromFile(file));
        assertEquals("club games", library.getName());

        // Registering also makes the library the current one, and the library list holds only this
        // entry.
        GameLibraryManager.registerLibrary(context, library);
        assertEquals(library, GameLibraryManager.getCurrentLibrary());
        List<GameLibrary> libraries = GameLibraryManager.getLibraries(context);
        assertEquals(1, libraries.size());
        assertEquals("club games", libraries.get(0).getName());

        // The summaries must be built before `getSummaries` returns anything; the test expects
        // both games in the list afterwards.
        GameLibraryManager.refreshSummaries(context, true);
        List<GameInfo> summaries = GameLibraryManager.getSummaries();
        assertEquals(2, summaries.size());
        assertEquals("Carl", summaries.get(1).getWhite());

        // Reading a game needs the library URI and one summary; the returned record must be that
        // game, so its black player is Dora.
        GameRecord game = GameLibraryManager.readGame(context, library.getUri(), summaries.get(1));
        assertNotNull(game);
        assertEquals("Dora", game.getInfo().getBlack());
    }

    @Test
    public void contentUriWithoutProviderTakesItsNameFromThePath() {
        Context context = RuntimeEnvironment.getApplication();
        // No provider answers this URI, so the name comes from the last path segment minus its
        // extension.
        GameLibrary library = new GameLibrary(LibrarySource.SD_CARD, context.getContentResolver(), Uri.parse("content://nowhere/documents/openings.pgn"));
        assertEquals("openings", library.getName());
        // Equality depends on the URI alone: the same URI under `SERVER` equals the `SD_CARD`
        // library.
        assertTrue(library.equals(new GameLibrary(LibrarySource.SERVER, context.getContentResolver(), Uri.parse("content://nowhere/documents/openings.pgn"))));
    }
}
