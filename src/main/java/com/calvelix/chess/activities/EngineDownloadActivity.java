/*
 * Shows a list of chess engines offered by a remote catalog server and downloads the one the user
 * taps into a folder on external storage. On creation the activity builds its list view, then
 * binds to a service and listens for a server link; when a link of the server-connection kind
 * attaches, it snapshots the locally installed engines and asks the server for its catalog. The
 * list callback fills the shared engines list and refreshes the adapter, which labels each row as
 * not installed, installed, or installed with a newer version available. Tapping a row opens an
 * output file and hands it to the same server link with a download callback.
 */
package com.calvelix.chess.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calvelix.chess.remote.model.RemoteEngine;
import com.calvelix.chess.service.remote.ServerConnection;
import com.calvelix.chess.service.ServerLink;
import com.calvelix.chess.service.ServiceBinder;
import com.calvelix.chess.service.ServiceBinderImpl;
import com.calvelix.chess.service.Downloader;
import com.calvelix.chess.service.ServerCallback;
import com.calvelix.chess.R;

import app.chess.Prefs;
import app.engine.EngineRegistry;
import app.engine.options.EngineConfig;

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

public class EngineDownloadActivity extends BaseActivity {

    /**
     * Only the attach message is handled; it is the trigger that starts the catalog request, so
     * nothing is listed until the service reports a server link.
     */
    private Downloader                      serverListener = (sender, message, intArg, objectArg) -> {
                                                               switch ( message ) {
                                                               case SERVER_ATTACHED:
                                                                                      onEngineAttached((ServerLink) objectArg);
                                                                                      break;
                                                               }
                                                           };

    private ServiceBinder                 serverConnection;
    /**
     * Set only by onEngineAttached, and used by both the list request and the download, so neither
     * can run before a server connection attaches.
     */
    private ServerLink                        engine;

    private ListView                        listView;
    private EngineAdapter                   adapter;
    /**
     * Backing list shared with the adapter: setEngines clears and refills this same instance in
     * place so the adapter sees the change without being rebuilt.
     */
    private List<RemoteEngine>              engines        = new ArrayList<RemoteEngine>();

    // installed engines keyed by their file name
    private Map<String, EngineConfig> installedEngines = new HashMap<String, EngineConfig>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initFromIntent(getIntent());
        if ( Prefs.getBoolean(this, R.string.pref_game_full_screen_mode, false) )
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The listener is added after bind, and onDestroy removes it before unbinding, so attach
        // messages only arrive while this activity holds the binding.
        serverConnection = new ServiceBinderImpl();
        serverConnection.bind(this);
        serverConnection.addListener(serverListener);
    }

    @Override
    public void onDestroy() {
        serverConnection.removeListener(serverListener);
        serverConnection.unbind(this);
        super.onDestroy();
    }

    private void onEngineAttached(ServerLink engine) {
        // Links of other kinds are ignored, leaving the list empty.
        if ( engine instanceof ServerConnection ) {
            this.engine = engine;
            requestEngineList();
        }
    }

    private void loadInstalledEngines() {
        // Cleared first so an engine removed since the last request no longer shows as installed.
        installedEngines.clear();
        for ( EngineConfig engine : EngineRegistry.getEngines(this) )
            installedEngines.put(engine.getExecutableFileName(), engine);
    }

    private void requestEngineList() {
        // The installed map is refreshed before the request so the status labels match the catalog
        // that comes back; the callback gives up after 30000 ms.
        loadInstalledEngines();
        engine.listEngines(new EngineListCallback(this,
                                        getHandler(),
                                        30000L));
    }

    private void setEngines(Iterable<RemoteEngine> engines) {
        this.engines.clear();
        // A null result from the server yields an empty, sorted list rather than an error.
        if ( engines != null )
            for ( RemoteEngine engine : engines )
                this.engines.add(engine);
        // Null entries sort first; the rest are ordered by name ignoring case in the default
        // locale, so "alpha" comes before "Zeta" even though 'Z' precedes 'a' in raw character
        // order.
        Collections.sort(this.engines, (RemoteEngine o1, RemoteEngine o2) -> {
            if ( o1 == null && o2 == null )
                return 0;
            else if ( o1 == null )
                return -1;
            else if ( o2 == null )
                return 1;
            return o1.getName().toLowerCase(Locale.getDefault())
                                                        .compareTo(o2.getName().toLowerCase(Locale.getDefault()));
        });
        adapter.notifyDataSetChanged();
    }

    private void downloadEngine(RemoteEngine engine) {
        // Every download is written under a fixed Download subfolder of external storage, created
        // with its parents on first use.
        File downloadDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                                    + "/Download/hawk-chess/chess-engines");
        if ( !downloadDir.exists() )
            downloadDir.mkdirs();
        final String fileName = downloadDir.getAbsolutePath() + "/" + engine.getFileName();
        try {
            // The server-supplied file name is resolved against the folder, and a name that
            // escapes it, such as one containing "../", is rejected through the same path as a
            // file that cannot be opened, giving one toast for both cases.
            if ( !isInsideFolder(downloadDir, new File(fileName)) )
                throw new FileNotFoundException(fileName);
            FileOutputStream file = new FileOutputStream(fileName);
            // The open stream and the target path go to the server link together with a callback
            // allowed 300000 ms, ten times the list timeout.
            this.engine.downloadEngine(engine,
                                          file,
                                          new EngineDownloadCallback(this,
                                                                     getHandler(),
                                                                     300000L,
                                                                     engine,
                                                                     fileName));
        } catch ( FileNotFoundException fnfex ) {
            showToast(String.format(getString(R.string.message_engine_download_output_unable_to_open),
                                         fileName), Toast.LENGTH_SHORT);
        }
    }

    private static boolean isInsideFolder(File folder, File file) {
        try {
            // The separator is appended so that a sibling folder sharing a prefix does not pass:
            // for a folder "/x/engines", the path "/x/engines2/a" fails because it does not start
            // with "/x/engines/". Canonical paths resolve ".." and links before the comparison.
            String base = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch ( IOException ioex ) {
            // A path that cannot be resolved is treated as outside the folder.
            return false;
        }
    }

    private void initViews() {
        setContentView(R.layout.engine_download_list);
        listView = findViewById(R.id.engine_download_list_view);
        adapter = new EngineAdapter(this, engines);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((AdapterView<?> parent,
                                         View view,
                                         int position,
                                         long id) -> {
                                             // The bounds check guards the cast and lookup; a null
                                             // item is skipped rather than downloaded.
                                             if ( position >= 0 && position < listView.getCount() ) {
                                                 RemoteEngine engine = (RemoteEngine) listView.getItemAtPosition(position);
                                                 if ( engine != null )
                                                     downloadEngine(engine);
                                             }
                                         });
    }

    private void initFromIntent(Intent intent) {
        setTitle(getString(R.string.message_engine_download_title));
        initViews();
    }

    /**
     * Hands the engines the catalog server lists to the download screen, or shows why it could not.
     */
    static class EngineListCallback extends ServerCallback<Iterable<RemoteEngine>> {

        /**
         * Held directly so results can be pushed into the activity's list and toasts.
         */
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
            // Failures, timeouts included if the base callback reports them here, surface only as
            // a short toast and leave the current list as it is.
            activity.postToast(message, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Inner (non-static) class so rows can read the activity's installed-engine map and string
     * resources.
     */
    public class EngineAdapter extends ArrayAdapter<RemoteEngine> {

        public class EngineHolder {

            public TextView nameView;
            public TextView fileView;
            public TextView statusView;
            public TextView authorView;

            public EngineHolder(View view) {
                this.nameView = view.findViewById(R.id.engine_download_name);
                this.fileView = view.findViewById(R.id.engine_download_file);
                this.authorView = view.findViewById(R.id.engine_download_author);
                this.statusView = view.findViewById(R.id.engine_download_status);
            }

        }

        public EngineAdapter(Context context, List<RemoteEngine> engines) {
            super(context, R.layout.engine_download_row, engines);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // Rows are read from the activity's engines list, the same list passed to the
            // superclass, so positions match.
            RemoteEngine engine = engines.get(position);
            EngineHolder holder;
            // A recycled row is reused only when its tag is a holder of this type; otherwise a
            // fresh row is inflated and tagged.
            if ( convertView == null || convertView.getTag() == null || !(convertView.getTag() instanceof EngineHolder) ) {
                convertView = inflater.inflate(R.layout.engine_download_row, parent, false);
                holder = new EngineHolder(convertView);
                convertView.setTag(holder);
            } else
                holder = (EngineHolder) convertView.getTag();
            holder.nameView.setText(engine.getName());
            holder.fileView.setText(String.format("(%s)", engine.getFileName()));
            holder.authorView.setText(engine.getAuthor());
            // Matching is by file name: the catalog file name is looked up against the executable
            // file names collected from the registry.
            if ( installedEngines.containsKey(engine.getFileName()) ) {
                EngineConfig installedEngine = installedEngines.get(engine.getFileName());
                // Only a strictly higher remote version counts as an update: remote 3 against
                // installed 2 shows update available, while 2 against 2, or 1 against 2, shows
                // installed.
                if ( engine.getVersion() > installedEngine.getVersion() )
                    holder.statusView.setText(String.format("(%s)",
                                                            getString(R.string.message_engine_download_installed_update_available)));
                else
                    holder.statusView.setText(String.format("(%s)", getString(R.string.message_engine_download_installed)));
            } else
                holder.statusView.setText(String.format("(%s)",
                                                        getString(R.string.message_engine_download_not_installed)));
            return convertView;
        }

    }

}
