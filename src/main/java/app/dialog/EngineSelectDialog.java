/*
 * Lets the user pick which engine plays a given role. showFor opens the dialog, records the game
 * and role, shows the role name and the role's current engine, and loads every registered engine
 * into a spinner. OK hands the chosen entry to the game's setEngine for the stored role, and
 * Cancel only closes. The engines and labels lists stay index-aligned, so a spinner position maps
 * directly to a config.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import app.chess.AppSettings;
import app.chess.LabelText;
import app.chess.R;

import app.chess.game.BaseGame;

import app.engine.EngineRegistry;
import app.engine.EngineRole;

import app.engine.options.EngineConfig;

import java.util.ArrayList;
import java.util.List;

public class EngineSelectDialog extends BaseDialog {
    private EditText nameField;
    private EditText detailField;
    private Spinner choiceSpinner;

    private ArrayAdapter<String> choiceAdapter;

    /**
     * Spinner labels: entry i is the display name of engines entry i, and the adapter built in
     * onCreate reads this same list.
     */
    private final List<String> labels = new ArrayList<>();
    private final List<EngineConfig> engines = new ArrayList<>();

    /**
     * Both are null until showFor stores them, and the OK listener reads them.
     */
    private BaseGame controller;
    private EngineRole target;

    private final View.OnClickListener okListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int idx = choiceSpinner.getSelectedItemPosition();
            // A position of -1 (nothing selected) or one past the loaded list skips the switch,
            // and the dialog just closes.
            if ((idx >= 0) && (idx < engines.size())) {
                // Switch engine
                prefs.trackEvent("board_event", "change_engine");
                controller.setEngine(target, engines.get(idx));
            }
            dismiss();
        }
    };

    private void onCancelClicked(View view) {
        dismiss();
    }

    private final View.OnClickListener cancelListener = view -> onCancelClicked(view);

    public EngineSelectDialog(Context context, AppSettings prefs) {
        super(context, prefs);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_engine_select);
        setTitle(R.string.dlg_choose_engine);

        nameField = findViewById(R.id.editTextEngEditName);
        detailField = findViewById(R.id.editTextEngEditValue);
        choiceSpinner = findViewById(R.id.spinnerEngVal);
        Button okButton = findViewById(R.id.buttonEngSelectOK);
        Button cancelButton = findViewById(R.id.buttonEngSelectCancel);

        choiceAdapter = new ArrayAdapter<>(getContext(), R.layout.sumi_simple_spinner_item, labels);
        choiceAdapter.setDropDownViewResource(R.layout.sumi_simple_spinner_dropdown_item);

        choiceSpinner.setAdapter(choiceAdapter);

        okButton.setOnClickListener(okListener);
        cancelButton.setOnClickListener(cancelListener);
    }

    public void showFor(BaseGame controller, EngineRole target) {
        // show() comes first because it runs onCreate on first display, which binds the fields,
        // adapter and spinner used below.
        super.show();
        this.controller = controller;
        this.target = target;
        nameField.setText(LabelText.getPlayerRoleName(getContext(), target));
        detailField.setText(controller.getEngineName(target));

        // The preselected entry is the registry's default engine, not the engine the game
        // currently uses for this role.
        EngineConfig activeEngine = EngineRegistry.getDefaultEngine(getContext());
        int matchIndex = 0;
        int focusIndex = 0;

        // Load the list of available engines
        List<EngineConfig> configs = EngineRegistry.getEngines(getContext());
        // The clone of each registry config is stored, and that clone is what setEngine receives.
        // Example: registry [A, B, C] with default B gives focusIndex 1; with no match it stays 0,
        // the first entry.
        for (EngineConfig config : configs) {
            EngineConfig copy = config.clone();
            engines.add(copy);
            labels.add(copy.getDisplayName());
            if (copy.equals(activeEngine)) {
                focusIndex = matchIndex;
            }
            matchIndex++;
        }

        // Update the spinner
        choiceAdapter.notifyDataSetChanged();
        if (focusIndex != -1) {
            choiceSpinner.setSelection(focusIndex);
        }
    }
}
