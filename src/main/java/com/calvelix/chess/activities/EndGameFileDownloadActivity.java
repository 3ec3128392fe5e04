/*
 * Lists endgame tablebase files from TablebaseManager, lets the user tick files and choose a
 * writable folder through the system document-tree picker, then starts or cancels downloads
 * through confirmation dialogs. The files list is the one backing store: reloadFiles refills it,
 * DownloadListAdapter draws it, and the row checkboxes and the Select submenu change each file's
 * selected flag. updateSummary then recounts the selected files and their size after each change.
 * Download, Cancel and Refresh from the toolbar or options menu all go through
 * onOptionsItemSelected. A successful download returns the folder URI to the caller and closes the
 * screen.
 */
package com.calvelix.chess.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ActionProvider;
import androidx.core.view.MenuItemCompat;

import app.chess.LayoutIds;
import app.chess.MenuIds;
import app.chess.Prefs;
import app.chess.StringIds;
import app.chess.ViewIds;

import app.dialog.ConfirmDialogs;
import app.dialog.DownloadConfirmDialogs;

import tablebase.DownloadStatus;
import tablebase.TablebaseFile;
import tablebase.TablebaseManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Lets the user select endgame tablebase files and download them into a folder.
 */
public class EndGameFileDownloadActivity extends BaseActivity implements Toolbar.OnMenuItemClickListener {
    /**
     * Used for the first load in onCreate; reloadFiles also redraws the rows and the summary.
     */
    private void refresh() {
        reloadFiles();
    }

    /**
     * Request code 1 must match the check in onActivityResult. The persistable flag is what lets
     * takePersistableUriPermission keep access to the chosen folder afterwards.
     */
    private void pickDownloadFolder(View v) {
        final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        startActivityForResult(intent, 1);
    }

    /**
     * Supplies the Select submenu that setupMenu attaches to the endgame_menu_select item; it has
     * no action view of its own, and onMenuItemClick handles every item it adds.
     */
    public class MenuActionProvider extends ActionProvider implements MenuItem.OnMenuItemClickListener {
        public MenuActionProvider(Context context) {
            super(context);
        }

        @Override
        public void onPrepareSubMenu(SubMenu subMenu) {
            // onPrepareSubMenu can run each time the submenu opens, so the menu is cleared first
            // to keep the seven items from piling up.
            subMenu.clear();
            subMenu.add(Menu.NONE, ViewIds.endgame_select_none, Menu.NONE, StringIds.endgame_select_none).setOnMenuItemClickListener(this);
            subMenu.add(Menu.NONE, ViewIds.endgame_select_missing, Menu.NONE, StringIds.endgame_select_missing).setOnMenuItemClickListener(this);
            subMenu.add(Menu.NONE, ViewIds.endgame_select_started, Menu.NONE, StringIds.endgame_select_started).setOnMenuItemClickListener(this);
            subMenu.add(Menu.NONE, ViewIds.endgame_select_3_pieces, Menu.NONE, StringIds.endgame_select_3_pieces).setOnMenuItemClickListener(this);
            subMenu.add(Menu.NONE, ViewIds.endgame_select_4_pieces, Menu.NONE, StringIds.endgame_select_4_pieces).setOnMenuItemClickListener(this);
            subMenu.add(Menu.NONE, ViewIds.endgame_select_5_pieces, Menu.NONE, StringIds.endgame_select_5_pieces).setOnMenuItemClickListener(this);
            subMenu.add(Menu.NONE, ViewIds.endgame_select_6_pieces, Menu.NONE, StringIds.endgame_select_6_pieces).setOnMenuItemClickListener(this);
        }

        @Override
        public View onCreateActionView() {
            return null;
        }

        @Override
        public boolean hasSubMenu() {
            return true;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            final int id = item.getItemId();
            if (id == ViewIds.endgame_select_none) {
                for (TablebaseFile file : files) {
                    if (file.isSelected()) {
                        file.setSelected(false);
                    }
                }
            } else if (id == ViewIds.endgame_select_missing) {
                // Selects a file only if it was unselected and NOT_AVAILABLE; every other file is
                // cleared, so a file that was already selected ends up unselected.
                for (TablebaseFile file : files) {
                    if (!file.isSelected() && file.getStatus() == DownloadStatus.NOT_AVAILABLE) {
                        file.setSelected(true);
                    } else {
                        file.setSelected(false);
                    }
                }
            } else if (id == ViewIds.endgame_select_started) {
                for (TablebaseFile file : files) {
                    // A nonzero download id counts as started here, and the same unselected-only
                    // rule as the missing case applies.
                    if (!file.isSelected() && file.getDownloadId() != 0) {
                        file.setSelected(true);
                    } else {
                        file.setSelected(false);
                    }
                }
            } else if (id == ViewIds.endgame_select_3_pieces) {
                // The piece-count choices ignore the current selection: NOT_AVAILABLE files with
                // exactly that many pieces become selected and every other file is cleared, so
                // choosing 4 pieces unselects all 3-piece files.
                for (TablebaseFile file : files) {
                    if (file.getStatus() == DownloadStatus.NOT_AVAILABLE && file.getPieces() == 3) {
                        file.setSelected(true);
                    } else {
                        file.setSelected(false);
                    }
                }
            } else if (id == ViewIds.endgame_select_4_pieces) {
                for (TablebaseFile file : files) {
                    if (file.getStatus() == DownloadStatus.NOT_AVAILABLE && file.getPieces() == 4) {
                        file.setSelected(true);
                    } else {
                        file.setSelected(false);
                    }
                }
            } else if (id == ViewIds.endgame_select_5_pieces) {
                for (TablebaseFile file : files) {
                    if (file.getStatus() == DownloadStatus.NOT_AVAILABLE && file.getPieces() == 5) {
                        file.setSelected(true);
                    } else {
                        file.setSelected(false);
                    }
                }
            } else if (id == ViewIds.endgame_select_6_pieces) {
                for (TablebaseFile file : files) {
                    if (file.getStatus() == DownloadStatus.NOT_AVAILABLE && file.getPieces() == 6) {
                        file.setSelected(true);
                    } else {
                        file.setSelected(false);
                    }
                }
            }

            // The flags changed in the backing list without the adapter being told, so the rows
            // must be redrawn and the summary recounted.
            adapter.notifyDataSetChanged();
            updateSummary();
            return true;
        }
    }

    /**
     * Orders files by ascending size; the long difference is cast to int, so the order holds only
     * while two sizes differ by less than 2^31 bytes.
     */
    private static int compareBySize(TablebaseFile p1, TablebaseFile p2) {
        return (int) (p1.getSize() - p2.getSize());
    }

    /**
     * Clears the shared list and refills it from TablebaseManager. NOT_AVAILABLE and
     * DOWNLOAD_FAILED files come back preselected, so the screen opens ready to fetch what is
     * missing. Files with other statuses keep whatever selected flag listFiles gave them.
     */
    private void reloadFiles() {
        files.clear();
        List<TablebaseFile> allTbFiles = TablebaseManager.listFiles(this);
        for (TablebaseFile file : allTbFiles) {
            if ((file.getStatus() == DownloadStatus.NOT_AVAILABLE || file.getStatus() == DownloadStatus.DOWNLOAD_FAILED)) {
                file.setSelected(true);
            }
            files.add(file);
        }
        // Sorted before the adapter is told, so the rows appear smallest file first.
        Collections.sort(files, (p1, p2) -> compareBySize(p1, p2));
        adapter.notifyDataSetChanged();
        updateSummary();
    }

    /**
     * Used by Cancel: only selected files that are paused, pending or running. Failed and
     * unstarted files are left out.
     */
    private List<TablebaseFile> getActiveDownloads() {
        final List<TablebaseFile> activeFiles = new ArrayList<>();
        for (TablebaseFile file : files) {
            if (file.isSelected() && (file.getStatus() == DownloadStatus.DOWNLOAD_PAUSED
                    || file.getStatus() == DownloadStatus.DOWNLOAD_PENDING
                    || file.getStatus() == DownloadStatus.DOWNLOAD_RUNNING)) {
                activeFiles.add(file);
            }
        }
        return activeFiles;
    }

    /**
     * Used by Download: selected files that are NOT_AVAILABLE or DOWNLOAD_FAILED, the same
     * statuses reloadFiles preselects. Ticked files that are running or already available are left
     * out.
     */
    private List<TablebaseFile> getStartableFiles() {
        final List<TablebaseFile> startable = new ArrayList<>();
        for (TablebaseFile file : files) {
            if (file.isSelected() && (file.getStatus() == DownloadStatus.NOT_AVAILABLE || file.getStatus() == DownloadStatus.DOWNLOAD_FAILED)) {
                startable.add(file);
            }
        }
        return startable;
    }

    /**
     * onCreate passes in the files list itself, so changes made to it show up once
     * notifyDataSetChanged is called.
     */
    public class DownloadListAdapter extends ArrayAdapter<TablebaseFile> {
        public DownloadListAdapter(Context context, List<TablebaseFile> data) {
            super(context, LayoutIds.item_endgame_file, data);
        }

        /**
         * Kept as the row's tag so that a recycled row does not need to look up its child views
         * again.
         */
        public class ViewHolder {
            public TextView titleView;
            public TextView sizeView;
            public TextView statusView;
            public CheckBox selectCheckBox;

            public ViewHolder(View itemView) {
                titleView = itemView.findViewById(ViewIds.endgame_file_name);
                sizeView = itemView.findViewById(ViewIds.endgame_file_size);
                statusView = itemView.findViewById(ViewIds.endgame_file_status);
                selectCheckBox = itemView.findViewById(ViewIds.endgame_file_checkbox);
            }
        }

        /**
         * The checkbox's tag is the file its row shows now, set in getView, so a click on a
         * recycled row changes the right file.
         */
        private void onItemCheckChanged(View view) {
            TablebaseFile file = (TablebaseFile) view.getTag();
            file.setSelected(((CheckBox) view).isChecked());
            updateSummary();
        }

        @Override
        public View getView(int position, final View convertView, ViewGroup parent) {
            final LayoutInflater inflater = LayoutInflater.from(getContext());
            final TablebaseFile file = getItem(position);

            final ViewHolder holder;
            View viewRow = convertView;
            // A recycled row is reused only when its tag is a ViewHolder; otherwise a new row is
            // inflated and tagged.
            if (viewRow == null || viewRow.getTag() == null || !(viewRow.getTag() instanceof ViewHolder)) {
                viewRow = inflater.inflate(LayoutIds.item_endgame_file, parent, false);
                holder = new ViewHolder(viewRow);
                viewRow.setTag(holder);
            } else {
                holder = (ViewHolder) viewRow.getTag();
            }

            if (file != null) {
                holder.titleView.setText(file.getName());
                // Shown in whole kilobytes with grouping: 3,145,728 bytes / 1024 gives "3,072 KB".
                holder.sizeView.setText(String.format(Locale.getDefault(), "%,d KB", file.getSize() / 1024));
                switch (file.getStatus()) {
                    case AVAILABLE:
                        holder.statusView.setText(getString(StringIds.endgame_status_available));
                        break;
                    case DOWNLOAD_FAILED:
                        holder.statusView.setText(getString(StringIds.endgame_status_download_failed));
                        break;
                    case DOWNLOAD_PAUSED:
                        holder.statusView.setText(getString(StringIds.endgame_status_download_paused));
                        break;
                    case DOWNLOAD_PENDING:
                        holder.statusView.setText(getString(StringIds.endgame_status_download_pending));
                        break;
                    case DOWNLOAD_RUNNING:
                        holder.statusView.setText(getString(StringIds.endgame_status_download_running));
                        break;
                    // Any other status, NOT_AVAILABLE included, shows the not-available text.
                    default:
                        holder.statusView.setText(getString(StringIds.endgame_status_not_available));
                        break;
                }
                // Tag, checked state and listener are all set on every bind, because the checkbox
                // may come from a row that showed another file.
                holder.selectCheckBox.setTag(file);
                holder.selectCheckBox.setChecked(file.isSelected());
                holder.selectCheckBox.setOnClickListener(checkBox -> onItemCheckChanged(checkBox));
            }

            return viewRow;
        }
    }

    private Toolbar toolbar;
    private EditText pathField;
    private ImageButton pickButton;
    private ListView listView;
    private TextView summaryText;
    private CheckBox checkBox;

    /**
     * The one list shared by the adapter, the summary, the Select submenu and the download and
     * cancel actions.
     */
    private final List<TablebaseFile> files = new ArrayList<>();
    private DownloadListAdapter adapter;
    /**
     * Null until the folder picker returns a URI; Download will not start while it is null.
     */
    private Uri folderUri;

    /**
     * Counts the selected files and adds up their bytes, then shows the total in whole megabytes,
     * rounded down: files of 700,000 and 900,000 bytes give 1,600,000 / 1,048,576 = 1 MB. Zero,
     * one and many files each use their own string, and the one-file string takes only the size.
     */
    private void updateSummary() {
        int count = 0;
        long total = 0L;
        for (TablebaseFile file : files) {
            if (file.isSelected()) {
                count++;
                total += file.getSize();
            }
        }
        final long totalMb = total / 1048576L;
        if (count == 0) {
            summaryText.setText(getString(StringIds.endgame_no_files_selected));
        } else if (count == 1) {
            summaryText.setText(String.format(getString(StringIds.endgame_one_file_selected), totalMb));
        } else {
            summaryText.setText(String.format(getString(StringIds.endgame_files_selected), count, totalMb));
        }
    }

    private void setupMenu(Menu menu) {
        // Attaches the Select submenu provider to whichever menu holds the select item, the
        // toolbar's or the options menu.
        MenuItemCompat.setActionProvider(menu.findItem(ViewIds.endgame_menu_select), new MenuActionProvider(this));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) { //Directory chooser
            if (resultCode == RESULT_OK) {
                folderUri = data.getData();
                if (folderUri == null) {
                    return;
                }
                try {
                    // Keeps read and write access after this result. If this throws, the path
                    // field is not updated, but folderUri already holds the new value.
                    getContentResolver().takePersistableUriPermission(folderUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    pathField.setText(folderUri.getEncodedPath());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.activity_endgame_download);
        setTitle(StringIds.endgame_download_title);

        pathField = findViewById(ViewIds.endgame_folder_path);
        pickButton = findViewById(ViewIds.endgame_folder_button);
        listView = findViewById(ViewIds.endgame_file_list);
        summaryText = findViewById(ViewIds.endgame_summary);
        checkBox = findViewById(ViewIds.endgame_option_checkbox);

        // With a toolbar, its menu is filled here and its clicks go to onOptionsItemSelected
        // through onMenuItemClick; without one, onCreateOptionsMenu inflates the options menu
        // instead.
        toolbar = findViewById(ViewIds.toolbar);
        if (toolbar != null) {
            // Cleared before inflating so the items are not added a second time if the menu
            // already has some.
            toolbar.getMenu().clear();
            toolbar.inflateMenu(MenuIds.endgame_download);
            toolbar.setOnMenuItemClickListener(this);
        }

        adapter = new DownloadListAdapter(this, files);
        listView.setAdapter(adapter);
        // The field only displays the picked folder; the pick button is the only way to set it.
        pathField.setFocusable(false);
        pathField.setEnabled(false);
        // Starts ticked each time the screen opens; its state is passed to the download confirm
        // dialog.
        checkBox.setChecked(true);

        if (Prefs.getBoolean(this, StringIds.pref_fullscreen, false)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        pickButton.setOnClickListener(view -> pickDownloadFolder(view));

        refresh();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        // With a toolbar, only the provider is added, to the toolbar menu inflated in onCreate;
        // the options menu itself is left empty.
        final boolean retValue = super.onCreateOptionsMenu(menu);
        if (toolbar != null) {
            setupMenu(toolbar.getMenu());
        } else {
            inflater.inflate(MenuIds.endgame_download, menu);
            setupMenu(menu);
        }
        return retValue;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return onOptionsItemSelected(item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        if (id == ViewIds.endgame_menu_download) {

            // Checks run in order, first that there are startable files and then that a folder was
            // picked; each failure shows a toast and still consumes the click.
            final List<TablebaseFile> selectedFiles = getStartableFiles();
            if (selectedFiles.size() == 0) {
                showToast(getString(StringIds.endgame_no_files_to_download), Toast.LENGTH_LONG);
                return true;
            }
            if (folderUri == null) {
                showToast(getString(StringIds.endgame_no_download_folder), Toast.LENGTH_LONG);
                return true;
            }

            // Start any unstarted downloads
            DownloadConfirmDialogs.buildConfirmDialog(this, selectedFiles, folderUri, checkBox.isChecked(), new DownloadConfirmDialogs.Callback() {
                @Override
                public void onSuccess() {
                    final Intent data = new Intent();
                    // The caller gets the folder URI back as a string extra under this key.
                    data.putExtra("com.calvelix.chess.activities.EndGameFileDownloadActivity.DOWNLOAD_URL_PARAMETER", folderUri.toString());
                    setResult(RESULT_OK, data);
                    finish();
                }

                @Override
                public void onError(final String error) {
                    postErrorMessage(String.format(getString(StringIds.endgame_download_error), error));
                }
            }).show();
            return true;

        } else if (id == ViewIds.endgame_menu_cancel) {
            final List<TablebaseFile> selectedFiles = getActiveDownloads();
            if (selectedFiles.size() == 0) {
                showToast(getString(StringIds.endgame_no_active_downloads), Toast.LENGTH_LONG);
                return true;
            }
            // The callback given to the dialog reloads the list so the rows show the new statuses.
            ConfirmDialogs.buildConfirmDialog(this, selectedFiles, () -> reloadFiles()).show();
            return true;

        } else if (id == ViewIds.endgame_menu_refresh) {
            reloadFiles();
        }

        return false;
    }
}
