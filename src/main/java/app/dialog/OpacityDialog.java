/*
 * Edits four board-opacity preferences, one for each pairing of editor or openings mode with
 * portrait or landscape. Four spinners share one list of percentage labels. onCreate builds the
 * labels, preselects each spinner from the stored value, and attaches listeners that write a value
 * back whenever a spinner reports a selection. Done only closes, because changes are already
 * saved. Values move between the stored fraction and the label text by scaling by 100.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;

import app.chess.AppSettings;
import app.chess.R;

import app.ui.adapters.StringArrayAdapter;

import java.util.ArrayList;
import java.util.List;

import app.display.AppMode;
import app.board.Orientation;
import app.display.Preferences;

public class OpacityDialog extends BaseDialog {
    /**
     * Eleven labels, "50%" to "100%" in steps of 5. A label's position is the spinner position,
     * and its text is parsed back into the value.
     */
    private final List<String> percentLabels = new ArrayList<>();

    public OpacityDialog(Context context, AppSettings prefs) {
        super(context, prefs);
    }

    /**
     * Turns the stored fraction into a label and returns its position: 0.75 becomes 75, then
     * "75%", at index 5. The cast truncates, and a value off the 5% grid or below 50% gets -1 from
     * indexOf.
     */
    private int indexForValue(AppMode appMode, Orientation orientation) {
        // Scale the value
        int pct = (int)(Preferences.getOpacity(getContext(), appMode, orientation) * 100.0f);
        String pctLabel = Integer.toString(pct) + "%";
        return percentLabels.indexOf(pctLabel);
    }

    private void onCancelClicked(View view) {
        dismiss();
    }

    /**
     * Reverses indexForValue: it strips the trailing percent sign and divides by 100, so "60%" at
     * index 2 is stored as 0.6 for the given mode and orientation.
     */
    private void applyValue(int idx, AppMode appMode, Orientation orientation) {
        String label = percentLabels.get(idx);
        int pct = Integer.parseInt(label.substring(0, label.length()-1));
        float value = (float)pct / 100.0f;
        Preferences.setOpacity(getContext(), appMode, orientation, value);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_opacity);
        setTitle(R.string.dlg_board_opacity);

        // Load the labels
        for (int pct = 50; pct <= 100; pct += 5) {
            // The labels must exist before the adapters and the setSelection calls below read
            // them.
            percentLabels.add(Integer.toString(pct) + "%");
        }

        Spinner editBrdPort = findViewById(R.id.opacitySpinEditBrdPort);
        Spinner editBrdLand = findViewById(R.id.opacitySpinEditBrdLand);
        Spinner openBrdPort = findViewById(R.id.opacitySpinOpenBrdPort);
        Spinner openBrdLand = findViewById(R.id.opacitySpinOpenBrdLand);
        Button doneButton = findViewById(R.id.buttonOpacityDone);

        editBrdPort.setAdapter(new StringArrayAdapter(getContext(), percentLabels));
        editBrdLand.setAdapter(new StringArrayAdapter(getContext(), percentLabels));
        openBrdPort.setAdapter(new StringArrayAdapter(getContext(), percentLabels));
        openBrdLand.setAdapter(new StringArrayAdapter(getContext(), percentLabels));

        // Set initial values
        editBrdPort.setSelection(indexForValue(AppMode.EDITOR, Orientation.PORTRAIT));
        editBrdLand.setSelection(indexForValue(AppMode.EDITOR, Orientation.LANDSCAPE));
        openBrdPort.setSelection(indexForValue(AppMode.OPENINGS, Orientation.PORTRAIT));
        openBrdLand.setSelection(indexForValue(AppMode.OPENINGS, Orientation.LANDSCAPE));

        editBrdPort.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                applyValue(position, AppMode.EDITOR, Orientation.PORTRAIT);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        editBrdLand.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                applyValue(position, AppMode.EDITOR, Orientation.LANDSCAPE);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        openBrdPort.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                applyValue(position, AppMode.OPENINGS, Orientation.PORTRAIT);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        openBrdLand.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                applyValue(position, AppMode.OPENINGS, Orientation.LANDSCAPE);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // Done only dismisses, since every change was already written by the spinner listeners.
        doneButton.setOnClickListener(view -> onCancelClicked(view));
    }
}
