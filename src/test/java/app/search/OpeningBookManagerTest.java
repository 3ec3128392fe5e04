/*
 * Exercises the static opening book manager against the built-in book and a book imported from a
 * file. `setUp` clears the static book list and runs `init`, so the list is rebuilt for each test.
 * Positions come from `play`, which applies UCI moves from the standard start. `moves` turns book
 * entries into a sorted set of UCI strings and checks the weights on the way.
 */
package app.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import chess.BookFormat;
import chess.Position;
import chess.ChessNotation;

@RunWith(RobolectricTestRunner.class)
public class OpeningBookManagerTest {
    /**
     * The standard starting position.
     */
    private static final String START = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";

    private Context context;

    @Before
    public void setUp() throws Exception {
        // the book list is static state; each test has its own files dir
        Field books = OpeningBookManager.class.getDeclaredField("books");
        books.setAccessible(true);
        // Clearing the list before `init` makes `init` load the books again rather than reuse an
        // earlier test's list.
        books.set(null, null);
        context = RuntimeEnvironment.getApplication();
        OpeningBookManager.init(context);
    }

    /**
     * Each move is looked up in the current position and gives a new `Position`. With no arguments
     * it returns the start position.
     */
    private static Position play(String... moves) {
        Position board = new Position(START, null, null);
        for (String move : moves) {
            board = new Position(board, ChessNotation.findMove(board, move), null, null);
        }
        return board;
    }

    /**
     * Every non-empty result must have weights that add up to 1, so each call also checks that the
     * book's weights are normalised. An empty list skips that check.
     */
    private static Set<String> moves(List<BookMove> entries) {
        Set<String> result = new TreeSet<>();
        double total = 0;
        for (BookMove entry : entries) {
            result.add(entry.getMove().toUci());
            total += entry.getWeight();
        }
        if (!entries.isEmpty()) {
            assertEquals(1.0, total, 1e-9);
        }
        return result;
    }

    @Test
    public void shippedBookGivesItsMoves() throws Exception {
        OpeningBook book = OpeningBookManager.getCurrentBook();
        assertEquals(BookSource.BUILT_IN, book.getSource());
        assertEquals("Default opening book", book.getName());
        assertEquals(book, OpeningBookManager.getSelectedBook(context));

        // From the start the built-in book has exactly three moves; after 1. e4 it has four
        // replies.
        assertEquals(new TreeSet<>(List.of("c2c4", "d2d4", "e2e4")), moves(OpeningBookManager.readEntries(book, play())));
        assertEquals(new TreeSet<>(List.of("c7c5", "c7c6", "e7e5", "e7e6")), moves(OpeningBookManager.readEntries(book, play("e2e4"))));
        // castling is stored as the king taking its rook
        assertEquals(Set.of("e1g1"), moves(OpeningBookManager.readEntries(book, play("e2e4", "e7e5", "g1f3", "b8c6", "f1b5", "a7a6", "b5a4", "g8f6"))));
        // A move the book does not know leaves no entries.
        assertTrue(OpeningBookManager.readEntries(book, play("h2h4")).isEmpty());
    }

    @Test
    public void booksAreRegisteredListedAndRemoved() throws Exception {
        // The built-in book comes first in the list. Its file is copied to the cache to stand for
        // a file the user picked.
        OpeningBook builtIn = OpeningBookManager.getBooks(context).get(0);
        File picked = new File(context.getCacheDir(), "picked.bin");
        Files.copy(new File(builtIn.getFileName()).toPath(), picked.toPath());

        // Importing copies the picked file into the app's files under the given name and returns
        // the new path.
        String path = OpeningBookManager.importBook(context, Uri.fromFile(picked), "mine.bin");
        assertEquals(context.getFileStreamPath("mine.bin").getPath(), path);
        OpeningBook mine = new OpeningBook(BookSource.SD_CARD, path, "mine.bin");
        mine.setType(BookFormat.POLYGLOT);
        mine.setAuthor("me");
        mine.setDescription("");
        // Registering returns true and makes the book current. Because the file copies the
        // built-in book, it gives the same three opening moves.
        assertTrue(OpeningBookManager.registerBook(context, mine));
        assertSame(mine, OpeningBookManager.getCurrentBook());
        assertEquals(2, OpeningBookManager.getBooks(context).size());
        assertEquals(3, OpeningBookManager.readEntries(mine, play()).size());

        // a fresh load reads the definitions file back
        Field books = OpeningBookManager.class.getDeclaredField("books");
        books.setAccessible(true);
        // With the list cleared again, `findBook` must load it from the saved definitions to find
        // the book by its path.
        books.set(null, null);
        assertNotNull(OpeningBookManager.findBook(context, path));

        // Passing `true` also deletes the book's file, which the last assertion checks; only the
        // built-in book is left.
        assertTrue(OpeningBookManager.unregisterBook(context, mine, true));
        List<OpeningBook> left = OpeningBookManager.getBooks(context);
        assertEquals(1, left.size());
        assertEquals(BookSource.BUILT_IN, left.get(0).getSource());
        assertTrue(!new File(path).exists());
    }
}
