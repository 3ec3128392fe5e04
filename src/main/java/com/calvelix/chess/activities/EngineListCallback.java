package com.calvelix.chess.activities;

import android.os.Handler;
import android.widget.Toast;

import com.calvelix.chess.remote.model.RemoteEngine;
import com.calvelix.chess.service.ServerCallback;

/**
 * Hands the engines the catalog server lists to the download screen, or shows why it could not.
 */
class EngineListCallback extends ServerCallback<Iterable<RemoteEngine>> {

    private final EngineDownloadActivity activity;

    EngineListCallback(EngineDownloadActivity activity, Handler handler, long timeoutMillis) {
        super(handler, timeoutMillis);
        this.activity = activity;
    }

    @Override
    protected void onResult(Iterable<RemoteEngine> engines) {
        activity.setEngines(engines);
    }

    @Override
    protected void onFailure(String message) {
        activity.showToast(message, Toast.LENGTH_SHORT);
    }
}
