/*
 * Edits the Syzygy tablebase settings held by TablebaseManager: the folder list, the active flag
 * and a read-only piece count. loadSettings copies the manager's config into tableUris and the
 * checkbox and clears dirty; the user's edits (checkbox, add, remove) change only that local state
 * and set dirty, and saveSettings writes a new config and then reloads. Each change calls
 * invalidateOptionsMenu, so onCreateOptionsMenu and updateMenu recompute which items show from
 * dirty and the list selection. Folder picks and downloads return through onActivityResult; a
 * download is saved at once, while a picked folder stays an unsaved edit.
 */
package app.boards;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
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
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.calvelix.chess.activities.EndGameFileDownloadActivity;

import app.chess.LayoutIds;
import app.chess.MenuIds;
import app.chess.StringIds;
import app.chess.ViewIds;

import app.chess.main.BaseChessActivity;

import fenvitra.StoragePaths;

import endgameconfig.SyzygyConfig;

import tablebase.TablebaseConfig;
import tablebase.Tablebase;
import tablebase.TablebaseManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Screen for editing the endgame tablebase folders and the enabled flag. Edits stay in this
 * fragment until saved; dirty marks unsaved changes, and revert and save are shown only while it
 * is set.
 */
public class SyzygyTablesFragment extends BaseFragment implements Toolbar.OnMenuItemClickListener {
    private static final String TAG = SyzygyTablesFragment.class.getSimpleName();

    /**
     * The adapter is built on this same list, so every change here must be followed by
     * notifyDataSetChanged.
     */
    private final List<Uri> tableUris = new ArrayList<>();
    /**
     * Single-choice list; its checked position is what updateMenu and the remove item read.
     */
    private ListView fileList;
    private CheckBox enabledCheckBox;
    private TextView pieceCountText;

    /**
     * Created in onCreateView, so loadSettings and every other method that notifies it must run
     * after the view exists.
     */
    private TableUriAdapter uriAdapter;
    /**
     * True between a local edit and the next loadSettings; it alone drives whether revert and save
     * are shown.
     */
    private boolean dirty;
    private Toolbar toolbar;
    private MenuItem downloadItem;

    @Override
    protected String getScreenName() { return "ENDGAME_TABLES_SYZYGY"; }

    
    /**
     * Row adapter over tableUris; the text of a row depends on its position as well as on its uri.
     */
    public class TableUriAdapter extends ArrayAdapter<Uri> {
        public TableUriAdapter(Context context, List<Uri> objects) {
            super(context, LayoutIds.endgameTableRow, objects);
        }
        
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final LayoutInflater inflater = LayoutInflater.from(getContext());
            ViewHolder holder;
            final Uri uri = getItem(position);

            // Only reuse a row whose tag is a ViewHolder; any other view is inflated anew.
            if (null != convertView && null != convertView.getTag() && convertView.getTag() instanceof ViewHolder) {
                holder = (ViewHolder)convertView.getTag();
            } else {
                convertView = inflater.inflate(LayoutIds.endgameTableRow, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            }

            // The first row always shows a fixed label instead of its uri
            if (position == 0) {
                holder.label.setText(getString(StringIds.endgameDefaultEntry));
            } else {
                if (null != uri) {
                    final String path = StoragePaths.getPathFromUri(getContext(), uri);
                    // Falls back to the encoded uri path when no file path can be resolved for the
                    // uri.
                    holder.label.setText(null == path ? uri.getEncodedPath() : path);
                }
            }
            return convertView;
        }

        /**
         * Holds the label view so a reused row skips findViewById.
         */
        public class ViewHolder {
            public TextView label;

            public ViewHolder(View itemView) {
                label = itemView.findViewById(ViewIds.endgameFileLabel);
            }

        }
    }

    private final View.OnClickListener checkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The checkbox state is part of the saved config, so toggling it counts as an unsaved
            // edit.
            dirty = true;
            Activity act = getActivity();
            if (null != act) {
                act.invalidateOptionsMenu();
            }
        }
    };

    /**
     * The selection decides whether remove is offered, so the menu is rebuilt on every click.
     */
    private void onListItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Activity act = getActivity();
        if (null != act) {
            act.invalidateOptionsMenu();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Needed so the host calls onCreateOptionsMenu; updateMenu runs only from there, so
        // without it even the toolbar items would never be updated.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }
    
    @SuppressLint("SetTextI18n")
    private void loadSettings() {
        // Reads the live config from the manager; the cast requires it to be a SyzygyConfig.
        Tablebase tbmgr = TablebaseManager.getSyzygy();
        TablebaseConfig config = (SyzygyConfig) tbmgr.getConfig();

        // Clearing before adding keeps a reload or revert from duplicating entries, and the same
        // list object stays in place because the adapter holds it.
        tableUris.clear();
        Collections.addAll(tableUris, config.getFolders());
        uriAdapter.notifyDataSetChanged();

        enabledCheckBox.setChecked(config.isActive());

        final int maxPieces = tbmgr.getPieceCount();
        // For example, a max of 5 shows "5 piece".
        pieceCountText.setText(Integer.valueOf(maxPieces).toString() + " piece");

        // Cleared only after the screen matches the config, so the menu rebuilt below hides revert
        // and save.
        dirty = false;
        Activity act = getActivity();
        if (null != act) {
            act.invalidateOptionsMenu();
        }
    }

    private void saveSettings() {
        Tablebase tbmgr = TablebaseManager.getSyzygy();
        SyzygyConfig currentConfig = (SyzygyConfig) tbmgr.getConfig();
        // A fresh config is built from the screen state, then reloaded so the screen shows what
        // the manager now holds and dirty is cleared.
        TablebaseConfig config = new SyzygyConfig();

        config.setActive(enabledCheckBox.isChecked());
        config.setFolders(tableUris.toArray(new Uri[0]));
        // Always true; the screen offers no control for this setting.
        config.setGuiMakeMove(true);
        tbmgr.setConfig(getActivity(), config);
        loadSettings();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        final Activity w = getActivity();

        // Only update the menu while the drawer is closed
        if (w instanceof BaseChessActivity && !((BaseChessActivity) w).isDrawerOpen()) {
            if (null != toolbar) {
                // The toolbar menu was already inflated in onCreateView, so only item visibility
                // changes here.
                updateMenu(toolbar.getMenu());
            } else {
                // Without a toolbar the menu is inflated into the options menu instead.
                inflater.inflate(MenuIds.endgameTables, menu);
                updateMenu(menu);
            }
        }


    }

    // Toolbar menu clicks are handled like options menu selections
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return onOptionsItemSelected(item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        final Activity act = getActivity();

        if (id == ViewIds.menuAddFolder) {
            final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            // Request code 1 is handled in w0. The persistable grant lets addTableUri keep read
            // access to the folder.
            startActivityForResult(intent, 1);
        } else if (id == ViewIds.menuRemove) {
            // Gives -1 when there is no list; the bounds check below then fails before fileList is
            // used.
            int pos = null != fileList ? fileList.getCheckedItemPosition() : -1;
            // Same rule as updateMenu: index 0 is never removed.
            if (pos >= 1 && pos < fileList.getCount()) {
                dirty = true;
                // The checked index is also the tableUris index, because the adapter shows that
                // list in order.
                tableUris.remove(pos);
                uriAdapter.notifyDataSetChanged();
                if (null != act) {
                    act.invalidateOptionsMenu();
                }
                showShortToastRes(StringIds.endgameListChanged);
            }
        } else if (id == ViewIds.menuDownload) {
            final String INTENT_ACTION = "com.calvelix.chess.activities.EndGameFileDownloadActivity.DOWNLOAD_ENDGAME_FILES";
            final Intent intent = new Intent(
                    INTENT_ACTION,
                    null,
                    getActivity(),
                    EndGameFileDownloadActivity.class);
            // Request code 2 is handled in w0.
            startActivityForResult(intent, 2);
        } else if (id == ViewIds.menuRevert) {
           // Reverting only reloads from the manager, dropping local edits; nothing is written.
           loadSettings();
           showShortToastRes(StringIds.settingsReverted);
        } else if (id == ViewIds.menuSave) {
            saveSettings();
            showShortToastRes(StringIds.settingsSaved);
        }
        // Always false, including for handled items.
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(LayoutIds.fragmentEndgameTables, container, false);
        pieceCountText = v.findViewById(ViewIds.endgamePieceCount);
        enabledCheckBox = v.findViewById(ViewIds.endgameEnabled);
        // A click listener rather than a change listener, so setChecked in loadSettings does not
        // mark the screen dirty.
        enabledCheckBox.setOnClickListener(checkClickListener);

        uriAdapter = new TableUriAdapter(requireActivity(), tableUris);
        fileList = v.findViewById(ViewIds.endgameFileList);
        fileList.setAdapter(uriAdapter);
        // Single choice is what makes getCheckedItemPosition usable for the remove item.
        fileList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        fileList.setOnItemClickListener(this::onListItemClick);
        toolbar = v.findViewById(ViewIds.toolbar);
        // Clearing first keeps a second view creation from adding the menu items twice.
        if (null != toolbar) {
            toolbar.getMenu().clear();
            toolbar.inflateMenu(MenuIds.endgameTables);
            toolbar.setOnMenuItemClickListener(this);
        }

        // Must come last, after the adapter, checkbox and text view are set up.
        loadSettings();
        return v;
    }

    /**
     * Sets item visibility for whichever menu is in use; it runs from onCreateOptionsMenu after
     * each invalidateOptionsMenu.
     */
    private void updateMenu(final Menu menu) {
        // The menu must contain all of these items; they are used without null checks.
        final MenuItem revertItem = menu.findItem(ViewIds.menuRevert);
        final MenuItem saveItem = menu.findItem(ViewIds.menuSave);
        final MenuItem addItem = menu.findItem(ViewIds.menuAddFolder);
        final MenuItem removeItem = menu.findItem(ViewIds.menuRemove);
        downloadItem = menu.findItem(ViewIds.menuDownload);

        BaseChessActivity act = getChessActivity();
        // While the drawer is open, the remove item keeps whatever visibility it had before.
        if (null != act && !act.isDrawerOpen()) {
            // The first entry can not be removed
            int pos = null != fileList ? fileList.getCheckedItemPosition() : -1;
            // For example, with three rows a checked position of 1 or 2 shows remove, while 0 or
            // -1 (nothing checked) hides it.
            removeItem.setVisible(pos >= 1 && pos < fileList.getCount());
        }

        addItem.setVisible(true);
        // The download item is always hidden here.
        downloadItem.setVisible(false);
        revertItem.setVisible(dirty);
        saveItem.setVisible(dirty);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // 1: a folder was picked, 2: a file was downloaded
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            final Uri extraUri = data.getData();
            if (null == extraUri) {
                return;
            }
            addTableUri(extraUri);
        } else if (requestCode == 2 &&
                resultCode == Activity.RESULT_OK) {
            if (null != data &&
                data.hasExtra("com.calvelix.chess.activities.EndGameFileDownloadActivity.DOWNLOAD_URL_PARAMETER")) {
                // The extra holds the downloaded location as a string, parsed here into a uri so
                // it can be compared with the saved folders.
                final Uri newUri = Uri.parse(
                        data.getStringExtra("com.calvelix.chess.activities.EndGameFileDownloadActivity.DOWNLOAD_URL_PARAMETER"));
                boolean isDup = false;
                // Duplicates are checked against the saved config, not against unsaved entries in
                // tableUris.
                for (Uri uri : TablebaseManager.getSyzygy().getConfig().getFolders()) {
                    if (uri.equals(newUri)) {
                        isDup = true;
                        break;
                    }
                }
                if (!isDup) {
                    addTableUri(newUri);
                    // Saving writes the whole list and the checkbox, so any other pending edits
                    // are saved too.
                    saveSettings();
                }

            }

        }
    }

    /**
     * Adds a folder as an unsaved edit: marks dirty, refreshes the list and the menu, and shows a
     * toast.
     */
    private void addTableUri(final Uri uri) {
        dirty = true;
        // A failed permission grant is only logged; the uri is still added.
        try {
            final Context d = getContext();
            if (null != d) {
                // Asks the resolver to keep read access to the uri beyond this session; this
                // throws for a uri that was not granted as persistable, which the catch below
                // absorbs.
                d.getContentResolver().takePersistableUriPermission(
                        uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Appends without a duplicate check; only the download path checks before it calls this.
        tableUris.add(uri);
        uriAdapter.notifyDataSetChanged();
        final Activity act = getActivity();
        if (null != act) {
            act.invalidateOptionsMenu();
        }
        showShortToastRes(StringIds.endgameListChanged);
    }
}
