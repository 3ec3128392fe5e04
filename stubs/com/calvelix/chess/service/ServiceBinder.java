package com.calvelix.chess.service;

import android.content.Context;

/**
 * Stand-in for the catalog server client's binding to its service: a screen binds, listens for
 * the attached connection, and unbinds when it closes.
 */
public interface ServiceBinder {
    void bind(Context context);

    void unbind(Context context);

    void addListener(Downloader listener);

    void removeListener(Downloader listener);
}
