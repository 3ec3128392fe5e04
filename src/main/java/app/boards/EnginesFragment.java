/*
 * Lists the engines known to EngineRegistry and leads to the engine screens. onCreateView builds
 * the list and, when the layout has a toolbar, puts the menu there; otherwise onCreateOptionsMenu
 * puts it in the host menu. Menu clicks from either place end in onOptionsItemSelected, which
 * opens the register, download or file-chooser screen. The chooser's result comes back through
 * onActivityResult and installs the file, and every return to the screen reloads the list in
 * onResume.
 */
package app.boards;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.calvelix.chess.activities.EngineDownloadActivity;
import com.calvelix.chess.activities.EnginePropertiesActivity;
import com.calvelix.chess.activities.EngineRegisterActivity;
import com.calvelix.chess.activities.FileSelectActivity;

import app.chess.LayoutIds;
import app.chess.MenuIds;
import app.chess.StringIds;
import app.chess.ViewIds;
import app.chess.main.BaseChessActivity;
import app.engine.EngineRegistry;
import app.engine.options.EngineConfig;
import app.engine.options.OptionSource;
import app.ui.adapters.SimpleTextAdapter;

import java.io.File;

/**
 * The Engines section: the registered engines; a tap opens the engine's options. The menu
 * registers engines of other apps, downloads engines, or installs an engine file.
 */
public class EnginesFragment extends BaseFragment implements Toolbar.OnMenuItemClickListener {
    private SimpleTextAdapter adapter;
    private TextView emptyView;
    /**
     * Null when the layout has no toolbar; this decides whether the menu lives in the toolbar or
     * in the host's options menu.
     */
    private Toolbar toolbar;

    /**
     * Reloads the full engine list from the registry each time; the empty view shows only when the
     * adapter ends with zero rows.
     */
    private void refreshEngines() {
        adapter.setItems(EngineRegistry.getEngines(getActivity()));
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    private void onEngineClick(AdapterView<?> parent, View view, int position, long id) {
        EngineConfig engine = adapter.getItem(position);
        Intent intent = new Intent(getActivity(), EnginePropertiesActivity.class);
        // The properties screen is told which engine to show only by its executable path, passed
        // under this extra key.
        intent.putExtra("com.calvelix.chess.activities.EnginePropertiesActivity.EXECUTABLE_FILE_PATH", engine.getExecutablePath());
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Needed so the host calls onCreateOptionsMenu at all; the host menu is filled there only
        // when no toolbar exists.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // With a toolbar its own menu holds the items; the host menu stays empty.
        if (toolbar == null && getActivity() instanceof BaseChessActivity && !((BaseChessActivity) getActivity()).isDrawerOpen()) {
            inflater.inflate(MenuIds.engines_menu, menu);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.fragment_engines, container, false);
        ListView listView = view.findViewById(ViewIds.engine_list);
        emptyView = view.findViewById(ViewIds.engine_empty);
        adapter = new SimpleTextAdapter(getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this::onEngineClick);
        toolbar = view.findViewById(ViewIds.engines_toolbar);
        if (toolbar != null) {
            // Clearing first keeps a second view creation from adding the same items twice.
            toolbar.getMenu().clear();
            toolbar.inflateMenu(MenuIds.engines_menu);
            toolbar.setOnMenuItemClickListener(this);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Engines registered, installed or edited in the other screens show up on return.
        refreshEngines();
    }

    /**
     * Each handled item logs an engine_event before starting its screen; an unknown id returns
     * false so the host can handle it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == ViewIds.menu_register_engine) {
            analytics.trackEvent("engine_event", "register");
            startActivity(new Intent(getActivity(), EngineRegisterActivity.class));
            return true;
        } else if (id == ViewIds.menu_download_engines) {
            analytics.trackEvent("engine_event", "download");
            startActivity(new Intent(getActivity(), EngineDownloadActivity.class));
            return true;
        } else if (id == ViewIds.menu_install_engine) {
            analytics.trackEvent("engine_event", "install_file");
            Intent intent = new Intent("com.calvelix.chess.activities.FileSelectActivity.OPEN_FILE", null, getActivity(), FileSelectActivity.class);
            intent.putExtra("com.calvelix.chess.activities.FileSelectActivity.TITLE", getString(StringIds.engine_install_title));
            // The chosen file comes back in onActivityResult under this request code.
            startActivityForResult(intent, 1);
            return true;
        }
        return false;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Toolbar clicks reuse the options-menu handling, so both routes behave the same.
        return onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the file chooser of the install item.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null) {
            String path = data.getStringExtra("com.calvelix.chess.activities.FileSelectActivity.RETURN_FILE");
            if (path != null) {
                try {
                    // The returned path is turned into a file uri before it is handed to the
                    // registry.
                    EngineRegistry.installFromUri(getActivity(), Uri.fromFile(new File(path)), OptionSource.SD_CARD, 1, false);
                } catch (RuntimeException e) {
                    // A file that does not run as an engine is refused and removed again.
                    showMessageRes(StringIds.engine_install_failed);
                }
                // Runs after success and after failure, so the list always matches what the
                // registry now holds.
                refreshEngines();
            }
        }
    }

    @Override
    protected String getScreenName() {
        return "ENGINES";
    }
}
