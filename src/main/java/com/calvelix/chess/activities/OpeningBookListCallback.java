/*
 * On success, passes the catalog's opening book entries and this activity to the activity's static
 * deliverBooks. On failure, it posts the server's message as a short toast with no added wording,
 * so the user sees that text alone.
 */
package com.calvelix.chess.activities;

import android.os.Handler;
import android.widget.Toast;

import com.calvelix.chess.catalog.model.OpeningBookEntry;
import com.calvelix.chess.service.ServerCallback;

/**
 * Hands the opening books the catalog server lists to the download screen, or shows why it could
 * not.
 */
class OpeningBookListCallback extends ServerCallback<Iterable<OpeningBookEntry>> {

    private final OpeningBookDownloadActivity activity;

    OpeningBookListCallback(OpeningBookDownloadActivity activity, Handler handler, long timeoutMillis) {
        super(handler, timeoutMillis);
        this.activity = activity;
    }

    @Override
    protected void onResult(Iterable<OpeningBookEntry> books) {
        OpeningBookDownloadActivity.deliverBooks(activity, books);
    }

    @Override
    protected void onFailure(String message) {
        activity.postToast(message, Toast.LENGTH_SHORT);
    }
}
