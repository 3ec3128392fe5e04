/*
 * When the download ends, onResult describes the saved file as a server-sourced OpeningBook named
 * after the catalog entry and marks it Polyglot. It then copies the author, description and
 * version, registers the book with OpeningBookManager, and posts a short toast with the name and
 * the path. onFailure posts the failure toast with the server's message. The downloaded size is
 * not read.
 */
package com.calvelix.chess.activities;

import android.os.Handler;
import android.widget.Toast;

import com.calvelix.chess.R;
import com.calvelix.chess.catalog.model.OpeningBookEntry;
import com.calvelix.chess.service.ServerCallback;

import app.search.BookSource;
import app.search.OpeningBook;
import app.search.OpeningBookManager;
import chess.BookFormat;

/**
 * Registers a downloaded opening book as one from the server, under the catalog's name and
 * version, and tells the user where it was saved, or why the download failed.
 */
class OpeningBookDownloadCallback extends ServerCallback<Long> {

    private final OpeningBookDownloadActivity activity;
    private final OpeningBookEntry entry;
    private final String fileName;

    OpeningBookDownloadCallback(OpeningBookDownloadActivity activity, Handler handler, long timeoutMillis, OpeningBookEntry entry, String fileName) {
        super(handler, timeoutMillis);
        this.activity = activity;
        this.entry = entry;
        this.fileName = fileName;
    }

    @Override
    protected void onResult(Long size) {
        OpeningBook book = new OpeningBook(BookSource.SERVER, fileName, entry.getName());
        // The format is set here rather than taken from the file, so every book downloaded this
        // way is treated as Polyglot.
        book.setType(BookFormat.POLYGLOT);
        book.setAuthor(entry.getAuthor());
        book.setDescription(entry.getDescription());
        book.setVersion(entry.getVersion());
        OpeningBookManager.registerBook(activity, book);
        activity.postToast(activity.getString(R.string.message_opening_book_download_complete, entry.getName(), fileName), Toast.LENGTH_SHORT);
    }

    @Override
    protected void onFailure(String message) {
        activity.postToast(activity.getString(R.string.message_opening_book_download_failed, entry.getName(), message), Toast.LENGTH_SHORT);
    }
}
