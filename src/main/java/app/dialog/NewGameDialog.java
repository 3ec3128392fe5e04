/*
 * Collects the options for seeking a new game on a connected server that accepts challenges.
 * onCreate lists those servers in a spinner and sets default field values. Selecting a server
 * calls fillFields, which copies values from that server into the color spinner, number fields and
 * checkboxes. The start button parses the fields, stores depth, time limit and rating bounds on
 * the chosen server and passes everything to AppSettings.startSeekGame. The rated checkbox also
 * shows or hides the options panel.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.chess.AppSettings;
import app.chess.LayoutIds;
import app.chess.StringIds;
import app.chess.ViewIds;

import java.util.ArrayList;
import java.util.List;

import app.chess.server.ChessServer;

import chess.PieceColor;

public class NewGameDialog extends BaseDialog {

	private final static String TAG = NewGameDialog.class.getSimpleName();

	/**
	 * Kept parallel to games: index i in both lists refers to the same server.
	 */
	private final List<String> gameNames = new ArrayList<>();
	private final List<ChessServer> games = new ArrayList<>();

	private Spinner gameSpinner;
	private Spinner colorSpinner;
	private LinearLayout optionsPanel;
	private TextView depthView;
	private TextView timeLimitView;
	private TextView minView;
	private TextView maxView;
	private CheckBox ratedCheck;
	private CheckBox hintCheck;
	private CheckBox undoCheck;

	private final View.OnClickListener startClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String gameName = (String) gameSpinner.getSelectedItem();
			String timeName = (String) colorSpinner.getSelectedItem();
			// Relies on the labels built in onCreate. Any text that is neither the none label nor
			// the white label maps to BLACK.
			PieceColor color = timeName.equals(getContext().getString(StringIds.color_none)) ? PieceColor.NONE : timeName.equals(getContext().getString(StringIds.color_white)) ? PieceColor.WHITE : PieceColor.BLACK;
			int searchDepth = 0;
			try {
				searchDepth = Integer.parseInt(depthView.getText().toString());
			} catch (Exception e) {
				// An empty or unparsable depth falls back to 5, while the other number fields keep
				// the value they were initialised with.
				searchDepth = 5;
			}
			int timeLimit = 0;
			try {
				timeLimit = Integer.parseInt(timeLimitView.getText().toString());
			} catch (Exception e) {
				// keep the default value
			}
			int minRating = 0;
			try {
				minRating = Integer.parseInt(minView.getText().toString());
			} catch (Exception e) {
				// keep the default value
			}
			// A parse failure leaves 9999 here, while the minimum rating and the time limit stay
			// at 0.
			int maxRating = 9999;
			try {
				maxRating = Integer.parseInt(maxView.getText().toString());
			} catch (Exception e) {
				// keep the default value
			}
			boolean ratedMatch = ratedCheck.isChecked();
			boolean tipsAllowed = hintCheck.isChecked();
			boolean undoAllowed = undoCheck.isChecked();
			// An inverted range keeps the maximum and drops the minimum: min 1500 with max 1200
			// becomes 0 and 1200.
			if (minRating > maxRating) {
				minRating = 0;
			}
			// The dialog closes before the server lookup, so it closes even when no server
			// matches.
			NewGameDialog.this.dismiss();
			if (settings != null) {
				// The server is found through the index of its name, so duplicate names resolve to
				// the first matching server. With no server listed there is nothing to start.
				int index = gameNames.indexOf(gameName);
				ChessServer server = index >= 0 ? games.get(index) : null;
				if (server != null) {
					server.setSearchDepth(searchDepth);
					server.setTimeLimit(timeLimit);
					server.setMinRating(minRating);
					server.setMaxRating(maxRating);
					settings.startSeekGame(server, color, ratedMatch, tipsAllowed, undoAllowed, searchDepth, timeLimit, minRating, maxRating);
				}
			}
		}
	};

	private final View.OnClickListener cancelListener = view -> onCancelClicked(view);

	private final AdapterView.OnItemSelectedListener selectListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// Ignores positions that fall outside the server list.
			if ((position >= 0) && (position < games.size())) {
				fillFields(games.get(position));
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	};

	private final CompoundButton.OnCheckedChangeListener toggleListener = (buttonView, isChecked) -> onToggleChanged(buttonView, isChecked);

	public NewGameDialog(Context context, AppSettings settings) {
		super(context, settings);
	}

	private int colorToIndex(PieceColor color) {
		// The indexes follow the order of colorList in onCreate (none 0, white 1, black 2); NONE
		// and any other color map to 0.
		switch (color) {
			case WHITE:
				return 1;
			case BLACK:
				return 2;
			default:
				return 0;
		}
	}

	private void onCancelClicked(View view) {
		this.dismiss();
	}

	private void onToggleChanged(CompoundButton compoundButton, boolean isChecked) {
		setOptionsVisible(isChecked);
	}

	@SuppressLint("SetTextI18n")
	private void fillFields(ChessServer server) {

		colorSpinner.setSelection(colorToIndex(server.getDefaultColor()));
		depthView.setText(Integer.toString(server.getChallengeCount()));
		timeLimitView.setText(Integer.toString(server.getPendingCount()));
		// The rated box can be edited only when the server is both ready and registered. Otherwise
		// it is disabled and its checked state follows isReady.
		if ((server.isReady()) && (server.isRegistered())) {
			ratedCheck.setEnabled(true);
			// toggleListener is already attached, so changing the checked state here also shows or
			// hides the options panel.
			ratedCheck.setChecked(server.isPaused());
		} else {
			ratedCheck.setEnabled(false);
			ratedCheck.setChecked(server.isReady());
		}
		minView.setText(Integer.toString(server.getSeekCount()));
		maxView.setText(Integer.toString(server.getGameCount()));
		hintCheck.setEnabled((server.isStarted()));
		hintCheck.setChecked(server.isReady() && server.isBound());
		undoCheck.setEnabled(server.isDisposed());
		undoCheck.setChecked(server.isDisposed() && server.isConnecting());
	}

	private void setOptionsVisible(boolean visible) {
		optionsPanel.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	@Override
	@SuppressLint("SetTextI18n")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(LayoutIds.dialog_new_game);
		this.setTitle(StringIds.new_game_title);

		gameSpinner = this.findViewById(ViewIds.new_game_server);
		colorSpinner = this.findViewById(ViewIds.new_game_color);
		optionsPanel = this.findViewById(ViewIds.new_game_options);
		depthView = this.findViewById(ViewIds.new_game_depth);
		timeLimitView = this.findViewById(ViewIds.new_game_time);
		minView = this.findViewById(ViewIds.new_game_min_rating);
		maxView = this.findViewById(ViewIds.new_game_max_rating);
		ratedCheck = this.findViewById(ViewIds.new_game_rated);
		hintCheck = this.findViewById(ViewIds.new_game_hint);
		undoCheck = this.findViewById(ViewIds.new_game_undo);

		Button startButton = this.findViewById(ViewIds.new_game_start_button);
		Button cancelButton = this.findViewById(ViewIds.new_game_cancel_button);

		// Only servers that are both connected and challenge-enabled are offered.
		for (ChessServer server : settings.getConnectionManager().getServers(this.getContext())) {
			if (server.isConnected() && server.isChallengeEnabled()) {
				games.add(server);
				gameNames.add(server.getServerName());
			}
		}

		ArrayAdapter<String> gameAdapter = new ArrayAdapter<String>(this.getContext(), LayoutIds.spinner_item, gameNames);
		gameAdapter.setDropDownViewResource(LayoutIds.spinner_dropdown_item);
		gameSpinner.setAdapter(gameAdapter);
		gameSpinner.setOnItemSelectedListener(selectListener);
		gameSpinner.setSelection(0);

		String[] colorList = new String[]{getContext().getString(StringIds.color_none), getContext().getString(StringIds.color_white), getContext().getString(StringIds.color_black)};
		ArrayAdapter<String> colorAdapter = new ArrayAdapter<String>(this.getContext(), LayoutIds.spinner_item, colorList);
		colorAdapter.setDropDownViewResource(LayoutIds.spinner_dropdown_item);
		colorSpinner.setAdapter(colorAdapter);

		// These defaults stay in place until the selection listener reports a server, at which
		// point fillFields replaces them.
		depthView.setText(Integer.valueOf(2).toString());
		timeLimitView.setText(Integer.valueOf(12).toString());
		minView.setText(Integer.valueOf(0).toString());
		maxView.setText(Integer.valueOf(9999).toString());
		ratedCheck.setChecked(false);
		hintCheck.setChecked(false);
		undoCheck.setChecked(false);

		startButton.setOnClickListener(startClickListener);
		cancelButton.setOnClickListener(cancelListener);
		ratedCheck.setOnCheckedChangeListener(toggleListener);

		// The checked-change listener fires only on changes, so the panel is synced once here with
		// the initial unchecked state, which hides it.
		setOptionsVisible(ratedCheck.isChecked());
	}

}
