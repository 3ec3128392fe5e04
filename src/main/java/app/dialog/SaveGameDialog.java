/*
 * Lets the user name a saved engine setup, then choose an engine, its skill level and an optional
 * opening book, and hands these choices to a SaveCallback. showFor fills the book list and the
 * engine adapter. Selecting an engine calls onSaveSelected, which copies the engine's display name
 * into the name field and rebuilds the level list through refreshLevels. The save button resolves
 * the chosen book by name and calls the callback before closing the dialog.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import app.engine.EngineRegistry;

import app.engine.options.EngineConfig;

import app.chess.LayoutIds;
import app.chess.StringIds;
import app.chess.ViewIds;

import java.util.ArrayList;
import java.util.List;

import app.search.OpeningBook;
import app.search.OpeningBookManager;

import app.ui.adapters.NumberItem;
import app.ui.adapters.NumberRangeAdapter;
import app.ui.adapters.SimpleTextAdapter;

public class SaveGameDialog extends BaseDialog {

	/**
	 * Backing list of levelAdapter. refreshLevels clears and refills it in place, and the adapter
	 * picks up the change after notifyDataSetChanged.
	 */
	private final List<NumberItem> levels = new ArrayList<>();
	/**
	 * Position 0 holds the no_book label; showFor adds the book names after it.
	 */
	private final List<String> gameNames = new ArrayList<>();

	private EngineConfig savedGame;
	private NumberRangeAdapter levelAdapter;
	private SimpleTextAdapter typeAdapter;
	private ArrayAdapter<String> gameAdapter;
	private SaveCallback callback;

	private EditText nameEdit;
	private Spinner levelSpinner;
	private Spinner gameSpinner;

	public interface SaveCallback {
		void onSave(String name, EngineConfig game, OpeningBook dictionary, int level);
	}

	public SaveGameDialog(Context context) {
		// Passes null settings, and this dialog never reads the settings field.
		super(context, null);
	}

	private void onCancelClicked(View view) {
		this.dismiss();
	}

	private void onSaveSelected(EngineConfig savedGame) {
		this.savedGame = savedGame;
		nameEdit.setText((savedGame != null) ? savedGame.getDisplayName() : "");
		refreshLevels();
	}

	private void refreshLevels() {
		levels.clear();
		int targetPosition = -1;
		int i = 0;
		// When no engine is selected, or the engine has no skill level, the list gets one
		// placeholder item with value -1, and the save listener passes that value on as the level.
		if ((savedGame != null) && savedGame.hasSkillLevel()) {
			int minLevel = savedGame.getSkillLevelMin();
			int maxLevel = savedGame.getSkillLevelMax();
			int currentLevel = savedGame.getSkillLevel();
			// Example: min 1, max 8 and current 3 give items 1 to 8 with position 2 selected. A
			// current level outside the range means no selection is set here.
			for (int level = minLevel; level <= maxLevel; level++) {
				levels.add(new NumberItem(this.getContext(), level, minLevel, maxLevel));
				if (level == currentLevel) {
					targetPosition = i;
				}
				i++;
			}
			levelAdapter.notifyDataSetChanged();
			if (targetPosition != -1) {
				levelSpinner.setSelection(targetPosition);
			}
		} else {
			levels.add(new NumberItem(-1, getContext().getString(StringIds.level_not_available)));
			levelAdapter.notifyDataSetChanged();
			levelSpinner.setSelection(0);
		}
	}

	private final View.OnClickListener saveListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			String name = nameEdit.getText().toString();
			int level = ((NumberItem) levelSpinner.getSelectedItem()).getValue();
			OpeningBook book = null;
			// Position 0 is the no-book entry, so only a later position looks up a book. The first
			// book whose name equals the selected text is used, and null is passed if none
			// matches.
			if (gameSpinner.getSelectedItemPosition() > 0) {
				String bookName = (String) gameSpinner.getSelectedItem();
				for (OpeningBook candidate : OpeningBookManager.getBooks(getContext())) {
					if (candidate.getName().equals(bookName)) {
						book = candidate;
						break;
					}
				}
			}
			// Without a callback the dialog closes without saving anything.
			if (callback != null) {
				callback.onSave(name, savedGame, book, level);
			}
			SaveGameDialog.this.dismiss();
		}
	};

	private final View.OnClickListener cancelListener = view -> onCancelClicked(view);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(LayoutIds.dialog_save_game);
		this.setTitle(StringIds.save_game_title);

		nameEdit = findViewById(ViewIds.save_game_name);
		Spinner typeSpinner = findViewById(ViewIds.save_game_engine);
		levelSpinner = findViewById(ViewIds.save_game_level);
		gameSpinner = findViewById(ViewIds.save_game_book);

		Button saveButton = findViewById(ViewIds.save_game_save_button);
		Button cancelButton = findViewById(ViewIds.save_game_cancel_button);

		levelAdapter = new NumberRangeAdapter(this.getContext(), false, levels);
		levelSpinner.setAdapter(levelAdapter);

		typeAdapter = new SimpleTextAdapter(this.getContext());
		typeSpinner.setAdapter(typeAdapter);
		typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				onSaveSelected((EngineConfig) typeAdapter.getItem(position));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				onSaveSelected(null);
			}
		});

		gameAdapter = new ArrayAdapter<String>(this.getContext(), LayoutIds.spinner_item, gameNames);
		gameAdapter.setDropDownViewResource(LayoutIds.spinner_dropdown_item);
		gameSpinner.setAdapter(gameAdapter);

		saveButton.setOnClickListener(saveListener);
		cancelButton.setOnClickListener(cancelListener);
	}

	public void showFor(SaveCallback callback) {
		// show comes first so that onCreate has built the views and adapters this method fills.
		super.show();
		this.callback = callback;

		gameNames.add(getContext().getString(StringIds.no_book));
		for (OpeningBook book : OpeningBookManager.getBooks(getContext())) {
			gameNames.add(book.getName());
		}
		gameAdapter.notifyDataSetChanged();

		// The engines go to the type adapter. The spinner's selection listener, not this method,
		// fills the name field and the level list.
		typeAdapter.setItems(EngineRegistry.getEngines(getContext()));
	}

}
