/*
 * Lists the game libraries a connected server offers and downloads the tapped one into a fixed
 * folder on external storage. When the activity is created it binds to the service, and the
 * server-attached event stores the link and starts the list request. Whatever the list callback
 * hands back replaces the shared entries list, which is sorted and then redrawn. Each row is
 * marked as not installed, installed, or update available by checking installedByName, which is
 * rebuilt from the installed server-sourced libraries before every list request.
 */
package com.calvelix.chess.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calvelix.chess.R;
import com.calvelix.chess.catalog.model.GameLibraryEntry;
import com.calvelix.chess.service.Downloader;
import com.calvelix.chess.service.ServerLink;
import com.calvelix.chess.service.ServiceBinder;
import com.calvelix.chess.service.ServiceBinderImpl;
import com.calvelix.chess.service.remote.ServerConnection;

import app.library.GameLibrary;
import app.library.GameLibraryManager;
import app.library.LibrarySource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class GameLibraryDownloadActivity extends BaseActivity {
    private ListView listView;
    private GameLibraryAdapter adapter;
    private ServiceBinder binder;
    private ServerLink serverLink;
    private List<GameLibraryEntry> entries = new ArrayList<GameLibraryEntry>();
    /**
     * Only libraries whose source is the server are keyed here, by name; if two share a name, the
     * later one from the manager wins.
     */
    private Map<String, GameLibrary> installedByName = new HashMap<String, GameLibrary>();

    /**
     * Only SERVER_ATTACHED is handled, and its data must be a ServerLink or the cast throws.
     */
    private Downloader serverCallback = (source, type, code, data) -> {
        switch (type) {
            case SERVER_ATTACHED:
                onServerAttached((ServerLink) data);
                break;
            default:
                // ignore other events...
                break;
        }
    };

    // used by the list callback to hand over the libraries received from the server
    static void deliverLibraries(GameLibraryDownloadActivity activity, Iterable iterable) {
        activity.updateList(iterable);
    }

    private void onServerAttached(final ServerLink serverLink) {
        // Only a ServerConnection is kept; any other link type leaves serverLink untouched and
        // starts no refresh.
        if (serverLink instanceof ServerConnection) {
            this.serverLink = serverLink;
            refreshLibraries();
        }
    }

    private void loadInstalledLibraries() {
        installedByName.clear();
        for (GameLibrary installedLibrary : GameLibraryManager.getLibraries(this)) {
            if (installedLibrary.getSource().equals(LibrarySource.SERVER)) {
                installedByName.put(installedLibrary.getName(), installedLibrary);
            }
        }
    }

    private void refreshLibraries() {
        // The installed map is rebuilt before the request goes out, so the rows drawn for the
        // reply compare against current installs.
        loadInstalledLibraries();
        serverLink.listGameLibraries(new GameLibraryListCallback(this, getHandler(), 30000L));
    }

    private void updateList(final Iterable<GameLibraryEntry> files) {
        // The list passed to the adapter is cleared and refilled rather than replaced, so the
        // adapter keeps drawing the same list object; a null result leaves the list empty.
        entries.clear();
        if (files != null) {
            for (GameLibraryEntry entry : files) {
                entries.add(entry);
            }
        }

        // Null entries sort first, and names compare in lower case, so "alekhine" comes before
        // "Zurich" even though a plain compareTo would put the capital Z first.
        Collections.sort(this.entries, (lhs, rhs) -> {
            if ((lhs == null) && (rhs == null)) {
                return 0;
            }

            if (lhs == null) {
                return -1;
            }

            if (rhs == null) {
                return 1;
            }

            return lhs.getName().toLowerCase(Locale.getDefault()).compareTo(rhs.getName().toLowerCase(Locale.getDefault()));
        });

        adapter.notifyDataSetChanged();
    }

    private void downloadLibrary(final GameLibraryEntry entry) {
        // If mkdirs fails, opening the stream below throws FileNotFoundException, and that failure
        // reaches the user as the same toast.
        final File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/Download/hawk-chess/pgn-game-libraries");
        if (!file.exists()) {
            file.mkdirs();
        }

        final String outputFileName = file.getAbsolutePath() + "/" + entry.getFileName();
        try {
            // This must run before the stream is opened, so that a rejected name never creates a
            // file.
            requireInsideFolder(file, outputFileName);
            final FileOutputStream output = new FileOutputStream(outputFileName);

            // downloads get a longer timeout than the list request
            serverLink.downloadGameLibrary(entry, output, new GameLibraryDownloadCallback(this, getHandler(), 300000L, entry, outputFileName));
        }
        catch (FileNotFoundException exp) {
            // report that the output file could not be opened...
            postToast(String.format(getString(R.string.message_game_library_download_output_unable_to_open), outputFileName),
              0);
        }
    }

    /**
     * Rejects a file name whose canonical path falls outside the folder, so a name such as
     * "../x.pgn" leaves nothing written. The separator is appended to the base so that a sibling
     * such as "pgn-game-libraries-old/x" does not pass the prefix check.
     */
    private static void requireInsideFolder(final File folder, final String fileName) throws FileNotFoundException {
        try {
            final String base = folder.getCanonicalPath() + File.separator;
            final String target = new File(fileName).getCanonicalPath();
            if (!target.startsWith(base)) {
                throw new FileNotFoundException(fileName);
            }
        }
        catch (FileNotFoundException exp) {
            // FileNotFoundException is itself an IOException, so it is rethrown here unchanged
            // before the broader handler can wrap it.
            throw exp;
        }
        catch (IOException exp) {
            // Canonicalization errors become FileNotFoundException, so the caller has one catch
            // branch that shows the toast.
            throw new FileNotFoundException(fileName);
        }
    }

    private void initViews() {
        setContentView(R.layout.game_library_download_list);

        this.listView = findViewById(R.id.game_library_download_list_view);

        adapter = new GameLibraryAdapter(this, this.entries);
        this.listView.setAdapter(adapter);
        this.listView.setOnItemClickListener((adapterView, view, i, l) -> {
            // The position is checked against the list's count before the item is fetched; a null
            // item starts no download.
            if ((i >= 0) && (i < GameLibraryDownloadActivity.this.listView.getCount())) {
                // On which item was tapped...
                final Object localObject = GameLibraryDownloadActivity.this.listView.getItemAtPosition(i);
                GameLibraryEntry data = (GameLibraryEntry) localObject;
                if (data != null) {
                    downloadLibrary(data);
                }
            }
        });
    }

    private void initScreen(final Intent intent) {
        // setup the resources for this activity...
        setTitle(getString(R.string.message_game_library_download_title));

        initViews();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initScreen(getIntent());

        // setup communication to the server...
        binder = new ServiceBinderImpl();
        // The listener is added after binding, and onDestroy undoes these steps in reverse order.
        binder.bind(this);
        binder.addListener(serverCallback);
    }

    @Override
    public void onDestroy() {
        binder.removeListener(serverCallback);
        binder.unbind(this);

        super.onDestroy();
    }

    /**
     * The ArrayAdapter is built on the activity's own entries list, so getView can read entries by
     * position and see each refill after notifyDataSetChanged.
     */
    public class GameLibraryAdapter extends ArrayAdapter<GameLibraryEntry> {
        public GameLibraryAdapter(final Context context, final List<GameLibraryEntry> players) {
            super(context, R.layout.game_library_download_row, players);
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            final LayoutInflater inflater = LayoutInflater.from(getContext());
            final GameLibraryEntry installedLibrary = entries.get(position);

            GameLibraryHolder holder = null;
            View row = convertView;
            // A recycled row is reused only if its tag is this holder type; otherwise a fresh row
            // is inflated and tagged.
            if ((row != null) && (row.getTag() != null) && (row.getTag() instanceof GameLibraryHolder)) {
                holder = (GameLibraryHolder) row.getTag();
            }

            if (holder == null) {
                row = inflater.inflate(R.layout.game_library_download_row, parent, false);
                holder = new GameLibraryHolder(row);
                row.setTag(holder);
            }

            holder.nameView.setText(installedLibrary.getName());
            holder.fileView.setText(String.format("(%s)", installedLibrary.getFileName()));

            // Visibility is set on both branches because rows are recycled; a row that last showed
            // an author would otherwise keep it for an entry that has none.
            if ((installedLibrary.getAuthor() != null) && (installedLibrary.getAuthor().length() > 0)) {
                holder.authorView.setText(installedLibrary.getAuthor());
                holder.authorView.setVisibility(View.VISIBLE);
            }
            else {
                holder.authorView.setVisibility(View.GONE);
            }

            if ((installedLibrary.getDescription() != null) && (installedLibrary.getDescription().length() > 0)) {
                holder.descriptionView.setText(installedLibrary.getDescription());
                holder.descriptionView.setVisibility(View.VISIBLE);
            }
            else {
                holder.descriptionView.setVisibility(View.GONE);
            }

            if (installedByName.containsKey(installedLibrary.getName())) {
                final GameLibrary installed = installedByName.get(installedLibrary.getName());
                // A higher server version than the installed one, such as 3 against 2, shows
                // "update available"; an equal or lower version shows installed.
                if (installedLibrary.getVersion() > installed.getVersion()) {
                    holder.statusView.setText(String.format("(%s)", getString(R.string.message_game_library_download_installed_update_available)));
                } else {
                    holder.statusView.setText(String.format("(%s)", getString(R.string.message_game_library_download_installed)));
                }
            }
            else {
                holder.statusView.setText(String.format("(%s)", getString(R.string.message_game_library_download_not_installed)));
            }

            return row;
        }

        /**
         * Caches the five text views of one row so each redraw avoids repeated findViewById
         * lookups.
         */
        public class GameLibraryHolder {
            public TextView nameView;
            public TextView fileView;
            public TextView authorView;
            public TextView descriptionView;
            public TextView statusView;

            public GameLibraryHolder(final View view) {
                nameView = view.findViewById(R.id.game_library_download_name);
                fileView = view.findViewById(R.id.game_library_download_file);
                authorView = view.findViewById(R.id.game_library_download_author);
                descriptionView = view.findViewById(R.id.game_library_download_description);
                statusView = view.findViewById(R.id.game_library_download_status);
            }
        }
    }
}
