/*
 * Stores games as JSON in app-private storage: one file per game, named from its id, plus
 * games.json, an array of ids that says which files to load. Saving writes the game file before
 * touching the index, so a failed write leaves the index unchanged. Loading reads the index and
 * rebuilds each file through GameFactory, skipping any that are missing or fail. Index, load and
 * delete errors are reported to AnalyticsTracker and produce empty, null or false results, while a
 * failed game write throws.
 */
package app.chess.game;

import android.content.Context;
import android.os.SystemClock;

import app.chess.AnalyticsTracker;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameStorage {

    private static final String LOG_TAG = "q";

    /**
     * Index file, holding a JSON array of game ids in saved order.
     */
    private static final String GAMES_JSON = "games.json";
    private static final String TAG_SAVING_GAME = "Saving game %d...";
    private static final String TAG_SAVED_GAME = "Saved game %d in %d ms";
    private static final String TAG_SAVED_GAME_LIST = "Saved %d game list entries in %d ms";
    private static final String TAG_DELETING_GAME = "Deleting game %d...";
    private static final String TAG_NO_GAME_FILE = "No file found for game %d.";
    private static final String TAG_LOADING_GAME = "Loading game %d...";
    private static final String TAG_LOADED_GAME = "Loaded game %d in %d ms";
    private static final String TAG_LOADED_GAMES = "Loaded %d games in %d ms";
    private static final String TAG_LOADED_GAME_LIST = "Loaded %d game list entries in %d ms";
    private static final String TAG_DELETED_GAME = "Deleted game %d in %d ms";
    private static final String TAG_GAME_FILE_PATH = "Path: %s";

    /**
     * Saving the same game again rewrites its file but leaves the index alone.
     */
    public static void saveGame(Context context, BaseGame game) {

        writeGameFile(context, game);

        List<Long> gameIds = loadGameIndex(context);

        if (!gameIds.contains(game.getGameId())) {

            gameIds.add(game.getGameId());
            writeGameIndex(context, gameIds);
        }
    }

    /**
     * Games come back in index order; unreadable files and unknown types are dropped, so the
     * result can be shorter than the index.
     */
    public static List<BaseGame> loadGames(Context context, GameFactory gameFactory) {

        long nanoseconds = SystemClock.currentThreadTimeMillis();

        List<BaseGame> games = new ArrayList<>();

        try {

            for (Long gameId : loadGameIndex(context)) {

                BaseGame game = loadGameFile(context, gameFactory, gameId);
                if (game != null) {

                    games.add(game);
                }
            }

        } finally {

            String.format(TAG_LOADED_GAMES, games.size(), SystemClock.currentThreadTimeMillis() - nanoseconds);
        }

        return games;
    }

    /**
     * The id is removed only when it is indexed and its file was actually deleted; otherwise
     * nothing changes and false is returned.
     */
    public static boolean deleteGame(Context context, BaseGame game) {

        List<Long> gameIds = loadGameIndex(context);

        if (gameIds.contains(game.getGameId()) && deleteGameFile(context, game.getGameId())) {

            gameIds.remove(game.getGameId());
            writeGameIndex(context, gameIds);

            return true;

        } else {
            return false;
        }
    }

    /**
     * First deletes the files of indexed games missing from the list. It then rewrites every
     * listed game, including ones not indexed before, and replaces the index with the list's ids
     * in list order.
     */
    public static void replaceGames(Context context, List<BaseGame> games) {

        List<Long> gameIds = loadGameIndex(context);

        for (BaseGame retainedGame : games) {
            gameIds.remove(retainedGame.getGameId());
        }

        // Remove the files of games that are no longer kept
        for (Long gameId : gameIds) {
            deleteGameFile(context, gameId);
        }

        gameIds.clear();

        for (BaseGame game : games) {

            gameIds.add(game.getGameId());
            writeGameFile(context, game);
        }

        writeGameIndex(context, gameIds);
    }

    /**
     * Overwrites the whole index, pretty-printed with an indent of 2; a failure is reported and
     * swallowed, so callers cannot tell that the index was not saved.
     */
    private static void writeGameIndex(Context context, List<Long> gameIds) {

        long nanoseconds = SystemClock.currentThreadTimeMillis();

        try {

            File jsonFile = context.getFileStreamPath(GAMES_JSON);
            String.format(TAG_GAME_FILE_PATH, jsonFile.getPath());

            try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(context.openFileOutput(GAMES_JSON, Context.MODE_PRIVATE)))) {

                JSONArray array = new JSONArray();

                for (Long id : gameIds) {

                    array.put(id);
                }

                writer.write(array.toString(2));
            }
        } catch (Exception exception) {

            AnalyticsTracker.reportError(LOG_TAG, "Unable to save game list", exception);

        } finally {

            String.format(TAG_SAVED_GAME_LIST, gameIds.size(), SystemClock.currentThreadTimeMillis() - nanoseconds);
        }
    }

    /**
     * A missing or unreadable file gives an empty list; a parse error is reported rather than
     * thrown, and the ids added before it are returned.
     */
    private static List<Long> loadGameIndex(Context context) {

        long nanoseconds = SystemClock.currentThreadTimeMillis();

        List<Long> results = new ArrayList<>();

        try {

            File jsonFile = context.getFileStreamPath(GAMES_JSON);
            if (jsonFile.exists() && jsonFile.canRead()) {

                String.format(TAG_GAME_FILE_PATH, jsonFile.getPath());

                try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(GAMES_JSON)))) {

                    StringBuilder json = new StringBuilder();
                    String tempLine;

                    while ((tempLine = reader.readLine()) != null) {

                        json.append(tempLine);
                        json.append("\n");
                    }

                    JSONArray array = new JSONArray(json.toString());
                    for (int i = 0; i < array.length(); i++) {

                        results.add(array.getLong(i));
                    }
                }
            }
        } catch (Exception exception) {

            AnalyticsTracker.reportError(LOG_TAG, "Unable to load games", exception);

        } finally {

            String.format(TAG_LOADED_GAME_LIST, results.size(), SystemClock.currentThreadTimeMillis() - nanoseconds);
        }

        return results;
    }

    /**
     * Unlike the index and load paths, a failure here is rethrown as a RuntimeException that names
     * the game id.
     */
    private static void writeGameFile(Context context, BaseGame game) {

        long nanoseconds = SystemClock.currentThreadTimeMillis();

        final long gameId = game.getGameId();

        try {

            String fileName = String.format(Locale.getDefault(), "game_%d.json", gameId);

            File jsonFile = context.getFileStreamPath(fileName);

            String.format(TAG_SAVING_GAME, game.getGameId());
            String.format(TAG_GAME_FILE_PATH, jsonFile.getPath());

            try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {

                writer.write(game.toJson().toString(2));
            }
        } catch (Exception exception) {

            throw new RuntimeException(String.format("Unable to save game %d.", gameId), exception);

        } finally {

            String.format(TAG_SAVED_GAME, gameId, SystemClock.currentThreadTimeMillis() - nanoseconds);
        }
    }

    /**
     * Returns null when the file is missing or unreadable or fails to parse or construct;
     * createGameFromJson errors, including unsupported classes, are reported here.
     */
    private static BaseGame loadGameFile(Context context, GameFactory gameFactory, long gameId) {

        long nanoseconds = SystemClock.currentThreadTimeMillis();

        try {

            String fileName = String.format(Locale.getDefault(), "game_%d.json", gameId);

            File jsonFile = context.getFileStreamPath(fileName);
            if (jsonFile.exists() && jsonFile.canRead()) {

                String.format(TAG_LOADING_GAME, gameId);
                String.format(TAG_GAME_FILE_PATH, jsonFile.getPath());

                try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName)))) {

                    StringBuilder json = new StringBuilder();
                    String tempLine;

                    while ((tempLine = reader.readLine()) != null) {

                        json.append(tempLine);
                        json.append("\n");
                    }

                    return gameFactory.createGameFromJson(context, new JSONObject(json.toString()));
                }
            } else {
                String.format(TAG_NO_GAME_FILE, gameId);
            }
        } catch (Exception exception) {

            AnalyticsTracker.reportError(LOG_TAG, "Unable to load game " + gameId, exception);

        } finally {

            String.format(TAG_LOADED_GAME, gameId, SystemClock.currentThreadTimeMillis() - nanoseconds);
        }

        return null;
    }

    /**
     * Returns true only when the file existed, was writable and Context.deleteFile succeeded.
     */
    private static boolean deleteGameFile(Context context, long gameId) {

        long nanoseconds = SystemClock.currentThreadTimeMillis();

        try {

            String fileName = String.format(Locale.getDefault(), "game_%d.json", gameId);

            File jsonFile = context.getFileStreamPath(fileName);

            if (jsonFile.exists() && jsonFile.canWrite()) {

                String.format(TAG_DELETING_GAME, gameId);
                String.format(TAG_GAME_FILE_PATH, jsonFile.getPath());

                return context.deleteFile(fileName);

            } else {
                String.format(TAG_NO_GAME_FILE, gameId);
            }
        } catch (Exception exception) {

            AnalyticsTracker.reportError(LOG_TAG, "Unable to delete game " + gameId, exception);

        } finally {

            String.format(TAG_DELETED_GAME, gameId, SystemClock.currentThreadTimeMillis() - nanoseconds);
        }

        return false;
    }
}
