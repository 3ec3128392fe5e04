/*
 * Collects a skill level and an opening book for starting a game with a given engine. showWith
 * opens the dialog, shows the role and engine name, and fills the level spinner from the engine's
 * skill range. It also fills the book spinner with a leading "none" entry followed by every book
 * from OpeningBookManager. OK finds the chosen book again by name and passes role, engine, book
 * and level to the SetupListener; Cancel closes without calling it.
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

import app.engine.EngineRole;

import app.engine.options.EngineConfig;

import app.search.OpeningBook;
import app.search.OpeningBookManager;

import app.ui.adapters.NumberItem;
import app.ui.adapters.NumberRangeAdapter;

import java.util.ArrayList;
import java.util.List;

public class NewGameDialog2 extends BaseDialog {

    private EditText timeInput;
    private EditText nameInput;
    private Spinner firstSpinner;
    private Spinner secondSpinner;

    /**
     * spinnerAdapter reads timeOptions and secondAdapter reads labels; showWith is the only place
     * that fills either list.
     */
    private NumberRangeAdapter spinnerAdapter;
    private ArrayAdapter<String> secondAdapter;
    private SetupListener setupListener;

    private EngineRole role;
    private EngineConfig engine;

    private final List<NumberItem> timeOptions = new ArrayList<>();
    private final List<String> labels = new ArrayList<>();

    private void onOkClicked(View view) {
        // The selected item's value is the level; an engine with no skill level has a single
        // placeholder item valued -1.
        int searchDepth = ((NumberItem)firstSpinner.getSelectedItem()).getValue();
        OpeningBook book = null;

        // Find the corresponding book
        if(secondSpinner.getSelectedItemPosition() > 0)
        {
            String name = (String) secondSpinner.getSelectedItem();
            List<OpeningBook> libs = OpeningBookManager.getBooks(getContext());
            for(OpeningBook lib : libs)
            {
                if(lib.getName().equals(name))
                {
                    book = lib;
                    break;
                }
            }
        }

        if(this.setupListener != null)
        {
            this.setupListener.onSetup(role, engine, book, searchDepth);
        }

        dismiss();
    }

    private void onCancelClicked(View view) {
        dismiss();
    }

    private final View.OnClickListener okListener = view -> onOkClicked(view);

    private final View.OnClickListener cancelListener = view -> onCancelClicked(view);

    public NewGameDialog2(Context context, AppSettings prefs) {
        super(context, prefs);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_new_game);
        setTitle(R.string.dlg_new_game_title);

        nameInput = findViewById(R.id.editTextNewEditEngine);
        timeInput = findViewById(R.id.editTextNewEditName);
        firstSpinner = findViewById(R.id.spinnerNewVal1);
        secondSpinner = findViewById(R.id.spinnerNewVal2);
        Button okButton = findViewById(R.id.buttonNewOK);
        Button cancelButton = findViewById(R.id.buttonNewCancel);

        spinnerAdapter = new NumberRangeAdapter(getContext(), false, timeOptions);

        firstSpinner.setAdapter(spinnerAdapter);

        secondAdapter = new ArrayAdapter<>(getContext(), R.layout.sumi_simple_spinner_item, labels);
        secondAdapter.setDropDownViewResource(R.layout.sumi_simple_spinner_dropdown_item);

        secondSpinner.setAdapter(secondAdapter);

        okButton.setOnClickListener(okListener);
        cancelButton.setOnClickListener(cancelListener);
    }

    public void showWith(EngineRole role, EngineConfig engine, OpeningBook selectedBook, int searchDepth, NewGameDialog2.SetupListener setupListener) {
        // show() first runs onCreate, which binds the views and adapters filled below.
        super.show();
        this.role = role;
        this.engine = engine;
        this.setupListener = setupListener;

        nameInput.setText(LabelText.getPlayerRoleName(getContext(), role));
        // timeInput holds the engine's display name and nameInput the role name.
        timeInput.setText(engine.getDisplayName());

        int bestIndex = 0;
        int foundIndex = -1;

        if(engine.hasSkillLevel()) {
            // Initialize the level spinner
            int minDepth = engine.getSkillLevelMin();
            int maxDepth = engine.getSkillLevelMax();

            // One item per level, both bounds included. Example: min 1, max 5 and searchDepth 3
            // give five items and foundIndex 2; a depth outside the range makes no setSelection
            // call.
            for (int depth = minDepth; depth <= maxDepth; depth++) {
                timeOptions.add(new NumberItem(getContext(), depth, minDepth, maxDepth));
                if (searchDepth == depth) {
                    foundIndex = bestIndex;
                }
                bestIndex++;
            }

            // Update the spinner
            spinnerAdapter.notifyDataSetChanged();
            if (foundIndex != -1) {
                firstSpinner.setSelection(foundIndex);
            }
        }
        else
        {
            // An engine without a skill level gets a single item valued -1, labelled as
            // unavailable.
            timeOptions.add(new NumberItem(-1, getContext().getString(R.string.msg_menu_unavailable)));
            spinnerAdapter.notifyDataSetChanged();
            firstSpinner.setSelection(0);
        }

        // Load list of libraries
        bestIndex = 1;
        foundIndex = 0;

        labels.add( getContext().getString(R.string.opening_book_none) );

        List<OpeningBook> booklist = OpeningBookManager.getBooks(getContext());
        for (OpeningBook entry : booklist) {
            labels.add(entry.getName());

            if(entry.equals(selectedBook)) {
                foundIndex = bestIndex;
            }

            bestIndex++;
        }

        // Update the spinner
        secondAdapter.notifyDataSetChanged();
        if (foundIndex != -1) {
            secondSpinner.setSelection(foundIndex);
        }
    }

    /**
     * Receives the final choice: searchDepth is -1 when the engine has no skill level, and book is
     * null for none.
     */
    public interface SetupListener {
        void onSetup(EngineRole role, EngineConfig engine, OpeningBook book, int searchDepth);
    }
}
