/*
 * Lets the user view and edit the UCI options of one registered engine, found by the executable
 * path passed in the launch intent. onCreate reads that path, builds the views and calls
 * refreshOptions. refreshOptions looks the engine up in EngineRegistry, keeps its leased search
 * sessions, works on a clone and fills the shared options list in name order. OptionAdapter turns
 * each option into a row whose holder writes user edits straight back into that option object.
 * Save hands the edited clone to EngineRegistry.updateEngine, Reset unregisters the engine after a
 * confirmation dialog and reloads, and button options are sent at once to every leased session's
 * engine.
 */
package com.calvelix.chess.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.chess.LayoutIds;
import app.chess.MenuIds;
import app.chess.StringIds;
import app.chess.ViewIds;

import app.engine.EngineRegistry;
import app.engine.EngineSearch;

import app.engine.options.ButtonOption;
import app.engine.options.CheckOption;
import app.engine.options.ComboOption;
import app.engine.options.EngineConfig;
import app.engine.options.SpinOption;
import app.engine.options.StringOption;
import app.engine.options.UciOption;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EnginePropertiesActivity extends BaseActivity
        implements Toolbar.OnMenuItemClickListener {

    @SuppressWarnings("unused")
    private static final String
            TAG = EnginePropertiesActivity.class.getSimpleName();

    /**
     * Path from the launch extras, and the only key refreshOptions uses to look the engine up; it
     * stays null when the intent carries no extras.
     */
    private String executablePath;
    /**
     * The clone being edited; null when no engine matches executablePath, in which case Save just
     * closes the screen and Reset does nothing.
     */
    private EngineConfig engine;
    /**
     * Backing list shared with optionAdapter, so refreshOptions changes it in place instead of
     * replacing it.
     */
    private List<UciOption> options;
    /**
     * Leases fetched when the engine was found; button option rows are enabled only when this
     * holds at least one session.
     */
    private List<EngineSearch> sessions;
    private OptionAdapter optionAdapter;
    private EditText nameField;
    private Toolbar toolbar;

    /**
     * Read the engine's executable path from the launch intent.
     */
    private void readExecutablePath(Intent intent) {
        Bundle extras = intent.getExtras();

        if (extras != null) {
            // Only this one extra key is read; if the key is missing, getString yields null here.
            executablePath = extras.getString("com.calvelix.chess.activities.EnginePropertiesActivity.EXECUTABLE_FILE_PATH");
        }
    }

    private static String displayNameFor(Context context, EngineConfig engine, UciOption option) {
        // An option whose name matches the engine's skill-level option name is shown under a
        // localized label, and every other option shows its own name.
        if (option.getName().equals(engine.getSkillLevelName())) {
            return context.getString(StringIds.skillLevel);
        }
        else {
            return option.getName();
        }
    }

    /**
     * Initialize the visual UI elements.
     */
    private void setupViews() {
        setContentView(LayoutIds.enginePropertiesActivity);

        nameField = findViewById(ViewIds.engineName);
        options = new ArrayList<>();
        ListView recyclerView = findViewById(ViewIds.optionList);
        // Lets the EditText, CheckBox, Spinner and Button widgets inside rows take focus instead
        // of the list row taking it.
        recyclerView.setItemsCanFocus(true);
        optionAdapter = new OptionAdapter(this, options);
        recyclerView.setAdapter(optionAdapter);

        toolbar = findViewById(ViewIds.toolbar);
        // The toolbar is optional in the layout; without it, onCreateOptionsMenu inflates the same
        // menu into the activity's own menu.
        if (toolbar != null) {
            // Clearing first avoids a second copy of the items if the toolbar menu was already
            // populated.
            toolbar.getMenu().clear();
            toolbar.inflateMenu(MenuIds.engineProperties);
            toolbar.setOnMenuItemClickListener(this);
        }
    }

    /**
     * Reset this engine configuration to default values.
     */
    private void resetEngineSettings(Activity activity, DialogInterface dialog, int which) {
        if (engine == null) {
            return;
        }

        // A failed unregister only posts an error; the list is still reloaded so it matches
        // whatever the registry holds now.
        if (!EngineRegistry.unregisterEngine(activity, engine)) {
            postErrorMessage("Unable to reset engine properties: " + engine.getName());
        }

        // Reloads by path, so engine becomes a fresh clone, or becomes null with an empty list if
        // the registry no longer has an entry for the path.
        refreshOptions();
    }

    /**
     * Close a dialog without taking any additional action.
     */
    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * Case-sensitive ordering by String.compareTo; for example "Threads" sorts before "hash"
     * because uppercase letters have lower code points.
     */
    private static int compareOptionNames(UciOption option1, UciOption option2) {
        return option1.getName().compareTo(option2.getName());
    }

    /**
     * Refresh the option values.
     */
    private void refreshOptions() {
        // Cleared before the lookup, so when no engine is found the list shows empty rather than
        // keeping stale rows.
        options.clear();
        engine = EngineRegistry.findEngineByPath(this, executablePath);

        if (engine != null) {
            setTitle(getString(StringIds.enginePropertiesTitle, engine.getName()));
            // Leases are fetched using the registry's engine object, before cloning;
            // ButtonOptionHolder reads this list when rows are built and when buttons are clicked.
            sessions = EngineRegistry.getEngineLeases(this, engine);

            // Edit a copy of the engine configuration.
            engine = engine.clone();
            nameField.setText(engine.getDisplayName());

            // Sort engine options before displaying.
            List<UciOption> engineOptions = engine.getOptions();
            // Sorts the list returned by the clone's getOptions and then adds the same option
            // objects to the adapter's list, so row edits land in the objects that list holds.
            Collections.sort(engineOptions, EnginePropertiesActivity::compareOptionNames);
            options.addAll(engineOptions);
        }

        // Tells the list its previous data is no longer valid, so it redraws from the new
        // contents.
        optionAdapter.notifyDataSetInvalidated();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read settings and display.
        readExecutablePath(getIntent());
        // Views must exist before refreshOptions runs, because it writes into nameField and
        // optionAdapter.
        setupViews();
        refreshOptions();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean superResult;
        MenuInflater inflater;

        inflater = getMenuInflater();
        superResult = super.onCreateOptionsMenu(menu);

        // With a toolbar, the menu was already inflated in setupViews, so only configuration
        // happens here.
        if (toolbar != null) {
            configureMenu(toolbar.getMenu());
        }
        else {
            inflater.inflate(MenuIds.engineProperties, menu);
            configureMenu(menu);
        }

        return superResult;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Routes toolbar clicks through the options-menu handler so both menu sources behave
        // alike.
        return onOptionsItemSelected(item);
    }

    private void configureMenu(Menu menu) {
        ;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == ViewIds.menuSave) {
            if (engine == null) {
                finish();
                return true;
            }
            // The name field is copied into the clone only at save time.
            engine.setFriendlyName(nameField.getText().toString());

            // On failure an error is posted but the screen still finishes, so the edits are not
            // kept in that case.
            if (!EngineRegistry.updateEngine(this, engine)) {
                postErrorMessage("Unable to update engine properties: " + engine.getName());
            }

            finish();
            return true;
        }
        else if (itemId == ViewIds.menuReset) {
            // The dialog cannot be dismissed by back or an outside touch; the positive button
            // resets and the negative button only closes the dialog.
            Activity activity = this;

            (new AlertDialog.Builder(this))
                    .setMessage(StringIds.resetConfirmation)
                    .setCancelable(false)
                    .setPositiveButton(StringIds.confirm,
                            (d, w) -> resetEngineSettings(activity, d, w))
                    .setNegativeButton(StringIds.cancel,
                            EnginePropertiesActivity::dismissDialog)
                    .create()
                    .show();
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Display the options of the engine being edited.
     */
    public class OptionAdapter extends ArrayAdapter<UciOption> {

        public OptionAdapter(Context context, List<UciOption> options) {
            // getView below picks a row layout per option type instead of using this one.
            super(context, LayoutIds.stringOptionRow, options);
        }

        private View bindSpinnerOption(LayoutInflater inflater, View convertView, ViewGroup viewGroup, ComboOption option) {
            // A recycled view is reused only if its tag is a holder of this row type bound to this
            // very option instance, because each holder's listeners write into the option it was
            // built with; otherwise a fresh row is inflated.
            if ((convertView == null) || (convertView.getTag() == null) ||
                    !(convertView.getTag() instanceof SpinnerOptionHolder) ||
                    ((SpinnerOptionHolder) convertView.getTag()).getOption() != option) {
                convertView = inflater.inflate(LayoutIds.comboOptionRow, viewGroup, false);

                SpinnerOptionHolder holder = new SpinnerOptionHolder(option, convertView);
                convertView.setTag(holder);
            }

            SpinnerOptionHolder holder = (SpinnerOptionHolder) convertView.getTag();
            // Refresh runs on every bind, for new and reused rows alike, so the widgets reflect
            // the option's current state.
            holder.refresh();

            return convertView;
        }

        private View bindNumberOption(LayoutInflater inflater, View convertView, ViewGroup viewGroup, SpinOption option) {
            // Same reuse test as bindSpinnerOption, using NumberOptionHolder and the spin option
            // row layout.
            if ((convertView == null) || (convertView.getTag() == null) ||
                    !(convertView.getTag() instanceof NumberOptionHolder) ||
                    ((NumberOptionHolder) convertView.getTag()).getOption() != option) {
                convertView = inflater.inflate(LayoutIds.spinOptionRow, viewGroup, false);

                NumberOptionHolder holder = new NumberOptionHolder(option, convertView);
                convertView.setTag(holder);
            }

            NumberOptionHolder holder = (NumberOptionHolder) convertView.getTag();
            holder.refresh();

            return convertView;
        }

        private View bindTextOption(LayoutInflater inflater, View convertView, ViewGroup viewGroup, StringOption option) {
            if ((convertView == null) || (convertView.getTag() == null) ||
                    !(convertView.getTag() instanceof TextOptionHolder) ||
                    ((TextOptionHolder) convertView.getTag()).getOption() != option) {
                convertView = inflater.inflate(LayoutIds.stringOptionRow, viewGroup, false);

                TextOptionHolder holder = new TextOptionHolder(option, convertView);
                convertView.setTag(holder);
            }

            TextOptionHolder holder = (TextOptionHolder) convertView.getTag();
            holder.refresh();

            return convertView;
        }

        private View bindCheckOption(LayoutInflater inflater, View convertView, ViewGroup viewGroup, CheckOption option) {
            if ((convertView == null) || (convertView.getTag() == null) ||
                    !(convertView.getTag() instanceof CheckOptionHolder) ||
                    ((CheckOptionHolder) convertView.getTag()).getOption() != option) {
                convertView = inflater.inflate(LayoutIds.checkOptionRow, viewGroup, false);

                CheckOptionHolder holder = new CheckOptionHolder(option, convertView);
                convertView.setTag(holder);
            }

            CheckOptionHolder holder = (CheckOptionHolder) convertView.getTag();
            holder.refresh();

            return convertView;
        }

        private View bindButtonOption(LayoutInflater inflater, View convertView, ViewGroup viewGroup, ButtonOption option) {
            if ((convertView == null) || (convertView.getTag() == null) ||
                    !(convertView.getTag() instanceof ButtonOptionHolder) ||
                    ((ButtonOptionHolder) convertView.getTag()).getOption() != option) {
                convertView = inflater.inflate(LayoutIds.buttonOptionRow, viewGroup, false);

                ButtonOptionHolder holder = new ButtonOptionHolder(option, convertView);
                convertView.setTag(holder);
            }

            ButtonOptionHolder holder = (ButtonOptionHolder) convertView.getTag();
            holder.refresh();

            return convertView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // The instanceof chain is checked from top to bottom, so an option matching several
            // types gets the first row kind that matches.
            UciOption option = getItem(position);

            // Bind the updated values to the recycled view.
            if (option instanceof ComboOption) {
                convertView = bindSpinnerOption(inflater, convertView, viewGroup, (ComboOption) option);
            }
            else if (option instanceof StringOption) {
                convertView = bindTextOption(inflater, convertView, viewGroup, (StringOption) option);
            }
            else if (option instanceof CheckOption) {
                convertView = bindCheckOption(inflater, convertView, viewGroup, (CheckOption) option);
            }
            else if (option instanceof ButtonOption) {
                convertView = bindButtonOption(inflater, convertView, viewGroup, (ButtonOption) option);
            }
            else if (option instanceof SpinOption) {
                convertView = bindNumberOption(inflater, convertView, viewGroup, (SpinOption) option);
            }

            return convertView;
        }

        /**
         * Row holder for integer options: shows the name with its allowed range and writes typed
         * numbers that fall within range back into the option.
         */
        public class NumberOptionHolder {

            private final SpinOption option;
            private final TextView label;
            private final EditText input;

            public NumberOptionHolder(SpinOption option, View convertView) {
                this.option = option;
                label = convertView.findViewById(ViewIds.spinOptionLabel);
                input = convertView.findViewById(ViewIds.spinOptionInput);

                // Numeric keyboard only; afterTextChanged still has to validate, since text such
                // as an empty field cannot be parsed.
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                input.addTextChangedListener(
                        new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
                                ;
                            }

                            @Override
                            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                                ;
                            }

                            @Override
                            public void afterTextChanged(Editable editable) {
                                try {
                                    // A parse failure, such as empty text or a number too large
                                    // for an int, throws and is swallowed, leaving the option's
                                    // value as it was.
                                    int value = Integer.parseInt(editable.toString());

                                    // Out-of-range input is ignored: with min 1 and max 20, typing
                                    // "25" keeps the previous value, while "12" is stored.
                                    if ((value >= NumberOptionHolder.this.option.getMinValue()) &&
                                            (value <= NumberOptionHolder.this.option.getMaxValue())) {
                                        NumberOptionHolder.this.option.setValue(value);
                                    }
                                }
                                catch (Exception ignored) {
                                    ;
                                }
                            }
                        });
            }

            public SpinOption getOption() {
                return option;
            }

            @SuppressLint("SetTextI18n")
            public void refresh() {
                // The label string receives the display name, the minimum and the maximum as
                // format arguments.
                label.setText(getString(StringIds.rangeOptionLabel, displayNameFor(getContext(), engine, option),
                        option.getMinValue(), option.getMaxValue()));

                // A specified option shows its current value with a red label; otherwise the
                // default is shown and the label color is left as it was.
                if (option.isSpecified()) {
                    input.setText(Integer.toString(option.getCurrentValue()));
                    label.setTextColor(Color.RED);
                }
                else {
                    input.setText(Integer.toString(option.getDefaultValue()));
                }
            }
        }

        /**
         * Row holder for boolean options, pairing a label with a check box that writes into the
         * option.
         */
        public class CheckOptionHolder {

            private final CheckOption option;
            private final TextView label;
            private final CheckBox checkBox;

            public CheckOptionHolder(CheckOption option, View convertView) {
                this.option = option;
                label = convertView.findViewById(ViewIds.checkOptionLabel);
                checkBox = convertView.findViewById(ViewIds.checkOptionCheckBox);

                // Each change of check state is written into the option, including a change caused
                // by refresh calling setChecked.
                checkBox.setOnCheckedChangeListener(
                        (b, c) -> onCheckChanged(b, c));
            }

            private void onCheckChanged(CompoundButton buttonCompound, boolean isChecked) {
                option.setChecked(isChecked);
            }

            public CheckOption getOption() {
                return option;
            }

            public void refresh() {
                label.setText(displayNameFor(getContext(), engine, option));

                if (option.isSpecified()) {
                    checkBox.setChecked(option.isChecked());
                    label.setTextColor(Color.RED);
                }
                else {
                    checkBox.setChecked(option.isDefaultChecked());
                }
            }
        }

        public class ButtonOptionHolder {

            private final ButtonOption option;
            private final Button button;

            public ButtonOptionHolder(ButtonOption option, View convertView) {
                this.option = option;
                button = convertView.findViewById(ViewIds.buttonOptionButton);

                // Evaluated once when the holder is built, not on refresh: the button is enabled
                // only when at least one leased session exists.
                button.setEnabled((sessions != null) && (sessions.size() > 0));
                button.setOnClickListener(
                        (btn) -> onButtonClicked(btn));
            }

            private void onButtonClicked(View view) {
                // Sends this option to each leased session's engine right away; this method does
                // not touch the saved configuration.
                if (sessions != null) {
                    for (EngineSearch session : sessions) {
                        session.getEngine().setOptions(option);
                    }
                }
            }

            public ButtonOption getOption() {
                return option;
            }

            public void refresh() {
                button.setText(displayNameFor(getContext(), engine, option));
            }
        }

        public class SpinnerOptionHolder {

            private final ComboOption option;
            private final TextView label;
            private final Spinner spinner;

            public SpinnerOptionHolder(ComboOption option, View convertView) {
                this.option = option;
                label = convertView.findViewById(ViewIds.comboOptionLabel);
                spinner = convertView.findViewById(ViewIds.comboOptionSpinner);

                // The spinner lists the option's allowed values in their given order, so spinner
                // positions match indexes into getValues().
                ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(
                        getContext(), LayoutIds.spinnerItem, option.getValues());
                spinner.setAdapter(spinnerAdapter);

                spinner.setOnItemSelectedListener(
                        new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                                // A selected item that is not a String makes the option reset; a
                                // String selection becomes the option's value.
                                if ((spinner.getSelectedItem() == null) ||
                                        !(spinner.getSelectedItem() instanceof String)) {
                                    SpinnerOptionHolder.this.option.reset();
                                }
                                else {
                                    SpinnerOptionHolder.this.option.setValue(
                                            (String) spinner.getSelectedItem());
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> adapterView) {
                                SpinnerOptionHolder.this.option.reset();
                            }
                        });
            }

            private int selectedIndex() {
                // Stays -1 when the shown value is not among the allowed values.
                int index = -1;
                String value = option.getDefaultValue();

                if (option.isSpecified()) {
                    value = option.getCurrentValue();
                }

                // Scans every entry without stopping, so with duplicate entries the last match
                // wins; for example, values {"a","b","b"} and value "b" give 2.
                for (int ix = 0; ix < option.getValues().length; ++ix) {
                    if (value.equals(option.getValues()[ix])) {
                        index = ix;
                    }
                }

                return index;
            }

            public ComboOption getOption() {
                return option;
            }

            public void refresh() {
                label.setText(displayNameFor(getContext(), engine, option));

                if (option.isSpecified()) {
                    label.setTextColor(Color.RED);
                }

                // Update the currently selected spinner value.
                int selected = selectedIndex();
                // On -1, the spinner keeps whatever it was already showing.
                if (selected >= 0) {
                    spinner.setSelection(selected);
                }
            }
        }

        public class TextOptionHolder {

            private final StringOption option;
            private final TextView label;
            private final EditText input;

            public TextOptionHolder(StringOption option, View convertView) {
                this.option = option;
                label = convertView.findViewById(ViewIds.stringOptionLabel);
                input = convertView.findViewById(ViewIds.stringOptionInput);

                input.addTextChangedListener(
                        new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
                                ;
                            }

                            @Override
                            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                                ;
                            }

                            @Override
                            public void afterTextChanged(Editable editable) {
                                try {
                                    // Every edit is stored exactly as typed, including an empty
                                    // string; any exception from setValue is ignored and leaves
                                    // the previous value in place.
                                    TextOptionHolder.this.option.setValue(editable.toString());
                                }
                                catch (Exception exception) {
                                    ;
                                }
                            }
                        });
            }

            public StringOption getOption() {
                return option;
            }

            public void refresh() {
                label.setText(displayNameFor(getContext(), engine, option));

                // Follows the same rule as the other holders: the current value with a red label
                // when specified, otherwise the default.
                if (option.isSpecified()) {
                    input.setText(option.getCurrentValue());
                    label.setTextColor(Color.RED);
                }
                else {
                    input.setText(option.getDefaultValue());
                }
            }
        }
    }
}
