/*
 * When the download ends, onResult installs the file at fileName through EngineRegistry as a
 * server engine carrying the remote engine's version, then shows a short toast with the engine
 * name and the path. A RuntimeException from the install goes to onFailure with its message, so a
 * failed install and a failed download produce the same toast. The size passed to onResult is not
 * read.
 */
package com.calvelix.chess.activities;

import android.net.Uri;
import android.os.Handler;
import android.widget.Toast;

import com.calvelix.chess.R;
import com.calvelix.chess.remote.model.RemoteEngine;
import com.calvelix.chess.service.ServerCallback;

import app.engine.EngineRegistry;
import app.engine.options.OptionSource;

import java.io.File;

/**
 * Installs a downloaded engine as one from the server, with the catalog's version, and tells the
 * user where it was saved, or why the download or the install failed.
 */
class EngineDownloadCallback extends ServerCallback<Long> {

    private final EngineDownloadActivity activity;
    private final RemoteEngine engine;
    private final String fileName;

    EngineDownloadCallback(EngineDownloadActivity activity, Handler handler, long timeoutMillis, RemoteEngine engine, String fileName) {
        super(handler, timeoutMillis);
        this.activity = activity;
        this.engine = engine;
        this.fileName = fileName;
    }

    @Override
    protected void onResult(Long size) {
        try {
            // An engine downloaded again replaces the copy installed before.
            EngineRegistry.installFromUri(activity, Uri.fromFile(new File(fileName)), OptionSource.SERVER, engine.getVersion(), true);
        } catch (RuntimeException e) {
            // Returning here stops the success toast from also showing after a failed install.
            onFailure(e.getMessage());
            return;
        }
        activity.showToast(activity.getString(R.string.message_engine_download_complete, engine.getName(), fileName), Toast.LENGTH_SHORT);
    }

    @Override
    protected void onFailure(String message) {
        activity.showToast(activity.getString(R.string.message_engine_download_failed, engine.getName(), message), Toast.LENGTH_SHORT);
    }
}
