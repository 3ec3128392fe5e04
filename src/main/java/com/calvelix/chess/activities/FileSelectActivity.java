/*
 * Lets the user browse storage and pick a folder, pick a file to open, or name a file to save, the
 * mode being fixed by the starting intent's action. Intent extras set the title, an extension
 * filter, which confirmation wording to use when saving over an existing file, a root folder the
 * browser starts from, and an initial file. Navigation changes the current folder and rebuilds the
 * shared file list, whose leading null entry stands for the parent folder whenever the current
 * folder is not the root. Selection, the text box and the enabled state of the open and save menu
 * items are kept in step by setSelectedFile and updateMenuState. Open, save and cancel, whether
 * chosen from a secondary toolbar or the options menu, all run through onOptionsItemSelected, and
 * a chosen path is returned as a result extra before the activity finishes.
 */
package com.calvelix.chess.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import androidx.appcompat.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calvelix.chess.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class FileSelectActivity extends BaseActivity implements Toolbar.OnMenuItemClickListener {

    private ImageButton                navigateButton;
    private TextView                   selectedLabel;
    EditText        selectedText;
    ListView fileListView;
    private Toolbar                    secondaryToolbar;
    private MenuItem openItem;
    private MenuItem saveItem;

    /**
     * Folder mode and save mode are set from the intent action in handleIntent; when neither is
     * set the screen picks a file to open.
     */
    private boolean                     folderMode;
    private boolean                     saveMode;
    /**
     * Chooses which confirmation message is shown when the save target exists; it does not skip
     * the confirmation.
     */
    private boolean                     overwrite;
    private File rootDirectory;
    /**
     * The folder whose contents are listed; navigateTo and resetToRoot change it, and confirmSave
     * writes into it.
     */
    private File currentDirectory;
    /**
     * Used by folder and open modes; save mode returns a file built from currentDirectory and
     * fileName instead.
     */
    private File                        selectedFile   = null;
    /**
     * Tested by the menu state and the save action; in the shown code it starts null and is not
     * assigned.
     */
    String  fileName       = null;
    String  extension      = null;
    Pattern extensionPattern = null;
    private FileAdapter     fileAdapter;
    /**
     * Backing list shared with the file adapter and rebuilt in place on each refresh; a null
     * element is the ".." row.
     */
    private List<File>      files          = new ArrayList<File>();

    private void refreshFileList() {
        files.clear();
        // The parent row is offered only below the root, so the list itself never leads above the
        // root folder.
        if ( !currentDirectory.equals(rootDirectory) )
            files.add(null); // add parent
        // Folders always pass so the user can keep browsing; in folder mode plain files are
        // hidden; otherwise a file passes when there is no extension filter or the filter finds a
        // match in its name.
        File[] childFiles = currentDirectory.listFiles(f -> {
            if ( f.isDirectory() )
                return true;
            if ( folderMode )
                return false;
            if ( extensionPattern == null || extensionPattern.matcher(f.getName()).find() )
                return true;
            return false;
        });
        // listFiles gives null when the folder cannot be read, which leaves just the parent row.
        if ( childFiles != null )
            for ( File file : childFiles ) {
                if ( !file.exists() )
                    continue;
                if ( file.canRead() )
                    files.add(file);
            }
        // Sort order is the parent row first, then folders, then files, each group by name
        // ignoring case.
        Collections.sort(files, (File o1, File o2) -> {
            if ( o1 == null && o2 == null )
                return 0;
            else if ( o1 == null )
                return -1;
            else if ( o2 == null )
                return 1;
            else if ( o1.isDirectory() && !o2.isDirectory() )
                return -1;
            else if ( !o1.isDirectory() && o2.isDirectory() )
                return 1;
            return o1.getName().toLowerCase(Locale.getDefault())
                                                                       .compareTo(o2.getName()
                                                                                    .toLowerCase(Locale.getDefault()));
        });
        fileAdapter.notifyDataSetInvalidated();
    }

    private void navigateTo(File file) {
        // The parent of a filesystem root is null, so asking for the parent there leaves the view
        // unchanged.
        if ( file == null )
            return;
        currentDirectory = file;
        // In folder mode the selection follows the folder being viewed; in open mode any earlier
        // pick is cleared; in save mode the typed name is kept across folders.
        if ( folderMode )
            setSelectedFile(currentDirectory);
        else if ( !saveMode )
            setSelectedFile((File) null);
        // Clears the list's highlighted row, which would otherwise point at an entry of the
        // previous folder.
        fileListView.clearChoices();
        refreshFileList();
    }

    private void resetToRoot() {
        currentDirectory = rootDirectory;
        // Unlike navigateTo, this also clears the typed name in save mode, since setSelectedFile
        // with null writes an empty text.
        if ( folderMode )
            setSelectedFile(currentDirectory);
        else
            setSelectedFile((File) null);
        refreshFileList();
    }

    private void setSelectedFile(File file) {
        if ( folderMode ) {
            // Folder mode shows the full path and so needs a non-null folder.
            selectedFile = file;
            selectedText.setText(selectedFile.getAbsolutePath());
        } else if ( saveMode ) {
            // Save mode only copies the name into the text box and does not store the file; the
            // cursor goes to the end so the user can keep typing.
            String filename = (file != null) ? file.getName() : ""; //$NON-NLS-1$
            selectedText.setText(filename);
            selectedText.setSelection(filename.length());
        } else {
            selectedFile = file;
            selectedText.setText((selectedFile != null) ? selectedFile.getName() : ""); //$NON-NLS-1$
        }
        updateMenuState();
    }

    /**
     * Both items may still be null before the menu is bound, which is why each use is guarded;
     * bindMenuItems calls this again once they exist.
     */
    final void updateMenuState() {
        if ( folderMode ) {
            if ( openItem != null ) {
                // In folder mode the open item is gated on fileName, not on selectedFile.
                openItem.setEnabled(!(fileName == null || fileName.equals(""))); //$NON-NLS-1$
            }
            if ( saveItem != null )
                saveItem.setVisible(false);
        } else if ( saveMode ) {
            if ( openItem != null )
                openItem.setVisible(false);
            if ( saveItem != null )
                saveItem.setEnabled(!(fileName == null || fileName.equals(""))); //$NON-NLS-1$
        } else {
            if ( saveItem != null )
                saveItem.setVisible(false);
            if ( openItem != null )
                openItem.setEnabled(selectedFile != null);
        }
    }

    private void readIntentExtras(Intent intent) {
        if ( intent.hasExtra("com.calvelix.chess.activities.FileSelectActivity.TITLE") ) //$NON-NLS-1$
            setTitle(intent.getStringExtra("com.calvelix.chess.activities.FileSelectActivity.TITLE")); //$NON-NLS-1$
        if ( intent.hasExtra("com.calvelix.chess.activities.FileSelectActivity.EXTENSION") ) { //$NON-NLS-1$
            extension = intent.getStringExtra("com.calvelix.chess.activities.FileSelectActivity.EXTENSION"); //$NON-NLS-1$
            // The pattern is applied with find, so for the extension "pgn" a name such as
            // "game.pgn" passes the filter.
            extensionPattern = Pattern.compile(".*\\." + extension); //$NON-NLS-1$
        }
        // Missing extra means the overwrite wording is used.
        overwrite = intent.getBooleanExtra("com.calvelix.chess.activities.FileSelectActivity.OVERWRITE", true); //$NON-NLS-1$
        if ( intent.hasExtra("com.calvelix.chess.activities.FileSelectActivity.ROOT_DIRECTORY") ) { //$NON-NLS-1$
            String root = intent.getStringExtra("com.calvelix.chess.activities.FileSelectActivity.ROOT_DIRECTORY"); //$NON-NLS-1$
            if ( root != null && root.length() > 0 ) {
                rootDirectory = new File(root);
                // A root that does not exist or is not a folder is dropped, and the fallback below
                // applies, as it does for a missing or empty extra.
                if ( !rootDirectory.exists() || !rootDirectory.isDirectory() )
                    rootDirectory = null;
            }
        }
        if ( rootDirectory == null )
            rootDirectory = Environment.getExternalStorageDirectory();
    }

    private void initViews() {
        setContentView(R.layout.file_list);
        selectedLabel = findViewById(R.id.file_list_selected_label);
        selectedText = findViewById(R.id.file_list_selected_text);
        navigateButton = findViewById(R.id.file_list_navigate_button);
        fileListView = findViewById(R.id.file_list_view);
        secondaryToolbar = findViewById(R.id.secondary_menu);
        if ( secondaryToolbar != null ) {
            secondaryToolbar.getMenu().clear();
            secondaryToolbar.inflateMenu(R.menu.file_select);
            secondaryToolbar.setOnMenuItemClickListener(this);
        }
        // Folder mode shows the chosen path in a disabled box; save mode leaves the box editable
        // for the new name; open mode shows the picked name in a disabled box.
        if ( folderMode ) {
            selectedLabel.setText(getString(R.string.dialog_file_select_folder));
            selectedText.setFocusable(false);
            selectedText.setEnabled(false);
            selectedText.addTextChangedListener(new FolderNameWatcher(this));
            // Runs before the adapter exists; setSelectedFile only touches the text box and the
            // menu items, not the list.
            setSelectedFile(rootDirectory);
        } else if ( saveMode ) {
            selectedText.setFocusable(true);
            selectedText.setText(""); // $NON-NLS-1$
            selectedText.addTextChangedListener(new SaveNameWatcher(this));
        } else {
            selectedText.setFocusable(false);
            selectedText.setEnabled(false);
            selectedText.setText(""); //$NON-NLS-1$
        }
        fileAdapter = new FileAdapter(this, files);
        fileListView.setAdapter(fileAdapter);
        fileListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        fileListView.setOnItemClickListener((AdapterView<?> parent,
                                             View view,
                                             int position,
                                             long id) -> {
                                                 // Position check guards the cast; the null row means
                                                 // go to the parent folder.
                                                 if ( position >= 0 && position < fileListView.getCount() ) {
                                                     File file = (File) fileListView.getItemAtPosition(position);
                                                     if ( file != null ) {
                                                         // In save mode an unreadable but writable file can
                                                         // still be picked; a file that is neither leaves
                                                         // nothing selected.
                                                         if ( file.isDirectory() )
                                                             navigateTo(file);
                                                         else if ( file.canRead() || saveMode && file.canWrite() )
                                                             setSelectedFile(file);
                                                         else
                                                             setSelectedFile((File) null);
                                                     } else
                                                         navigateTo(currentDirectory.getParentFile());
                                                 }
                                             });
        navigateButton.setOnClickListener(view -> {
            // The dialog's text field is handed to the OK listener, which reads the typed path
            // when OK is pressed.
            final EditText input = new EditText(FileSelectActivity.this);
            new AlertDialog.Builder(FileSelectActivity.this)
                                                            .setTitle("Navigate to folder") //$NON-NLS-1$
                                                            .setMessage("Enter a folder path:") //$NON-NLS-1$
                                                            .setView(input)
                                                            .setPositiveButton("Ok", //$NON-NLS-1$
                                                                               new NavigateOkListener(FileSelectActivity.this,
                                                                                                      input))
                                                            .setNegativeButton("Cancel", //$NON-NLS-1$
                                                                               new NavigateCancelListener(FileSelectActivity.this))
                                                            .show();
        });
    }

    private void handleIntent(Intent intent) {
        // The modes must be known before readIntentExtras and initViews, since the view setup and
        // the first selection depend on them.
        folderMode = intent.getAction().equals("com.calvelix.chess.activities.FileSelectActivity.SELECT_FOLDER"); //$NON-NLS-1$
        saveMode = intent.getAction().equals("com.calvelix.chess.activities.FileSelectActivity.SAVE_FILE"); //$NON-NLS-1$
        readIntentExtras(intent);
        initViews();
        if ( intent.hasExtra("com.calvelix.chess.activities.FileSelectActivity.INITIAL_FILE") ) { //$NON-NLS-1$
            String path = intent.getStringExtra("com.calvelix.chess.activities.FileSelectActivity.INITIAL_FILE"); //$NON-NLS-1$
            if ( path != null ) {
                File file = new File(path);
                // In folder mode an initial path is used only if it is an existing folder; in
                // other modes its parent folder is opened if it exists, else the root.
                if ( folderMode ) {
                    if ( file.exists() && file.isDirectory() )
                        navigateTo(file);
                } else if ( file.getParentFile() != null && file.getParentFile().exists() )
                    navigateTo(file.getParentFile());
                else
                    resetToRoot();
                // Applied after navigation so that a folder mode navigation or a root reset does
                // not override the requested initial selection.
                setSelectedFile(file);
            } else
                resetToRoot();
        } else
            resetToRoot();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        boolean result = super.onCreateOptionsMenu(menu);
        // A secondary toolbar already had the menu inflated in initViews, so its items are bound
        // there and the options menu is left as the superclass built it.
        if ( secondaryToolbar != null )
            bindMenuItems(secondaryToolbar.getMenu());
        else {
            inflater.inflate(R.menu.file_select, menu);
            bindMenuItems(menu);
        }
        return result;
    }

    private void bindMenuItems(Menu menu) {
        openItem = menu.findItem(R.id.menu_file_select_open);
        saveItem = menu.findItem(R.id.menu_file_select_save);
        updateMenuState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if ( id == R.id.menu_file_select_open ) {
            // In folder mode with a chosen folder, that folder is returned at once.
            if ( folderMode ) {
                if ( selectedFile != null ) {
                    returnResult(selectedFile);
                    return true;
                }
            }
            // In open mode the picked file is returned if there is one; in save mode the open item
            // does nothing, and the item counts as handled either way.
            if ( !saveMode ) {
                if ( selectedFile != null )
                    returnResult(selectedFile);
            }
            return true;
        } else if ( id == R.id.menu_file_select_save ) {
            // A save with an empty or missing name is consumed without action.
            if ( saveMode && !(fileName == null || fileName.equals("")) ) { //$NON-NLS-1$
                confirmSave();
            }
            return true;
        } else if ( id == R.id.menu_file_select_cancel ) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        return false;
    }

    private void confirmSave() {
        // Both checks show a toast and leave the screen open so the user can move to another
        // folder.
        if ( currentDirectory == null || !currentDirectory.isDirectory() ) {
            Toast.makeText(this,
                           R.string.message_select_file_not_directory,
                           Toast.LENGTH_SHORT)
                       .show();
            return;
        } else if ( !currentDirectory.canWrite() ) {
            Toast.makeText(this,
                           R.string.message_select_file_directory_cannot_write,
                           Toast.LENGTH_SHORT)
                       .show();
            return;
        }
        // The target is built from the current folder and the typed name, so it need not exist
        // yet.
        final File file = new File(currentDirectory.getPath(), fileName);
        if ( file.exists() ) {
            // Both messages take the file name as their format argument; the overwrite flag only
            // picks which wording is shown.
            int id = (overwrite) ? R.string.message_select_file_confirm_overwrite
                                  : R.string.message_select_file_confirm_write;
            // Not cancelable by the back key, so the user must answer yes or no; only yes returns
            // the file.
            new AlertDialog.Builder(this).setMessage(String.format(getString(id),
                                                                   fileName))
                                         .setCancelable(false).setPositiveButton(R.string.inline_yes,
                                                                        (dialog, id1) -> {
                                                                            returnResult(file);
                                                                            dialog.dismiss();
                                                                        })
                                         .setNegativeButton(R.string.inline_no,
                                                             (dialog, id12) -> dialog.cancel())
                                         .create().show();
        } else {
            returnResult(file);
        }
    }

    private void returnResult(File file) {
        Intent intent = new Intent();
        // Folder mode returns the absolute path under the folder key; file modes return the path
        // as the File holds it under the file key.
        if ( folderMode )
            intent.putExtra("com.calvelix.chess.activities.FileSelectActivity.RETURN_FOLDER", file.getAbsolutePath()); //$NON-NLS-1$
        else
            intent.putExtra("com.calvelix.chess.activities.FileSelectActivity.RETURN_FILE", //$NON-NLS-1$
                           file.getPath());
        // Finishes right after setting the result, so any later selection has no effect.
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Toolbar clicks reuse the options-menu handling so both menu locations behave the same.
        return onOptionsItemSelected(item);
    }

    /**
     * Goes to the folder typed in the "Navigate to folder" dialog; a path that is not a folder is
     * ignored.
     */
    static class NavigateOkListener implements DialogInterface.OnClickListener {

        private final FileSelectActivity activity;
        private final EditText input;

        NavigateOkListener(FileSelectActivity activity, EditText input) {
            this.activity = activity;
            this.input = input;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The typed text is trimmed before use; a path that does not exist is not a folder
            // either, so it too leaves the view unchanged.
            File folder = new File(input.getText().toString().trim());
            if ( folder.isDirectory() )
                activity.navigateTo(folder);
            dialog.dismiss();
        }
    }

    /**
     * Inner class so rows read the activity's files list by position.
     */
    public class FileAdapter extends ArrayAdapter<File> {

        public FileAdapter(Context context, List<File> files) {
            super(context, R.layout.file_row, files);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            File file = files.get(position);
            FileHolder holder;
            // A recycled row is reused only if its tag is a holder of this type; otherwise a new
            // row is inflated and tagged.
            if ( convertView == null || convertView.getTag() == null || !(convertView.getTag() instanceof FileHolder) ) {
                convertView = inflater.inflate(R.layout.file_row, parent, false);
                holder = new FileHolder(convertView);
                convertView.setTag(holder);
            } else
                holder = (FileHolder) convertView.getTag();
            // A real entry shows a folder icon only when it is a directory; the null entry is
            // shown as "..".
            if ( file != null ) {
                holder.folderIcon.setVisibility((file.isDirectory()) ? View.VISIBLE: View.GONE);
                holder.nameView.setText(file.getName());
            } else
                holder.nameView.setText(".."); //$NON-NLS-1$
            return convertView;
        }

        /**
         * Caches the row's icon and name views so a reused row needs no further view lookups.
         */
        public class FileHolder {

            public ImageView folderIcon;
            public TextView  nameView;

            public FileHolder(View view) {
                this.folderIcon = (ImageView) view
                                                  .findViewById(R.id.file_list_folder_image);
                this.nameView = (TextView) view
                                               .findViewById(R.id.file_list_filename);
            }

        }

    }

}
