/*
 * Lists the engines an EngineFinder discovers, sorted by name, and marks each row as not
 * installed, installed or having an update by comparing against the engines already in
 * EngineRegistry. onCreate sets the title and builds the list. loadEngines fills installedEngines
 * first so rows can be labeled, then replaces the shared engines list and notifies the adapter.
 * Tapping a row installs that engine through EngineRegistry; on success the screen returns
 * RESULT_OK and closes, and on failure a toast shows the exception message.
 */
package com.calvelix.chess.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.chess.LayoutIds;
import app.chess.StringIds;
import app.chess.ViewIds;

import app.engine.EngineRegistry;

import app.engine.options.EngineConfig;

import engine.EngineFinder;
import engine.EngineInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class EngineRegisterActivity extends BaseActivity {

    /**
     * Backing list for adapter, filled in place by showEngines.
     */
    private final List<EngineInfo> engines = new ArrayList<>();
    /**
     * Installed configurations keyed by executable file name; when two configs share a file name,
     * only the later one is kept.
     */
    private final Map<String, EngineConfig> installedEngines = new HashMap<>();
    private EngineAdapter adapter;
    private ListView listView;

    /**
     * Set the title and build the engine list.
     */
    private void initFromIntent(Intent intent) {
        setTitle(getString(StringIds.registerEngineTitle));
        setupList();
    }

    /**
     * Set up the views and initialize values.
     */
    private void setupList() {
        setContentView(LayoutIds.engineRegisterActivity);
        listView = findViewById(ViewIds.engineList);
        adapter = new EngineAdapter(this, engines);
        listView.setAdapter(adapter);

        EngineRegisterActivity activity = this;
        listView.setOnItemClickListener(
                (a, v, p, i) -> activity.onEngineClicked(a, v, p, i));

        loadEngines();
    }

    private void onEngineClicked(AdapterView parent, View view, int position,
                                 long id) {
        // Guards against positions outside the list before the item is cast to EngineInfo.
        if ((position >= 0) && (position < listView.getCount())) {
            Object item = listView.getItemAtPosition(position);

            if (item != null) {
                installEngine((EngineInfo) item);
            }
        }
    }

    private static int compareEngines(EngineInfo info1, EngineInfo info2) {
        // Null entries sort first; names are compared after lower-casing in the default locale, so
        // "crafty" sorts before "Komodo" even though a plain comparison would put uppercase "K"
        // first.
        if ((info1 == null) && (info2 == null)) {
            return 0;
        }
        else if (info1 == null) {
            return -1;
        }

        if (info2 == null) {
            return 1;
        }

        return info1.getName().toLowerCase(Locale.getDefault()).compareTo(
                info2.getName().toLowerCase(Locale.getDefault()));
    }

    /**
     * Find the available engines and display them.
     */
    private void loadEngines() {
        // Determine which engines are already installed.
        loadInstalledEngines();
        // Installed engines are loaded before showEngines notifies the adapter, because getView
        // reads installedEngines to label each row's status.
        EngineFinder finder = new EngineFinder(this);
        showEngines(finder.findEngines());
    }

    /**
     * Load all the installed engines.
     */
    private void loadInstalledEngines() {
        installedEngines.clear();

        for (EngineConfig config : EngineRegistry.getEngines(this)) {
            installedEngines.put(config.getExecutableFileName(), config);
        }
    }

    /**
     * Install the selected engine.
     */
    private void installEngine(EngineInfo info) {
        try {
            EngineRegistry.installOpenExchangeEngine(this, info);
            // RESULT_OK tells the caller an engine was installed; any exception instead keeps this
            // screen open and shows a toast.
            setResult(RESULT_OK, new Intent());
            finish();
        }
        catch (Exception ex) {
            postToast(getString(StringIds.installEngineFailed, ex.getMessage()),
                    0);
        }
    }

    /**
     * Display the currently known list of engines.
     */
    private void showEngines(Iterable<EngineInfo> foundEngines) {
        engines.clear();

        if (foundEngines != null) {
            for (EngineInfo info : foundEngines) {
                engines.add(info);
            }
        }

        // Sorting happens after copying, so each refresh presents the engines in name order.
        Collections.sort(engines, EngineRegisterActivity::compareEngines);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        initFromIntent(intent);
    }

    /**
     * Display the engines that can be installed.
     */
    public class EngineAdapter extends ArrayAdapter<EngineInfo> {

        public EngineAdapter(Context context, List<EngineInfo> options) {
            super(context, LayoutIds.engineRow, options);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            EngineInfo engine = engines.get(position);

            EngineRowHolder holder;
            // A recycled row is reused whenever its tag is an EngineRowHolder, since row content
            // is rewritten below for whichever engine is at this position.
            if ((convertView == null) || (convertView.getTag() == null) || !(convertView.getTag() instanceof EngineRowHolder)) {
                convertView = inflater.inflate(LayoutIds.engineRow, viewGroup, false);
                holder = new EngineRowHolder(convertView);
                convertView.setTag(holder);
            }
            else {
                holder = (EngineRowHolder) convertView.getTag();
            }

            if (engine != null) {
                holder.nameView.setText(engine.getName());
                holder.idView.setText(String.format("(%s)", engine.getFileName()));
                holder.descriptionView.setText(engine.getDescription());

                if (installedEngines.containsKey(engine.getFileName())) {
                    EngineConfig version = installedEngines.get(engine.getFileName());

                    if (version != null) {
                        // Only a strictly newer found version reports an update: a found version
                        // of 3 against an installed 2 shows update available, while 2 against 2
                        // shows installed.
                        if (engine.getVersion() > version.getVersion()) {
                            holder.statusView.setText(String.format("(%s)", getString(StringIds.engineUpdateAvailable)));
                        }
                        else {
                            holder.statusView.setText(String.format("(%s)", getString(StringIds.engineInstalled)));
                        }
                    }
                }
                else {
                    holder.statusView.setText(String.format("(%s)", getString(StringIds.engineNotInstalled)));
                }
            }

            return convertView;
        }

        /**
         * Caches one row's four text views so that rebinding a recycled row skips the view
         * lookups.
         */
        public class EngineRowHolder {

            public TextView nameView;
            public TextView idView;
            public TextView descriptionView;
            public TextView statusView;

            public EngineRowHolder(View view) {
                nameView = view.findViewById(ViewIds.engineRowName);
                idView = view.findViewById(ViewIds.engineRowId);
                descriptionView = view.findViewById(ViewIds.engineRowDescription);
                statusView = view.findViewById(ViewIds.engineRowStatus);
            }
        }
    }
}
