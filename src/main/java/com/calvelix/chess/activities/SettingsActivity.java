/*
 * Shows the application's preference screen and fills its list preferences at run time. onCreate
 * applies the theme and the fullscreen setting, loads the preference XML, then fills the engine,
 * opening-book, tablebase and sort-order lists. Each list gets parallel label and value arrays, so
 * entry i is shown as label i and stored as value i. Eight numeric preferences share one change
 * listener that rejects any value that is not all digits.
 */
package com.calvelix.chess.activities;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.WindowManager;
import android.widget.Toast;

import app.chess.DefaultStyles;
import app.chess.Prefs;
import app.chess.StringIds;
import chess.XmlIds;
import tablebase.TablebaseKind;
import app.engine.EngineRegistry;
import app.engine.options.EngineConfig;
import app.pgn.GameInfo;
import app.search.OpeningBook;
import app.search.OpeningBookManager;

import java.util.List;

/**
 * Activity to allow viewing and modifying application settings 
 */
public class SettingsActivity extends PreferenceActivity
{
    /**
     * The preference must exist in the loaded screen; the shared listener decides whether each new
     * value is stored.
     */
    private void bindChangeListener(PreferenceScreen root, int textId)
    {
        root.findPreference(getString(textId)).setOnPreferenceChangeListener(changeListener);
    }

    private void populateModeList(PreferenceScreen root)
    {
        // Stored values are the enum constant names, and labels are the localized names shown to
        // the user.
        GameInfo.SortOrder[] modes = GameInfo.SortOrder.values();
    
        String[] labels = new String[modes.length];
        String[] values = new String[modes.length];
        
        for (int i = 0; i < labels.length; i++)
        {
            values[i] = modes[i].name();
            labels[i] = modes[i].getLabel(this);
        }
    
        ListPreference pref = (ListPreference)root.findPreference(getString(StringIds.sortOrderPref));
        if (pref != null)
        {
            pref.setEntries(labels);
            pref.setEntryValues(values);
        }
    }

    private void bindChangeListeners(PreferenceScreen root)
    {
        bindChangeListener(root, StringIds.numericPref1);
        bindChangeListener(root, StringIds.numericPref2);
        bindChangeListener(root, StringIds.numericPref3);
        bindChangeListener(root, StringIds.numericPref4);
        bindChangeListener(root, StringIds.numericPref5);
        bindChangeListener(root, StringIds.numericPref6);
        bindChangeListener(root, StringIds.numericPref7);
        bindChangeListener(root, StringIds.numericPref8);
    }

    private void populateTablebaseList(PreferenceScreen root)
    {
        // Labels and values follow enum declaration order, and SYZYGY is set as the default value.
        String[] labels = new String[TablebaseKind.values().length];
        String[] values = new String[TablebaseKind.values().length];
        int pos = 0;
        for (TablebaseKind type : TablebaseKind.values())
        {
            labels[pos] = type.getLabel();
            values[pos] = type.name();
            pos++;
        }
        
        ListPreference pref = (ListPreference)root.findPreference(getString(StringIds.tablebasePref));
        pref.setEntries(labels);
        pref.setEntryValues(values);
        pref.setDefaultValue(TablebaseKind.SYZYGY.name());
    }
    
    /**
     * Populates a list preference with the available engines
     * @param root The root preference of the current node 
     */
    private void populateEngineList(PreferenceScreen root)
    {
        // Engine ids are stored and display names are shown; an empty registry gives a list with
        // no entries.
        List<EngineConfig> engines = EngineRegistry.getEngines(this);
        
        String[] labels = new String[engines.size()];
        String[] values = new String[engines.size()];
        for (int i = 0; i < engines.size(); i++)
        {
            labels[i] = engines.get(i).getDisplayName();
            values[i] = engines.get(i).getId();
        }
        
        ListPreference pref = (ListPreference)root.findPreference(getString(StringIds.enginePref));
        pref.setEntries(labels);
        pref.setEntryValues(values);
    }
    
    /**
     * Populates a list preference with the available openings books
     * @param root The root preference of the current node 
     */
    private void populateBookList(PreferenceScreen root)
    {
        // Books are stored by file name and shown by name.
        List<OpeningBook> engines = OpeningBookManager.getBooks(this);
        
        String[] labels = new String[engines.size()];
        String[] values = new String[engines.size()];
        for (int i = 0; i < engines.size(); i++)
        {
            labels[i] = engines.get(i).getName();
            values[i] = engines.get(i).getFileName();
        }
        
        ListPreference pref = (ListPreference)root.findPreference(getString(StringIds.bookPref));
        pref.setEntries(labels);
        pref.setEntryValues(values);
    }
    
    /** Validates the input of numeric preference fields */
    private final Preference.OnPreferenceChangeListener changeListener =
            (pref, newValue) -> {
                // Returning false rejects the change, so the stored preference keeps its old
                // value.
                return validateNumericInput(pref, newValue);
            };
    
    private boolean validateNumericInput(Preference pref, Object newValue)
    {
        // Accepts only non-empty strings of ASCII digits: "30" passes, while "", "-5" and "1.5"
        // are rejected with a short toast naming the value.
        if (!newValue.toString().equals("") && newValue.toString().matches("\\d*"))
            return true;
        
        Toast.makeText(SettingsActivity.this, getString(StringIds.invalidNumberFormat, newValue), Toast.LENGTH_SHORT).show();
        return false;
    }
    
    /** {@inheritDoc} */
    @Override public void onCreate(Bundle savedInstanceState)
    {
        // The theme is set before super.onCreate so that it applies to the views created there.
        setTheme(DefaultStyles.settingsTheme);
        super.onCreate(savedInstanceState);
        if (Prefs.getBoolean(this, StringIds.fullscreenPref, false))
        {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // The XML must be loaded before getPreferenceScreen returns the root used by the populate
        // and bind calls.
        addPreferencesFromResource(XmlIds.preferences);
        PreferenceScreen root = getPreferenceScreen();
        
        populateEngineList(root);
        populateBookList(root);
        populateTablebaseList(root);
        
        bindChangeListeners(root);
        populateModeList(root);
    }

    /** {@inheritDoc} */
    @Override protected void onStart()
    {
        super.onStart();
    }

    /** {@inheritDoc} */
    @Override protected void onStop()
    {
        super.onStop();
    }
}
