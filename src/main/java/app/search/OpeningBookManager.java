/*
 * Keeps the app-wide, static registry of opening books: a cached list, the current book and the
 * event listeners. init copies the built-in book from a raw resource into internal storage,
 * records it as the selection when none exists and picks a current book. getBooks builds the list
 * lazily from a JSON definitions file, with validateBooks adding the built-in book first and
 * dropping entries whose files cannot be read. registerBook and unregisterBook edit that list,
 * write the non-built-in entries back to the file, then tell listeners and update the current
 * book. readEntries turns a book and a position into weighted moves.
 */
package app.search;

import android.content.Context;
import android.net.Uri;

import app.book.PolyglotBook;
import app.chess.AnalyticsTracker;
import app.chess.EndgameType;
import app.chess.Prefs;
import app.chess.StringIds;

import chess.BookFormat;
import chess.Position;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class OpeningBookManager {
    private static final String logTag = "e";
    /**
     * Compared by reference in setCurrentBook; init, registerBook and unregisterBook change it.
     */
    private static OpeningBook currentBook;
    /**
     * Cached book list; null means getBooks must rebuild it from the definitions file.
     * saveBookDefinitions clears it, and the callers that save then put their own list back.
     */
    private static List<OpeningBook> books;
    /**
     * Called in registration order by dispatchEventWithArgs; addListener keeps out duplicates by
     * equals.
     */
    private static final List<BookListener> listeners = new ArrayList<>();

    /**
     * Registers an event listener
     *
     * @param listener the event listener
     * @return true if listener was successfully added
     */
    public static synchronized boolean addListener(BookListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
            return true;
        }
        return false;
    }

    /**
     * Builds the entry for the built-in book. Its path is the same internal file copyDefaultBook
     * writes, so the path init stores as the selected book matches this entry's file name. It is
     * rebuilt on each load and never saved, since saveBookDefinitions skips BUILT_IN books.
     */
    private static OpeningBook createDefaultBook(Context context) {
        String path = context.getFileStreamPath("hawk_chess_default_book.bin").getPath();
        String name = context.getString(StringIds.default_opening_book_name);
        OpeningBook book = new OpeningBook(BookSource.BUILT_IN, path, name);
        book.setType(BookFormat.POLYGLOT);
        book.setAuthor(context.getString(StringIds.default_opening_book_author));
        return book;
    }

    /**
     * Returns true once delete is called on an existing writable file; a missing or read-only file
     * returns false, and exceptions are reported rather than thrown.
     */
    private static boolean deleteFile(String path) {
        try {
            File file = new File(path);
            if (file.exists()) {
                if (file.canWrite()) {
                    file.delete();
                    return true;
                }
            }
        } catch (Exception e) {
            AnalyticsTracker.reportEvent(logTag, "Unable to delete opening book file: " + path);
        }
        return false;
    }

    /**
     * Reads the entries of the given opening book for the specified board state.
     *
     * @param book  the opening book
     * @param board the board state
     * @return a list of entries with weights, or null if no book is given
     * @throws IOException if a problem occurs
     */
    public static List<BookMove> readEntries(OpeningBook book, Position board) throws IOException {
        // Every format, through the shared default branch, is read as a Polyglot file at the
        // book's path; a null book gives null rather than an empty list.
        if (book != null) {
            PolyglotBook reader;
            switch (book.getType()) {
                case POLYGLOT:
                default:
                    reader = new PolyglotBook(book.getFileName());
                    break;
            }
            return reader.read(board);
        }
        return null;
    }

    /**
     * Copies a book picked as a document into internal storage and returns the path of the copy,
     * which is what a book's file name must be.
     */
    public static String importBook(Context context, Uri uri, String fileName) {
        // Both streams close on exit; MODE_PRIVATE replaces any earlier file with the same name,
        // and any failure is rethrown unchecked with the source URI.
        try (InputStream is = context.getContentResolver().openInputStream(uri);
             FileOutputStream os = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            byte[] buf = new byte[1024];
            int length;
            while ((length = is.read(buf)) != -1) {
                os.write(buf, 0, length);
            }
        } catch (Exception e) {
            throw new RuntimeException("Unable to import opening book: " + uri, e);
        }
        // The returned absolute path is what registerBook, findBook and validateBooks compare
        // against and open.
        return context.getFileStreamPath(fileName).getPath();
    }

    public static OpeningBook getCurrentBook() {
        return currentBook;
    }

    /**
     * Matches the exact file path against the lazily loaded list.
     */
    public static OpeningBook findBook(Context context, String path) {
        return findBookByName(getBooks(context), path);
    }

    public static List<OpeningBook> getBooks(Context context) {
        // Loads on first use or after a save has cleared the cache.
        if (books == null) {
            loadBooks(context);
        }
        return books;
    }

    /**
     * Linear search returning the first book whose file name equals path, or null.
     */
    private static OpeningBook findBookByName(List<OpeningBook> list, String path) {
        for (OpeningBook book : list) {
            if (book.getFileName().equals(path)) {
                return book;
            }
        }
        return null;
    }

    public static synchronized OpeningBook getSelectedBook(Context context) {
        List<OpeningBook> list = getBooks(context);
        String selectedBook =
                Prefs.getString(context, StringIds.selected_opening_book, null);
        // Null when no book was ever selected or the stored path matches no listed book, for
        // example after its file vanished and validateBooks dropped it.
        if (selectedBook != null) {
            return findBookByName(list, selectedBook);
        }
        return null;
    }

    /**
     * Keeps one copy of the raw-resource book in internal storage. A stored copy whose length
     * differs from is.available() is deleted and rewritten; a matching one is kept, so repeated
     * starts skip the copy. Returns the file path, or null when any step throws.
     */
    private static synchronized String copyDefaultBook(Context context, String fileName) {
        File file = context.getFileStreamPath(fileName);
        try {
            try (InputStream is = context.getResources().openRawResource(EndgameType.default_opening_book)) {
                if (file.exists() && file.length() != is.available()) {
                    file.delete();
                }
                if (!file.exists()) {
                    try (FileOutputStream os = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                        byte[] buf = new byte[1024];
                        while (true) {
                            int length = is.read(buf);
                            if (length == -1) {
                                break;
                            } else {
                                os.write(buf, 0, length);
                            }
                        }
                        os.flush();
                    }
                }
            }
            return file.getPath();
        } catch (Exception e) {
            String str = "Unable to copy built-in opening book to internal storage. " +
                    "Filename: " + fileName + " Path: " + file.getPath();

        }

        return null;
    }

    /**
     * Returns an empty list when the definitions file is missing or unreadable, or when the file
     * as a whole fails to read or parse.
     */
    private static List<OpeningBook> loadBookDefinitions(Context context) {
        List<OpeningBook> list = new ArrayList<OpeningBook>();
        try {
            File file = context.getFileStreamPath("opening_book_definitions.json");
            if (file.exists() && file.canRead()) {
                String.format("Path: %s", file.getPath());
                try (BufferedReader reader =
                             new BufferedReader(
                                     new InputStreamReader(
                                             context.openFileInput("opening_book_definitions.json")))) {
                    StringBuilder builder = new StringBuilder();
                    while (true) {
                        String line = reader.readLine();
                        if (line == null) {
                            break;
                        }
                        builder.append(line);
                        builder.append("\n");
                    }
                    // Lines are rejoined with newlines before parsing, so the whole file must be
                    // one JSON array.
                    JSONArray array = new JSONArray(builder.toString());
                    for (int i = 0; i < array.length(); i++) {
                        // Each definition is parsed on its own, so one bad entry is reported and
                        // skipped while the rest load.
                        try {
                            list.add(new OpeningBook(array.getJSONObject(i)));
                        } catch (Exception e) {
                            AnalyticsTracker.reportError(logTag,
                                    "Unable to load opening book definition", e);
                        }
                    }
                    String.format("Loaded %d opening book definitions", list.size());
                }
            }
        } catch (Exception e) {
            AnalyticsTracker.reportError(logTag, "Unable to load opening book definitions", e);
        }
        return list;
    }

    /**
     * Call before other lookups: it puts the built-in book in place, selects it only when no
     * selection is stored, then loads the list.
     */
    public static synchronized void init(Context context) {
        String defaultBookPath = copyDefaultBook(context, "hawk_chess_default_book.bin");
        if (Prefs.getString(context, StringIds.selected_opening_book, null) == null) {
            Prefs.putString(context, StringIds.selected_opening_book,
                    defaultBookPath);
        }

        // Set the current opening book
        List<OpeningBook> list = getBooks(context);
        // On a freshly loaded list index 0 is the default book that validateBooks puts first;
        // false means no listener hears this startup choice.
        if (list != null && list.size() > 0) {
            setCurrentBook(list.get(0), false);
        }
    }

    /**
     * Notifies all registered listeners about the book event.
     *
     * @param code The code for the event
     * @param book The book
     */
    private static synchronized void dispatchEvent(BookEvent code, Object book) {
        dispatchEventWithArgs(code, book, null);
    }

    /**
     * Notifies all registered listeners about the book event.
     *
     * @param code   The code for the event
     * @param book   The book
     * @param params Parameters
     */
    private static synchronized void dispatchEventWithArgs(BookEvent code, Object book,
                                                           Object params) {
        // Listeners run synchronously on the caller's thread, in registration order.
        for (BookListener listener : listeners) {
            listener.onEvent(code, book, params);
        }
    }

    /**
     * A stored book with the same file path is replaced and the new one goes to the end of the
     * list. Listeners then hear BOOK_REGISTERED, followed by CURRENT_BOOK_CHANGED if the book was
     * not already the current object. Always returns true.
     */
    public static synchronized boolean registerBook(Context context, OpeningBook book) {
        List<OpeningBook> list = getBooks(context);
        OpeningBook storedBook = findBookByName(list, book.getFileName());
        if (storedBook != null) {
            list.remove(storedBook);
        }
        list.add(book);
        saveBookDefinitions(context, list);
        // Restores the cache that saveBookDefinitions just cleared, keeping the built-in entry
        // without a reload.
        books = list;
        dispatchEvent(BookEvent.BOOK_REGISTERED, book);
        setCurrentBook(book, true);
        return true;
    }

    private static void loadBooks(Context context) {
        // Validation rewrites the definitions file when it drops books, and the validated list
        // then becomes the cache.
        List<OpeningBook> list = loadBookDefinitions(context);
        books = validateBooks(context, list, true);
    }

    /**
     * Removes the first equal listener; false when none is registered.
     */
    public static synchronized boolean removeListener(BookListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
            return true;
        }
        return false;
    }

    /**
     * Writes every non-built-in book as a JSON array indented by two spaces, replacing the whole
     * file. A write failure throws RuntimeException, so callers do not go on to update the cache
     * or send events.
     */
    private static void saveBookDefinitions(Context context, List<OpeningBook> list) {
        try {
            File file = context.getFileStreamPath("opening_book_definitions.json");
            String.format("Saving %d opening book definitions...", list.size());
            String.format("Path: %s", file.getPath());
            try (BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(
                            context.openFileOutput("opening_book_definitions.json",
                                    Context.MODE_PRIVATE)))) {
                JSONArray array = new JSONArray();
                int index = 0;
                for (OpeningBook book : list) {
                    if (book.getSource() != BookSource.BUILT_IN) {
                        array.put(index++, book.toJson());
                    }
                }
                writer.write(array.toString(2));
            }
            // Forces the next getBooks to reload; callers that already hold the right list assign
            // it back.
            books = null;
        } catch (Exception e) {
            throw new RuntimeException("Unable to save opening book definitions.", e);
        }
    }

    /**
     * Compares references, so a different object equal by file path still counts as a change and
     * fires the event, while passing the current object again does nothing.
     */
    public static void setCurrentBook(OpeningBook book, boolean notifyListeners) {
        if (currentBook != book) {
            currentBook = book;
            if (notifyListeners) {
                dispatchEvent(BookEvent.CURRENT_BOOK_CHANGED, currentBook);
            }
        }
    }

    /**
     * Optionally deletes the book's file first, then removes the book from the list, saves the
     * remaining definitions and sends BOOK_UNREGISTERED before any change of current book.
     */
    public static synchronized boolean unregisterBook(Context context, OpeningBook book,
                                                      boolean deleteBookFile) {
        if (deleteBookFile) {
            deleteFile(book.getFileName());
        }

        // The book list with the built-in default, which saveBookDefinitions leaves out of the file.
        List<OpeningBook> list = getBooks(context);
        OpeningBook foundBook = findBookByName(list, book.getFileName());
        int index = -1;
        if (foundBook != null) {
            index = list.indexOf(foundBook);
            list.remove(foundBook);
        }
        saveBookDefinitions(context, list);
        books = list;
        dispatchEvent(BookEvent.BOOK_UNREGISTERED, book);
        // When the removed book was current, the book that slid into its slot takes over, or null
        // if it was last. Example: removing A from [default, A, B] at index 1 makes B current;
        // removing B at index 2 leaves size 2, so current becomes null.
        if (book.equals(currentBook)) {
            if (index < list.size()) {
                setCurrentBook(list.get(index), true);
            } else {
                setCurrentBook(null, true);
            }
        }
        return true;
    }

    /**
     * Puts a fresh default book first, then keeps each listed book whose file exists and is
     * readable. Example: definitions [A present, B missing] give [default, A]. When something was
     * dropped and notifyListeners is true, the file is rewritten without B; the flag only controls
     * that rewrite, and no event is sent here.
     */
    private static List<OpeningBook> validateBooks(Context context, List<OpeningBook> list,
                                                   boolean notifyListeners) {
        boolean updated = false;
        List<OpeningBook> newList = new ArrayList<>();
        newList.add(createDefaultBook(context));
        for (OpeningBook book : list) {
            try {
                File file = new File(book.getFileName());
                if (file.exists()) {
                    if (file.canRead()) {
                        newList.add(book);
                        continue;
                    }
                }
                // Reached for a missing or unreadable file, marking the list as changed so it can
                // be saved.
                updated = true;
            } catch (Exception e) {
                updated = true;
            }
        }

        if (updated && notifyListeners) {
            saveBookDefinitions(context, newList);
        }

        return newList;
    }

}
