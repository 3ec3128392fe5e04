/*
 * Edits the tablebase settings held by the object `TablebaseManager.getGaviota()` returns: a list
 * of folder URIs, a cache size, a WDL fraction, two option checkboxes and six checkboxes driven by
 * a piece-count bitmask. `loadSettings` copies the stored config into the widgets and clears the
 * `settingsChanged` flag. Text edits, checkbox clicks and list changes set that flag and
 * invalidate the options menu, so `updateMenu` shows or hides reset and save. `saveSettings`
 * builds a new config from the widgets, hands it to the manager, then reloads. Folders arrive
 * through activity results: request 1 from the system folder picker, request 2 from the download
 * activity.
 */
package app.boards;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import com.calvelix.chess.activities.EndGameFileDownloadActivity;

import app.chess.LayoutIds;
import app.chess.MenuIds;
import app.chess.StringIds;
import app.chess.ViewIds;

import app.chess.main.BaseChessActivity;

import fenvitra.StoragePaths;
import tablebase.Tablebase;
import tablebase.TablebaseManager;
import tablebase.GaviotaConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements the toolbar listener so clicks on a layout-owned toolbar reach the same handler as
 * the activity options menu.
 */
public class EndgameTablesFragment extends BaseFragment implements Toolbar.OnMenuItemClickListener
{
  private static final String TAG = EndgameTablesFragment.class.getSimpleName();
  
  /**
   * Draws `tableUris` as rows; row 0 always gets the built-in label, and every later row shows a
   * path resolved from its URI.
   */
  public class UriListAdapter extends ArrayAdapter<Uri>
  {
    public UriListAdapter(final Context context, final List<Uri> uriList)
    {
      super(context, LayoutIds.endgame_table_item, uriList);
    }
    
    /**
     * Reuses `convertView` only when its tag is a `ViewHolder`; otherwise it inflates a fresh row
     * and tags it, so later binds skip `findViewById`.
     */
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent)
    {
      final LayoutInflater inflater = LayoutInflater.from(getContext());
      
      View row;
      ViewHolder viewHolder;
      
      final Uri uri = getItem(position);
      if ((convertView != null) && (convertView.getTag() != null) && (convertView.getTag() instanceof ViewHolder))
      {
        row = convertView;
        viewHolder = (ViewHolder)row.getTag();
      } else
      {
        row = inflater.inflate(LayoutIds.endgame_table_item, parent, false);
        viewHolder = new ViewHolder(row);
        row.setTag(viewHolder);
      }
      
      // The first entry is the built-in location, the rest are user-added folders
      if (position == 0)
      {
        viewHolder.label.setText(getString(StringIds.builtin_tables));
      } else if (uri != null)
      {
        final String path = StoragePaths.getPathFromUri(getContext(), uri);
        // When the URI cannot be resolved to a path (null), the raw encoded path of the URI is
        // shown instead.
        viewHolder.label.setText((path == null) ? uri.getEncodedPath() : path);
      }
      
      return row;
    }
    
    public class ViewHolder
    {
      public TextView label;
      
      public ViewHolder(final View row)
      {
        label = row.findViewById(ViewIds.table_label);
      }
    }
  }
  
  /**
   * Shared by reference with `uriAdapter`, so every add, remove or clear must be followed by
   * `notifyDataSetChanged`; list index equals row position, and index 0 is never removed.
   */
  private final List<Uri> tableUris = new ArrayList<>();
  
  private Toolbar toolbar;
  private CheckBox flagBox1, flagBox2, flagBox4, flagBox8, flagBox16, flagBox32;
  private EditText cacheSizeEdit;
  private EditText wdlFractionEdit;
  private CheckBox firstOptionBox;
  private CheckBox secondOptionBox;
  private ListView tableList;
  private UriListAdapter uriAdapter;
  /**
   * Dirty flag: set by any edit, cleared only at the end of `loadSettings`; `updateMenu` uses it
   * for reset and save visibility.
   */
  private boolean settingsChanged;
  private MenuItem downloadMenuItem;
  
  /**
   * Fires for both numeric fields, including the `setText` calls made by `loadSettings`.
   */
  private final TextWatcher settingsTextWatcher = new TextWatcher()
  {
    @Override
    public void afterTextChanged(final Editable s)
    {
      settingsChanged = true;
      
      final FragmentActivity activity = getActivity();
      if (activity != null) activity.invalidateOptionsMenu();
    }
    
    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
    {
    }
    
    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count)
    {
    }
  };
  
  /**
   * One listener serves both option checkboxes; it only marks the settings dirty.
   */
  private final View.OnClickListener optionClickListener = view -> onOptionClick(view);
  
  /**
   * Adds a folder to the unsaved list and marks it dirty; nothing is written to the config here,
   * so callers must call `saveSettings` to keep it.
   */
  private void addTableUri(final Uri uri)
  {
    settingsChanged = true;
    
    try
    {
      final Context context = getContext();
      if (context != null)
      {
        // Keeps read access to the folder after a restart; if the grant was not offered this
        // throws, the trace is printed and the URI is still added.
        context.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
      }
    } catch (final Exception e)
    {
      e.printStackTrace();
    }
    
    tableUris.add(uri);
    uriAdapter.notifyDataSetChanged();
    final FragmentActivity activity = getActivity();
    if (activity != null) activity.invalidateOptionsMenu();
    
    showShortToastRes(StringIds.table_list_changed);
  }
  
  private void onOptionClick(final View view)
  {
    settingsChanged = true;
    
    final FragmentActivity activity = getActivity();
    if (activity != null) activity.invalidateOptionsMenu();
  }
  
  /**
   * Selecting a row changes nothing but the menu: invalidation reruns `onCreateOptionsMenu`, which
   * lets `updateMenu` show or hide remove.
   */
  private void onTableItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
  {
    final FragmentActivity activity = getActivity();
    if (activity != null) activity.invalidateOptionsMenu();
  }
  
  @SuppressLint("SetTextI18n")
  private void loadSettings()
  {
    final Tablebase manager = TablebaseManager.getGaviota();
    // Assumes the manager's config object is a `GaviotaConfig`; the cast fails otherwise.
    final GaviotaConfig config = (GaviotaConfig)manager.getConfig();
    
    // Cleared first so reloading never duplicates the stored folders.
    tableUris.clear();
    Collections.addAll(tableUris, config.getFolders());
    uriAdapter.notifyDataSetChanged();
    
    // Stored in KB, shown in MB: 4096 KB becomes "4.0".
    cacheSizeEdit.setText(Float.toString((float)config.getCacheSizeKb() / 1024f));
    // Stored out of 128, shown as a percentage: 64 becomes "50.0".
    wdlFractionEdit.setText(Float.toString(100f * (float)config.getWdlFraction() / 128f));
    firstOptionBox.setChecked(config.isGuiMakeMove());
    secondOptionBox.setChecked(config.isSetGaviotaPath());
    
    // Each bit maps to one checkbox; for example 0x30 (48) checks only `flagBox16` and
    // `flagBox32`.
    final int flags = manager.getPieceCount();
    flagBox1.setChecked((flags & 0x01) != 0);
    flagBox2.setChecked((flags & 0x02) != 0);
    flagBox4.setChecked((flags & 0x04) != 0);
    flagBox8.setChecked((flags & 0x08) != 0);
    flagBox16.setChecked((flags & 0x10) != 0);
    flagBox32.setChecked((flags & 0x20) != 0);
    
    // Must come after the `setText` calls above, because those fire `settingsTextWatcher`, which
    // sets the flag back to true.
    settingsChanged = false;
    
    final FragmentActivity activity = getActivity();
    if (activity != null) activity.invalidateOptionsMenu();
  }
  
  /**
   * Any field that fails to parse keeps the current config value; the final `loadSettings` shows
   * the clamped values as stored and clears the dirty flag.
   */
  private void saveSettings()
  {
    final Tablebase manager = TablebaseManager.getGaviota();
    final GaviotaConfig config = (GaviotaConfig)manager.getConfig();
    final GaviotaConfig newConfig = new GaviotaConfig();
    
    int cacheSize = config.getCacheSizeKb();
    try
    {
      final float cacheSizeFloat = Float.parseFloat(cacheSizeEdit.getText().toString());
      // The MB text is converted to KB and truncated, then clamped to 0..16384: "2.5" gives 2560.
      cacheSize = (int)(cacheSizeFloat * 1024f);
      if (cacheSize < 0) cacheSize = 0;
      if (cacheSize > 16 * 1024) cacheSize = 16 * 1024;
    } catch (final Exception e)
    {
      // On a parse failure `cacheSize` keeps the value read from the current config.
      new StringBuilder().append("Unable to parse cache-size: ").append(e.getMessage());
    }
    newConfig.setCacheSizeKb(cacheSize);
    
    int wdlFraction = config.getWdlFraction();
    try
    {
      final float wdlFractionFloat;
      wdlFractionFloat = Float.parseFloat(wdlFractionEdit.getText().toString());
      // The percent text is converted to 128ths and truncated, then clamped to 0..128: "50" gives
      // 64 and "150" gives 128.
      wdlFraction = (int)(wdlFractionFloat * 128f / 100f);
      if (wdlFraction < 0) wdlFraction = 0;
      if (wdlFraction > 128) wdlFraction = 128;
    } catch (final Exception e)
    {
      new StringBuilder().append("Unable to parse wdl-fraction: ").append(e.getMessage());
    }
    newConfig.setWdlFraction(wdlFraction);
    
    newConfig.setGuiMakeMove(firstOptionBox.isChecked());
    newConfig.setSetGaviotaPath(secondOptionBox.isChecked());
    // Folders are stored in list order, including the entry at index 0.
    newConfig.setFolders(tableUris.toArray(new Uri[0]));
    newConfig.setActive(true);
    
    manager.setConfig(getActivity(), newConfig);
    
    loadSettings();
  }
  
  /**
   * Remove is shown only when the drawer is closed and the checked row is a user folder (position
   * 1 or more); with the drawer open its visibility is left as it was. Add is always shown,
   * download always hidden, and reset and save follow `settingsChanged`.
   */
  private void updateMenu(final Menu menu)
  {
    final MenuItem reset       = menu.findItem(ViewIds.menu_reset);
    final MenuItem save        = menu.findItem(ViewIds.menu_save);
    final MenuItem add         = menu.findItem(ViewIds.menu_add_tables);
    final MenuItem remove      = menu.findItem(ViewIds.menu_remove_tables);
    // Also keeps the download item in the field for later use.
    final MenuItem downloadMenuItem   = this.downloadMenuItem = menu.findItem(ViewIds.menu_download_tables);
    
    int selectedTablePosition = -1;
    if ((getActivity() instanceof BaseChessActivity) && !((BaseChessActivity)getActivity()).isDrawerOpen())
    {
      if (tableList != null) selectedTablePosition = tableList.getCheckedItemPosition();
      remove.setVisible((selectedTablePosition >= 1) && (selectedTablePosition < tableList.getCount()));
    }
    
    add.setVisible(true);
    downloadMenuItem.setVisible(false);
    reset.setVisible(settingsChanged);
    save.setVisible(settingsChanged);
  }
  
  @Override
  public void onCreate(final Bundle savedInstanceState)
  {
    // Without this the fragment's `onCreateOptionsMenu` is not called.
    setHasOptionsMenu(true);
    
    super.onCreate(savedInstanceState);
  }
  
  @Override
  public void onCreateOptionsMenu(final Menu menu, final MenuInflater menuInflater)
  {
    super.onCreateOptionsMenu(menu, menuInflater);
    
    final FragmentActivity activity = getActivity();
    // While the drawer is open nothing is inflated or updated.
    if ((activity instanceof BaseChessActivity) && !((BaseChessActivity)activity).isDrawerOpen())
    {
      // A layout with its own toolbar already has the menu from `onCreateView`, so only its state
      // is updated and the activity menu stays empty.
      if (toolbar != null)
      {
        updateMenu(toolbar.getMenu());
      } else
      {
        menuInflater.inflate(MenuIds.endgame_tables_menu, menu);
        updateMenu(menu);
      }
    }
  }
  
  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
  {
    // Widgets and the adapter are created before `loadSettings` runs at the end, because it writes
    // into all of them.
    final View view = inflater.inflate(LayoutIds.endgame_tables_fragment, container, false);
    
    // UI setup
    
    flagBox1 = view.findViewById(ViewIds.flag_box_1);
    flagBox2 = view.findViewById(ViewIds.flag_box_2);
    flagBox4 = view.findViewById(ViewIds.flag_box_4);
    flagBox8 = view.findViewById(ViewIds.flag_box_8);
    flagBox16 = view.findViewById(ViewIds.flag_box_16);
    flagBox32 = view.findViewById(ViewIds.flag_box_32);
    
    cacheSizeEdit = view.findViewById(ViewIds.cache_size_edit);
    cacheSizeEdit.addTextChangedListener(settingsTextWatcher);
    wdlFractionEdit = view.findViewById(ViewIds.wdl_fraction_edit);
    wdlFractionEdit.addTextChangedListener(settingsTextWatcher);
    
    firstOptionBox = view.findViewById(ViewIds.first_option_box);
    firstOptionBox.setOnClickListener(optionClickListener);
    
    secondOptionBox = view.findViewById(ViewIds.second_option_box);
    secondOptionBox.setOnClickListener(optionClickListener);
    
    uriAdapter = new UriListAdapter(requireActivity(), tableUris);
    tableList = view.findViewById(ViewIds.table_list);
    tableList.setAdapter(uriAdapter);
    // Single-choice mode makes `getCheckedItemPosition` give the one row that remove acts on, or
    // -1 when none is checked.
    tableList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
    tableList.setOnItemClickListener((parent, itemView, position, id) -> onTableItemClick(parent, itemView, position, id));
    
    toolbar = view.findViewById(ViewIds.toolbar);
    if (toolbar != null)
    {
      // Cleared before inflating so a recreated view does not stack duplicate items.
      toolbar.getMenu().clear();
      toolbar.inflateMenu(MenuIds.endgame_tables_menu);
      toolbar.setOnMenuItemClickListener(this);
    }
    
    loadSettings();
    
    return view;
  }
  
  @Override
  public void onDestroy()
  {
    super.onDestroy();
  }
  
  @Override
  public void onDestroyView()
  {
    super.onDestroyView();
  }
  
  @Override
  public boolean onOptionsItemSelected(final MenuItem item)
  {
    final int id = item.getItemId();
    final Activity activity = getActivity();
    
    if (id == ViewIds.menu_add_tables)
    {
      // Opens the system folder picker and asks for a persistable read grant, which `addTableUri`
      // then takes.
      final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
      startActivityForResult(intent, 1);
    } else if (id == ViewIds.menu_remove_tables)
    {
      int selectedTablePosition = -1;
      if (tableList != null) selectedTablePosition = tableList.getCheckedItemPosition();
      // Skips -1 (no row checked) and row 0, which is the built-in location.
      if ((selectedTablePosition >= 1) && (selectedTablePosition < tableList.getCount()))
      {
        settingsChanged = true;
        tableUris.remove(selectedTablePosition);
        uriAdapter.notifyDataSetChanged();
        if (activity != null) activity.invalidateOptionsMenu();
        showShortToastRes(StringIds.table_list_changed);
      }
    } else if (id == ViewIds.menu_download_tables)
    {
      // Starts the download screen; its result comes back under request code 2.
      startActivityForResult(new Intent("com.calvelix.chess.activities.EndGameFileDownloadActivity.DOWNLOAD_ENDGAME_FILES", null, getActivity(), EndGameFileDownloadActivity.class), 2);
    }
    else if (id == ViewIds.menu_reset)
    {
      // Throws away unsaved edits by reloading the stored config.
      loadSettings();
      showShortToastRes(StringIds.settings_reset);
    } else if (id == ViewIds.menu_save)
    {
      saveSettings();
      showShortToastRes(StringIds.settings_saved);
    }
    
    return false;
  }
  
  @Override
  public void onPause()
  {
    super.onPause();
  }
  
  @Override
  public void onResume()
  {
    super.onResume();
  }
  
  @Override
  public void onSaveInstanceState(final Bundle outState)
  {
    super.onSaveInstanceState(outState);
  }
  
  @Override
  public void onStart()
  {
    super.onStart();
  }
  
  @Override
  public boolean onMenuItemClick(final MenuItem item)
  {
    return onOptionsItemSelected(item);
  }
  
  @Override
  public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
  {
    if ((requestCode == 1) && (resultCode == Activity.RESULT_OK))
    {
      final Uri uri = data.getData();
      if (uri == null) return;
      
      addTableUri(uri);
    } else if ((requestCode == 2) && (resultCode == Activity.RESULT_OK))
    {
      // Without this extra the download result is ignored.
      if (data != null) if (data.hasExtra("com.calvelix.chess.activities.EndGameFileDownloadActivity.DOWNLOAD_URL_PARAMETER"))
      {
        final Uri url = Uri.parse(data.getStringExtra("com.calvelix.chess.activities.EndGameFileDownloadActivity.DOWNLOAD_URL_PARAMETER"));
        boolean exists = false;
        final Tablebase manager = TablebaseManager.getGaviota();
        final Uri[] tables = manager.getConfig().getFolders();
        // `Uri.equals` compares the full string form, so two spellings of the same location count
        // as different.
        for (final Uri table : tables)
        {
          if (table.equals(url))
          {
            exists = true;
            break;
          }
        }
  
        if (!exists)
        {
          addTableUri(url);
          saveSettings();
        }
      }
    }
  }
  
  @Override
  protected String getScreenName()
  {
    return "ENDGAME_TABLES_GAVIOTA";
  }
}
