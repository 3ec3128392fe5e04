package com.calvelix.chess.activities;

import android.os.Handler;
import android.widget.Toast;

import com.calvelix.chess.R;
import com.calvelix.chess.remote.model.RemoteEngine;
import com.calvelix.chess.service.ServerCallback;

/**
 * Tells the user where a downloaded engine was saved, or why the download failed.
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
        activity.showToast(activity.getString(R.string.message_engine_download_complete, engine.getName(), fileName), Toast.LENGTH_SHORT);
    }

    @Override
    protected void onFailure(String message) {
        activity.showToast(activity.getString(R.string.message_engine_download_failed, engine.getName(), message), Toast.LENGTH_SHORT);
    }
}
