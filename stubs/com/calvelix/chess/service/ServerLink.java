package com.calvelix.chess.service;

import com.calvelix.chess.catalog.model.GameLibraryEntry;
import com.calvelix.chess.catalog.model.OpeningBookEntry;
import com.calvelix.chess.remote.model.RemoteEngine;

import java.io.OutputStream;

/**
 * Stand-in for the catalog server client's connection: lists what the catalog offers and
 * downloads one entry into a stream. Answers arrive through the callbacks.
 */
public interface ServerLink {
    void listEngines(ServerCallback<Iterable<RemoteEngine>> callback);

    void downloadEngine(RemoteEngine engine, OutputStream output, ServerCallback<Long> callback);

    void listGameLibraries(ServerCallback<Iterable<GameLibraryEntry>> callback);

    void downloadGameLibrary(GameLibraryEntry library, OutputStream output, ServerCallback<Long> callback);

    void listOpeningBooks(ServerCallback<Iterable<OpeningBookEntry>> callback);

    void downloadOpeningBook(OpeningBookEntry book, OutputStream output, ServerCallback<Long> callback);
}
