/*
 * Lets the user pick the engine level for one role in a game. showFor fills the role label and
 * engine name, and fills a spinner with every level from the game's minimum to its maximum,
 * preselecting the current one. The apply button writes the chosen level back to the game and logs
 * an analytics event, and both buttons close the dialog.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import app.engine.EngineRole;

import app.chess.game.BaseGame;

import app.chess.AppSettings;
import app.chess.LabelText;
import app.chess.LayoutIds;
import app.chess.StringIds;
import app.chess.ViewIds;

import app.ui.adapters.NumberItem;
import app.ui.adapters.NumberRangeAdapter;

import java.util.ArrayList;
import java.util.List;

public class DifficultyDialog extends BaseDialog {

	private final List<NumberItem> levels = new ArrayList<>();

	private BaseGame game;
	private EngineRole position;

	private EditText detailEdit;
	private EditText nameEdit;
	private Spinner levelSpinner;
	private NumberRangeAdapter levelAdapter;

	private final View.OnClickListener applyListener = view -> onApplyClicked(view);

	private final View.OnClickListener cancelListener = view -> onCancelClicked(view);

	public DifficultyDialog(Context context, AppSettings settings) {
		super(context, settings);
	}

	private void onApplyClicked(View view) {
		NumberItem selected = (NumberItem) levelSpinner.getSelectedItem();
		// The level changes only when an item is selected and the game allows a change for this
		// role; otherwise the dialog just closes.
		if ((selected != null) && game.canSetEngineLevel(position)) {
			this.prefs.trackEvent("board_event", "change_difficulty");
			game.setEngineLevel(position, selected.getValue());
		}
		this.dismiss();
	}

	private void onCancelClicked(View view) {
		this.dismiss();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(LayoutIds.dialog_difficulty);
		this.setTitle(StringIds.difficulty_title);

		detailEdit = this.findViewById(ViewIds.difficulty_role);
		nameEdit = this.findViewById(ViewIds.difficulty_engine_name);
		levelSpinner = this.findViewById(ViewIds.difficulty_level);

		Button applyButton = this.findViewById(ViewIds.difficulty_apply_button);
		Button cancelButton = this.findViewById(ViewIds.difficulty_cancel_button);

		levelAdapter = new NumberRangeAdapter(this.getContext(), false, levels);
		levelSpinner.setAdapter(levelAdapter);

		applyButton.setOnClickListener(applyListener);
		cancelButton.setOnClickListener(cancelListener);
	}

	public void showFor(BaseGame game, EngineRole role) {
		// show runs first because onCreate runs on the first show, and the views used below are
		// only looked up there.
		super.show();
		this.game = game;
		this.position = role;
		detailEdit.setText(LabelText.getPlayerRoleName(getContext(), role));
		nameEdit.setText(game.getEngineName(role));
		int minLevel = game.getEngineMinLevel(role);
		int maxLevel = game.getEngineMaxLevel(role);

		// Stays -1 when the current level lies outside the range, which leaves the spinner's
		// selection untouched. Example: min 0, max 20 and current 5 give 21 items and position 5.
		int targetPosition = -1;
		int i = 0;
		for (int level = minLevel; level <= maxLevel; level++) {
			levels.add(new NumberItem(this.getContext(), level, minLevel, maxLevel));
			if (game.getEngineCurrentLevel(role) == level) {
				targetPosition = i;
			}
			i++;
		}
		levelAdapter.notifyDataSetChanged();
		if (targetPosition != -1) {
			levelSpinner.setSelection(targetPosition);
		}
	}

}
