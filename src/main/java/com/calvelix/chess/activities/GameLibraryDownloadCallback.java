/*
 * When the download ends, onResult wraps the saved file as a server-sourced GameLibrary read
 * through the activity's content resolver. It then copies the name, author, description and
 * version from the catalog entry, registers the library with GameLibraryManager, and posts a short
 * toast with the entry name and the path. onFailure posts the failure toast with the server's
 * message. The downloaded size passed to onResult is not read.
 */
package com.calvelix.chess.activities;

import android.net.Uri;
import android.os.Handler;
import android.widget.Toast;

import com.calvelix.chess.R;
import com.calvelix.chess.catalog.model.GameLibraryEntry;
import com.calvelix.chess.service.ServerCallback;

import app.library.GameLibrary;
import app.library.GameLibraryManager;
import app.library.LibrarySource;

import java.io.File;

/**
 * Registers a downloaded game library as one from the server, under the catalog's name and
 * version, and tells the user where it was saved, or why the download failed.
 */
class GameLibraryDownloadCallback extends ServerCallback<Long> {

    private final GameLibraryDownloadActivity activity;
    private final GameLibraryEntry entry;
    private final String fileName;

    GameLibraryDownloadCallback(GameLibraryDownloadActivity activity, Handler handler, long timeoutMillis, GameLibraryEntry entry, String fileName) {
        super(handler, timeoutMillis);
        this.activity = activity;
        this.entry = entry;
        this.fileName = fileName;
    }

    @Override
    protected void onResult(Long size) {
        // The saved path is turned into a file Uri so the library is read through the content
        // resolver.
        GameLibrary library = new GameLibrary(LibrarySource.SERVER, activity.getContentResolver(), Uri.fromFile(new File(fileName)));
        library.setName(entry.getName());
        library.setAuthor(entry.getAuthor());
        library.setDescription(entry.getDescription());
        library.setVersion(entry.getVersion());
        // All the fields are set first, so the library already carries the catalog's metadata when
        // it is registered.
        GameLibraryManager.registerLibrary(activity, library);
        activity.postToast(activity.getString(R.string.message_game_library_download_complete, entry.getName(), fileName), Toast.LENGTH_SHORT);
    }

    @Override
    protected void onFailure(String message) {
        activity.postToast(activity.getString(R.string.message_game_library_download_failed, entry.getName(), message), Toast.LENGTH_SHORT);
    }
}
