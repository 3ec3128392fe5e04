/*
 * Keeps the app-wide static state for PGN game libraries: the registered definitions persisted as
 * a JSON array in a private file, the current library, its parsed game summaries and the current
 * game. Registering or unregistering reloads the file, edits the list, rewrites it and then
 * notifies listeners, and changing the current library clears its summaries so refreshSummaries
 * parses the new file. getLibraries loads lazily and drops entries whose URI can no longer be
 * opened, and saveDefinitions clears the cached list so the next getLibraries reloads it. Single
 * games are read on demand as a byte range taken from a summary.
 */
package app.library;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import app.chess.AnalyticsTracker;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.pgn.GameInfo;
import app.pgn.GameRecord;
import app.pgn.PgnParser;

import org.json.JSONArray;

public class GameLibraryManager {
    /**
     * Only touched inside methods synchronized on the class.
     */
    private static final List<LibraryEventListener> listeners = new ArrayList<>();
    /**
     * Cached result of getLibraries; null means it must be reloaded from the definitions file.
     */
    private static List<GameLibrary> libraries;
    private static GameLibrary currentLibrary;
    private static List<GameInfo> summaries;
    /**
     * True once a load ran for the current library, even if parsing failed and summaries is null.
     */
    private static boolean summariesLoaded;
    private static GameInfo currentGame;
    private static final String TAG = "a";

    /**
     * Returns false and adds nothing when an equal listener is already present, so each listener
     * receives each event once.
     */
    public static synchronized boolean addListener(LibraryEventListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
            return true;
        }

        return false;
    }

    public static boolean isSummariesLoaded() {
        return summariesLoaded;
    }

    public static GameInfo getCurrentGame() {
        return currentGame;
    }

    public static GameLibrary getCurrentLibrary() {
        return currentLibrary;
    }

    public static List<GameInfo> getSummaries() {
        return summaries;
    }

    /**
     * Loads and verifies the definitions on first use or after a save cleared the cache; each such
     * reload opens every library URI again.
     */
    public static List<GameLibrary> getLibraries(Context context) {
        if (libraries == null) {
            loadLibraries(context);
        }

        return libraries;
    }

    /**
     * A missing or unreadable file yields an empty list. A malformed entry is reported and skipped
     * while the others load; a failure reading or parsing the whole file is reported and returns
     * whatever was collected so far.
     */
    private static List<GameLibrary> loadDefinitions(Context context) {
        List<GameLibrary> definitions = new ArrayList<>();

        try {

            File file = context.getFileStreamPath("game_library_definitions.json");

            if (file.exists() && file.canRead()) {
                String.format("Path: %s", file.getPath());

                try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput("game_library_definitions.json")))) {
                    StringBuilder text = new StringBuilder();
                    String line;

                    while ((line = reader.readLine()) != null) {
                        text.append(line).append("\n");
                    }

                    JSONArray libraries = new JSONArray(text.toString());

                    for (int i = 0; i < libraries.length(); ++i) {
                        try {
                            definitions.add(new GameLibrary(libraries.getJSONObject(i)));
                        } catch (Exception e) {
                            AnalyticsTracker.reportError(TAG, "Unable to load game library definition: " + e.getMessage(), e);
                        }
                    }

                    String.format("Loaded %d game library definitions", definitions.size());
                }
            }

        } catch (Exception e) {
            AnalyticsTracker.reportError(TAG, "Unable to load game library definitions", e);
        }

        return definitions;
    }

    /**
     * Uses the summary's getMoveCount value as the start byte offset and its getGameIndex value as
     * the stop offset. Returns null when the stream ends before the start or before the full range
     * is read, when the range is empty or reversed, or when the bytes do not parse to exactly one
     * record; an IOException from opening or reading propagates.
     */
    public static GameRecord readGame(Context context, Uri uri, GameInfo summary) throws IOException {
        int startPosition = summary.getMoveCount();
        int stopPosition  = summary.getGameIndex();

        try (InputStream stream = context.getContentResolver().openInputStream(uri)){

            if (stream == null) {
                throw new IOException("Unable to open PGN file: " + uri.getPath());
            }

            // A short skip is retried until the start position or the end of the stream is reached.
            long position = 0;

            while (position < startPosition) {
                long skipped = stream.skip(startPosition - position);

                // skip may return 0 without being at the end, so one byte is read to tell a stall
                // from end of stream; a byte that is read counts as one position advanced.
                if (skipped <= 0) {
                    if (stream.read() < 0) {
                        break;
                    }

                    skipped = 1;
                }

                position += skipped;
            }

            if (position != startPosition) {
                AnalyticsTracker.reportEvent(TAG, String.format(Locale.getDefault(), "Unable to navigate to start position = %d. Position = %d", startPosition, position));
                return null;
            }

            int length  = stopPosition - startPosition;

            if (length > 0) {
                byte[] games = new byte[length];

                // Reads repeat until the buffer is full. For example, offsets 100 and 350 need
                // exactly 250 bytes, and anything fewer returns null.
                long bytesRead = 0;

                while (bytesRead < length) {
                    int count = stream.read(games, (int) bytesRead, length - (int) bytesRead);

                    if (count < 0) {
                        break;
                    }

                    bytesRead += count;
                }

                if (bytesRead != length) {
                    AnalyticsTracker.reportEvent(TAG, String.format(Locale.getDefault(), "Unable to read %d bytes. Actual = %d", length, bytesRead));
                    return null;
                }

                List<GameRecord> gameRecords = PgnParser.parseGames(new ByteArrayInputStream(games));

                // A range that parses to zero or several games is treated as unreadable.
                return gameRecords != null && gameRecords.size() == 1 ? gameRecords.get(0) : null;
            }

        }

        return null;
    }

    /**
     * Parses summaries for the whole file; any exception is reported and null is returned.
     */
    private static List<GameInfo> loadSummaries(Context context, Uri uri) {
        List<GameInfo> summaries = null;

        try {

            try (InputStream stream = context.getContentResolver().openInputStream(uri)) {
                summaries = PgnParser.parseGameSummaries(stream);
            }

        } catch (Exception e) {
            AnalyticsTracker.reportError(TAG, "Unable to load game library summaries: " + e.getMessage(), e);
        }

        return summaries;
    }

    /**
     * Without forceRefresh, a library whose load already ran, even one that produced null, is not
     * parsed again.
     */
    public static void refreshSummaries(Context context, boolean forceRefresh) {
        if (!summariesLoaded || forceRefresh) {
            loadCurrentSummaries(context);
        }
    }

    private static synchronized void notifyEvent(LibraryEvent event, Object data) {
        notifyListeners(event, data, null);
    }

    private static synchronized void notifyListeners(LibraryEvent event, Object data1, Object data2) {
        for (LibraryEventListener listener : listeners) {
            listener.onLibraryEvent(event, data1, data2);
        }
    }

    /**
     * With no current library, summaries are cleared and marked unloaded so a later refresh tries
     * again.
     */
    private static void loadCurrentSummaries(Context context) {
        if (currentLibrary != null) {
            summaries       = loadSummaries(context, currentLibrary.getUri());
            summariesLoaded = true;
        } else {
            summaries       = null;
            summariesLoaded = false;
        }

    }

    /**
     * Reads definitions from disk rather than the cache, replaces any entry with the same URI so
     * each URI appears once, and appends the new one at the end. The list is assigned to the cache
     * only after saveDefinitions, because saving clears it. Listeners get LIBRARY_REGISTERED
     * first, then CURRENT_LIBRARY_CHANGED if the object differs from the current one; a save
     * failure throws RuntimeException before any event.
     */
    public static synchronized boolean registerLibrary(Context context, GameLibrary library) {
        // Remove an existing definition with the same URI (if any)

        GameLibrary existingLibrary = null;
        List<GameLibrary> definitions = loadDefinitions(context);

        for (GameLibrary definition : definitions) {
            if (definition.getUri().equals(library.getUri())) {
                existingLibrary = definition;
                break;
            }
        }

        if (existingLibrary != null) {
            definitions.remove(existingLibrary);
        }

        // Add the library and resave the definitions file

        definitions.add(library);
        saveDefinitions(context, definitions);
        GameLibraryManager.libraries = definitions;
        notifyEvent(LibraryEvent.LIBRARY_REGISTERED, library);
        setCurrentLibrary(library);

        return true;
    }

    /**
     * Verification may rewrite the file, which clears the cache, so the verified list is assigned
     * afterwards.
     */
    private static void loadLibraries(Context context) {
        List<GameLibrary> originals = loadDefinitions(context);
        List<GameLibrary> verified  = verifyLibraries(context, originals);

        libraries = verified;
    }

    public static synchronized boolean removeListener(LibraryEventListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
            return true;
        }

        return false;
    }

    /**
     * Writes the list as an indented JSON array, replacing the private file. Any failure is
     * rethrown as RuntimeException, so callers stop before updating the cache or notifying
     * listeners.
     */
    private static void saveDefinitions(Context context, List<GameLibrary> libraries) {

        try {

            File file = context.getFileStreamPath("game_library_definitions.json");

            String.format("Saving %d game library definitions...", libraries.size());
            String.format("Path: %s", file.getPath());

            try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(context.openFileOutput("game_library_definitions.json", Context.MODE_PRIVATE)))) {
                JSONArray items = new JSONArray();
                int itemIndex = 0;

                for (GameLibrary library : libraries) {
                    items.put(itemIndex++, library.toJson());
                }

                writer.write(items.toString(2));
            }

            GameLibraryManager.libraries = null; // Force a library refresh

        } catch (Exception e) {
            throw new RuntimeException("Unable to save game library definitions.", e);
        }
    }

    /**
     * Compares by identity, so only a different object fires CURRENT_GAME_CHANGED.
     */
    public static void setCurrentGame(GameInfo game) {
        if (currentGame != game) {
            currentGame = game;
            notifyEvent(LibraryEvent.CURRENT_GAME_CHANGED, currentGame);
        }
    }

    /**
     * Compares by identity, not equals, so an equal but distinct library still clears the
     * summaries and notifies. Summaries are only cleared here; refreshSummaries must run
     * afterwards to parse the new file.
     */
    public static void setCurrentLibrary(GameLibrary library) {
        if (currentLibrary != library) {
            currentLibrary  = library;
            summaries       = null;
            summariesLoaded = false;

            notifyEvent(LibraryEvent.CURRENT_LIBRARY_CHANGED, currentLibrary);
        }
    }

    /**
     * Finds the entry by URI, removes it and saves. When the removed library was current, the
     * library now at its old position takes over, otherwise none: removing B from A, B, C at index
     * 1 makes C current, while removing C at index 2 leaves two entries and sets no current
     * library.
     */
    public static synchronized boolean unregisterLibrary(Context context, GameLibrary library) {
        List<GameLibrary> definitions = loadDefinitions(context);
        GameLibrary defaultLibrary    = null;

        for (GameLibrary definition : definitions) {
            if (definition.getUri().equals(library.getUri())) {
                defaultLibrary = definition;
            }
        }

        // Remove the library and resave the definitions file

        int libraryIndex = -1;

        if (defaultLibrary != null) {
            libraryIndex = definitions.indexOf(defaultLibrary);
            definitions.remove(defaultLibrary);
        }

        saveDefinitions(context, definitions);
        GameLibraryManager.libraries = definitions;
        notifyEvent(LibraryEvent.LIBRARY_UNREGISTERED, library);

        if (currentLibrary != null && currentLibrary.equals(library)) {
            if (libraryIndex < definitions.size()) {
                setCurrentLibrary(definitions.get(libraryIndex));
            } else {
                setCurrentLibrary(null);
            }
        }

        return true;
    }

    /**
     * Keeps a library only when its URI opens for reading and yields a valid descriptor; an
     * exception, a null descriptor or an invalid descriptor drops it. If anything was dropped the
     * file is rewritten with the survivors, so the dropped entries are not checked again.
     */
    private static List<GameLibrary> verifyLibraries(Context context, List<GameLibrary> libraries) {
        List<GameLibrary> validLibraries = new ArrayList<>();
        boolean saveChanges = false;

        for (GameLibrary library : libraries) {

            try (ParcelFileDescriptor descriptor = context.getContentResolver().openFileDescriptor(library.getUri(), "r") ) {

                if (descriptor != null) {

                    if (descriptor.getFileDescriptor().valid()) {
                        // The PGN library is still valid

                        validLibraries.add(library);
                    } else {
                        saveChanges = true;
                    }

                } else {
                    throw new Exception("Unable to open PGN file: " + library.getUri().getPath());
                }

            } catch (Exception e) {
                AnalyticsTracker.reportError(TAG, "Unable to verify game library: " + e.getMessage(), e);
                saveChanges = true;
            }

        }

        if (saveChanges) {
            // Save the definitions if they have changed

            saveDefinitions(context, validLibraries);
        }

        return validLibraries;
    }
}
