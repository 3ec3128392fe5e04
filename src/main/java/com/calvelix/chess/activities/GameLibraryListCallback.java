/*
 * On success, passes the catalog's game library entries and this activity to the activity's static
 * deliverLibraries. On failure, it posts the server's message as a short toast with no added
 * wording, so the user sees that text alone.
 */
package com.calvelix.chess.activities;

import android.os.Handler;
import android.widget.Toast;

import com.calvelix.chess.catalog.model.GameLibraryEntry;
import com.calvelix.chess.service.ServerCallback;

/**
 * Hands the game libraries the catalog server lists to the download screen, or shows why it could
 * not.
 */
class GameLibraryListCallback extends ServerCallback<Iterable<GameLibraryEntry>> {

    private final GameLibraryDownloadActivity activity;

    GameLibraryListCallback(GameLibraryDownloadActivity activity, Handler handler, long timeoutMillis) {
        super(handler, timeoutMillis);
        this.activity = activity;
    }

    @Override
    protected void onResult(Iterable<GameLibraryEntry> libraries) {
        GameLibraryDownloadActivity.deliverLibraries(activity, libraries);
    }

    @Override
    protected void onFailure(String message) {
        activity.postToast(message, Toast.LENGTH_SHORT);
    }
}
