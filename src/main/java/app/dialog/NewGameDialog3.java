/*
 * Offers the user and every registered engine for each colour. On Start it builds EnginePlayer
 * objects for the engine sides and hands them, the options and the clock to
 * AppSettings.startLocalGame. onCreate fills the parallel labels and players lists and wires the
 * buttons, and onStartClicked reads the spinner positions back as indexes into players. fen is
 * null for the start position and also picks the title.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import app.chess.AppSettings;
import app.chess.LayoutIds;
import app.chess.StringIds;
import app.chess.ViewIds;

import app.chess.game.EnginePlayer;

import app.engine.EngineRegistry;
import app.engine.EngineRole;

import app.engine.options.EngineConfig;

import app.search.OpeningBookManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts a local game: each side is the user or an engine, with colour, clock and training
 * options, from the start position or from the given FEN.
 */
public class NewGameDialog3 extends BaseDialog {

	/**
	 * Null means the start position; the value is passed unchanged to startLocalGame.
	 */
	private final String fen;

	/**
	 * labels and players are parallel lists indexed by spinner position. Position 0 is the user
	 * (a null config).
	 */
	private final List<String> labels = new ArrayList<>();
	private final List<EngineConfig> players = new ArrayList<>();

	private Spinner whiteSpinner;
	private Spinner blackSpinner;
	private CheckBox randomCheck;
	private CheckBox timedCheck;
	private CheckBox trainingCheck;
	private EditText minutesEdit;
	private EditText incrementEdit;

	public NewGameDialog3(Context context, AppSettings settings) {
		this(context, settings, null);
	}

	public NewGameDialog3(Context context, AppSettings settings, String fen) {
		super(context, settings);
		this.fen = fen;
	}

	/**
	 * A null result stands for the user on that side. Engine players all use the opening book
	 * selected at the time of the click.
	 */
	private EnginePlayer createPlayer(int position, EngineRole role) {
		EngineConfig config = players.get(position);
		return config != null ? new EnginePlayer(getContext(), role, config, OpeningBookManager.getSelectedBook(getContext())) : null;
	}

	/**
	 * Text that is not a number gives the fallback value.
	 */
	private static int parseNumber(EditText edit, int fallback) {
		try {
			// An empty field, text with letters or a number beyond the int range all throw
			// NumberFormatException; negative numbers pass through unchanged.
			return Integer.parseInt(edit.getText().toString());
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	private void onStartClicked(View v) {
		EnginePlayer white = createPlayer(whiteSpinner.getSelectedItemPosition(), EngineRole.WHITE_PLAYER);
		EnginePlayer black = createPlayer(blackSpinner.getSelectedItemPosition(), EngineRole.BLACK_PLAYER);
		// Unparsable fields fall back to 5 minutes and an increment of 0.
		int minutes = parseNumber(minutesEdit, 5);
		int increment = parseNumber(incrementEdit, 0);
		dismiss();
		settings.startLocalGame(fen, white, black, randomCheck.isChecked(), timedCheck.isChecked(), trainingCheck.isChecked(), minutes, increment);
	}

	private void onCancelClicked(View v) {
		dismiss();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.dialog_new_local_game);
		setTitle(fen != null ? StringIds.new_game_from_position_title : StringIds.new_local_game_title);
		whiteSpinner = findViewById(ViewIds.new_local_white);
		blackSpinner = findViewById(ViewIds.new_local_black);
		randomCheck = findViewById(ViewIds.new_local_random);
		timedCheck = findViewById(ViewIds.new_local_timed);
		trainingCheck = findViewById(ViewIds.new_local_training);
		minutesEdit = findViewById(ViewIds.new_local_minutes);
		incrementEdit = findViewById(ViewIds.new_local_increment);
		Button startButton = findViewById(ViewIds.new_local_start);
		Button cancelButton = findViewById(ViewIds.new_local_cancel);

		labels.add(getContext().getString(StringIds.player_human));
		players.add(null);
		int defaultIndex = 0;
		EngineConfig defaultEngine = EngineRegistry.getDefaultEngine(getContext());
		for (EngineConfig config : EngineRegistry.getEngines(getContext())) {
			if (config.equals(defaultEngine)) {
				// players.size() before the add is the index this config gets. With engines A and
				// B and B as the default, the user is 0, A is 1 and B gets 2. If no engine equals
				// the default, defaultIndex stays 0, which is the user.
				defaultIndex = players.size();
			}
			players.add(config);
			labels.add(config.getDisplayName());
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), LayoutIds.spinner_item, labels);
		adapter.setDropDownViewResource(LayoutIds.spinner_dropdown_item);
		// Both spinners share one adapter over the same labels, so their positions index players
		// in the same way.
		whiteSpinner.setAdapter(adapter);
		blackSpinner.setAdapter(adapter);
		// As in the default game: the user plays white against the default engine.
		whiteSpinner.setSelection(0);
		blackSpinner.setSelection(defaultIndex);

		startButton.setOnClickListener(this::onStartClicked);
		cancelButton.setOnClickListener(this::onCancelClicked);
	}
}
