package com.calvelix.chess.service.remote;

import com.calvelix.chess.catalog.model.GameLibraryEntry;
import com.calvelix.chess.catalog.model.OpeningBookEntry;
import com.calvelix.chess.remote.model.RemoteEngine;
import com.calvelix.chess.service.ServerCallback;
import com.calvelix.chess.service.ServerLink;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the catalog server connection. The catalog is a local folder with the
 * sub-folders engines/, libraries/ and books/: each file there is one entry (named after the file
 * without its extension, version 1), and a download copies the file into the given stream, which
 * is closed afterwards. Work runs on a background thread; answers go through the callbacks.
 */
public class ServerConnection implements ServerLink {
    private final File catalog;

    public ServerConnection(File catalog) {
        this.catalog = catalog;
    }

    private File[] list(String folder) {
        File[] files = new File(catalog, folder).listFiles(File::isFile);
        return (files != null) ? files : new File[0];
    }

    private static String nameOf(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return (dot > 0) ? name.substring(0, dot) : name;
    }

    private void copy(String folder, String fileName, OutputStream output, ServerCallback<Long> callback) {
        new Thread(() -> {
            File source = new File(new File(catalog, folder), fileName);
            long total = 0;
            try (InputStream input = new FileInputStream(source); OutputStream out = output) {
                byte[] buffer = new byte[8192];
                for (int n; (n = input.read(buffer)) > 0; total += n) {
                    out.write(buffer, 0, n);
                }
            } catch (IOException e) {
                callback.fail(e.getMessage());
                return;
            }
            callback.deliver(total);
        }).start();
    }

    @Override
    public void listEngines(ServerCallback<Iterable<RemoteEngine>> callback) {
        List<RemoteEngine> entries = new ArrayList<>();
        for (File file : list("engines")) {
            entries.add(new RemoteEngine(nameOf(file), file.getName(), "", "", 1));
        }
        callback.deliver(entries);
    }

    @Override
    public void downloadEngine(RemoteEngine engine, OutputStream output, ServerCallback<Long> callback) {
        copy("engines", engine.getFileName(), output, callback);
    }

    @Override
    public void listGameLibraries(ServerCallback<Iterable<GameLibraryEntry>> callback) {
        List<GameLibraryEntry> entries = new ArrayList<>();
        for (File file : list("libraries")) {
            entries.add(new GameLibraryEntry(nameOf(file), file.getName(), "", "", 1));
        }
        callback.deliver(entries);
    }

    @Override
    public void downloadGameLibrary(GameLibraryEntry library, OutputStream output, ServerCallback<Long> callback) {
        copy("libraries", library.getFileName(), output, callback);
    }

    @Override
    public void listOpeningBooks(ServerCallback<Iterable<OpeningBookEntry>> callback) {
        List<OpeningBookEntry> entries = new ArrayList<>();
        for (File file : list("books")) {
            entries.add(new OpeningBookEntry(nameOf(file), file.getName(), "", "", 1));
        }
        callback.deliver(entries);
    }

    @Override
    public void downloadOpeningBook(OpeningBookEntry book, OutputStream output, ServerCallback<Long> callback) {
        copy("books", book.getFileName(), output, callback);
    }
}
