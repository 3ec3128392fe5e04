package com.calvelix.chess.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.calvelix.chess.service.remote.ServerConnection;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the catalog server client's service binding. There is no catalog server here:
 * binding attaches a connection to the local catalog folder (files/catalog of the app, see
 * ServerConnection), and unbinding detaches it.
 */
public class ServiceBinderImpl implements ServiceBinder {
    private final List<Downloader> listeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ServerConnection connection;

    @Override
    public void bind(Context context) {
        connection = new ServerConnection(new File(context.getFilesDir(), "catalog"));
        final ServerConnection attached = connection;
        handler.post(() -> notifyListeners(Downloader.Event.SERVER_ATTACHED, attached));
    }

    @Override
    public void unbind(Context context) {
        if (connection != null) {
            notifyListeners(Downloader.Event.SERVER_DETACHED, connection);
            connection = null;
        }
    }

    @Override
    public void addListener(Downloader listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeListener(Downloader listener) {
        listeners.remove(listener);
    }

    private void notifyListeners(Downloader.Event event, ServerConnection link) {
        for (Downloader listener : new ArrayList<>(listeners)) {
            listener.onEvent(this, event, 0, link);
        }
    }
}
