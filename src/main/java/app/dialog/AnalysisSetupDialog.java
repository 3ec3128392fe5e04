/*
 * Lets the user pick up to four analysis engines, each with an optional skill level, plus a time
 * limit in seconds, and hands the resulting engine players to settings.startAnalysisGame for the
 * host game. onCreate fills the parallel labels and analysers lists, with a null "none" entry at
 * index 0, and shares one label adapter among the four engine spinners, each tagged with its
 * EngineRole. Picking an engine goes through selectionListener to updateAnalyser, which fills or
 * hides the matching level spinner and the hint. On the analyse click, the chosen labels are
 * mapped back to configs by position in labels.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.engine.EngineRegistry;
import app.engine.EngineRole;

import app.engine.options.EngineConfig;

import app.chess.game.BaseGame;
import app.chess.game.EnginePlayer;

import app.chess.AppSettings;
import app.chess.LayoutIds;
import app.chess.Prefs;
import app.chess.StringIds;
import app.chess.ViewIds;

import app.ui.adapters.NumberItem;
import app.ui.adapters.NumberRangeAdapter;

import java.util.ArrayList;
import java.util.List;

public class AnalysisSetupDialog extends BaseDialog {

	private static final String TAG = AnalysisSetupDialog.class.getSimpleName();

	private final BaseGame host;
	/**
	 * Parallel to analysers: the label at index i names the config at index i, so a spinner
	 * position is also a config index.
	 */
	private final List<String> labels = new ArrayList<>();
	private final List<EngineConfig> analysers = new ArrayList<>();

	private TextView hintView;
	private Spinner analyserSpinner1;
	private Spinner analyserSpinner2;
	private Spinner analyserSpinner3;
	private Spinner analyserSpinner4;
	private Spinner depthSpinner1;
	private Spinner depthSpinner2;
	private Spinner depthSpinner3;
	private Spinner depthSpinner4;
	private EditText timeEdit;

	/**
	 * Each backs the level spinner with the same number; updateAnalyser rewrites its range
	 * whenever that slot's engine changes.
	 */
	private NumberRangeAdapter configAdapter1;
	private NumberRangeAdapter configAdapter2;
	private NumberRangeAdapter configAdapter3;
	private NumberRangeAdapter configAdapter4;

	private final View.OnClickListener analyseListener = new View.OnClickListener() {
		// Returns null when the selection is not an EngineConfig; otherwise builds a player for
		// the given slot role with the chosen or default level.
		private EnginePlayer createJob(Object selection, EngineRole role, NumberItem levelItem, int timeLimit) {
			if (!(selection instanceof EngineConfig)) {
				return null;
			}
			EngineConfig config = (EngineConfig) selection;
			int defaultLevel = config.getSkillLevel();
			// When the engine has no skill level its adapter was cleared, so no item is selected
			// and the config's own default level is used.
			int level = levelItem != null ? levelItem.getValue() : defaultLevel;
			return new EnginePlayer(getContext(), role, config, null, level, timeLimit, -1L, -1L, true);
		}

		@Override
		public void onClick(View v) {
			String level1 = (String) analyserSpinner1.getSelectedItem();
			String level2 = (String) analyserSpinner2.getSelectedItem();
			String level3 = (String) analyserSpinner3.getSelectedItem();
			String level4 = (String) analyserSpinner4.getSelectedItem();
			NumberItem limit1 = (NumberItem) depthSpinner1.getSelectedItem();
			NumberItem limit2 = (NumberItem) depthSpinner2.getSelectedItem();
			NumberItem limit3 = (NumberItem) depthSpinner3.getSelectedItem();
			NumberItem limit4 = (NumberItem) depthSpinner4.getSelectedItem();
			// Fallback is the stored value in seconds, converted to milliseconds.
			int globalTimeLimit = readTimeLimit() * 1000;
			try {
				// For example, text "30" gives 30000 ms; empty or non-numeric text throws and
				// leaves the stored fallback in place.
				globalTimeLimit = Integer.parseInt(timeEdit.getText().toString()) * 1000;
			} catch (Exception e) {
				// not a number: keep the stored default
			}

			dismiss();

			if (settings != null) {
				// indexOf maps each label back to its config; the "none" label at index 0 yields
				// null, so that slot is skipped. With duplicate display names, indexOf finds the
				// first match.
				EngineConfig conf1 = analysers.get(labels.indexOf(level1));
				EngineConfig conf2 = analysers.get(labels.indexOf(level2));
				EngineConfig conf3 = analysers.get(labels.indexOf(level3));
				EngineConfig conf4 = analysers.get(labels.indexOf(level4));
				// Shadows the field of the same name; roles stay tied to their slots, so picking
				// an engine only in slot 3 gives one player with FULL_ANALYSER_3.
				List<EnginePlayer> analysers = new ArrayList<>();
				if (conf1 != null) {
					analysers.add(createJob(conf1, EngineRole.FULL_ANALYSER_1, limit1, globalTimeLimit));
				}
				if (conf2 != null) {
					analysers.add(createJob(conf2, EngineRole.FULL_ANALYSER_2, limit2, globalTimeLimit));
				}
				if (conf3 != null) {
					analysers.add(createJob(conf3, EngineRole.FULL_ANALYSER_3, limit3, globalTimeLimit));
				}
				if (conf4 != null) {
					analysers.add(createJob(conf4, EngineRole.FULL_ANALYSER_4, limit4, globalTimeLimit));
				}
				settings.startAnalysisGame(host, analysers, globalTimeLimit);
			}
		}
	};

	private final View.OnClickListener cancelListener = v -> onCancel(v);

	private final AdapterView.OnItemSelectedListener selectionListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// The bounds check guards the direct use of position as an index into analysers, and
			// the tag tells which slot's level spinner to update.
			if (position >= 0 && position < analysers.size() && (parent.getTag() instanceof EngineRole)) {
				updateAnalyser((EngineRole) parent.getTag(), analysers.get(position));
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	public AnalysisSetupDialog(Context context, AppSettings settings, BaseGame host) {
		super(context, settings);
		this.host = host;
	}

	private int readTimeLimit() {
		// Stored as a string of seconds, with "10" as the default.
		return Integer.parseInt(Prefs.getString(getContext(), StringIds.N6, Integer.toString(10)));
	}

	/**
	 * Returns null for any other role, which makes updateAnalyser do nothing.
	 */
	private NumberRangeAdapter adapterFor(EngineRole role) {
		if (role == EngineRole.FULL_ANALYSER_1) {
			return configAdapter1;
		}
		if (role == EngineRole.FULL_ANALYSER_2) {
			return configAdapter2;
		}
		if (role == EngineRole.FULL_ANALYSER_3) {
			return configAdapter3;
		}
		if (role == EngineRole.FULL_ANALYSER_4) {
			return configAdapter4;
		}
		return null;
	}

	private Spinner spinnerFor(EngineRole role) {
		if (role == EngineRole.FULL_ANALYSER_1) {
			return depthSpinner1;
		}
		if (role == EngineRole.FULL_ANALYSER_2) {
			return depthSpinner2;
		}
		if (role == EngineRole.FULL_ANALYSER_3) {
			return depthSpinner3;
		}
		if (role == EngineRole.FULL_ANALYSER_4) {
			return depthSpinner4;
		}
		return null;
	}

	private void onCancel(View v) {
		dismiss();
	}

	/**
	 * Shows the level spinner for the slot only when the config has a skill level, then shows the
	 * hint if any of the four level spinners is visible.
	 */
	private void updateAnalyser(EngineRole role, EngineConfig config) {
		Spinner currentSpinner = spinnerFor(role);
		NumberRangeAdapter adapter = adapterFor(role);
		if (currentSpinner == null || adapter == null) {
			return;
		}
		if (config != null) {
			boolean visible = config.hasSkillLevel();
			currentSpinner.setVisibility(visible ? View.VISIBLE : View.GONE);
			if (visible) {
				// setRange returns the position of the default level; -1 leaves the current
				// selection alone.
				int index = adapter.setRange(config.getSkillLevelMin(), config.getSkillLevelMax(), config.getSkillLevel());
				if (index != -1) {
					currentSpinner.setSelection(index);
				}
			} else {
				adapter.clear();
			}
		} else {
			currentSpinner.setVisibility(View.GONE);
			adapter.clear();
		}
		// Needed after both the range change and the clear so the spinner redraws from the new
		// adapter contents.
		adapter.notifyDataSetChanged();
		Spinner sp1 = spinnerFor(EngineRole.FULL_ANALYSER_1);
		Spinner sp2 = spinnerFor(EngineRole.FULL_ANALYSER_2);
		Spinner sp3 = spinnerFor(EngineRole.FULL_ANALYSER_3);
		Spinner sp4 = spinnerFor(EngineRole.FULL_ANALYSER_4);
		boolean visible = ((sp1 != null) && sp1.getVisibility() == View.VISIBLE)
				|| ((sp2 != null) && sp2.getVisibility() == View.VISIBLE)
				|| ((sp3 != null) && sp3.getVisibility() == View.VISIBLE)
				|| ((sp4 != null) && sp4.getVisibility() == View.VISIBLE);
		hintView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	@SuppressLint("SetTextI18n")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.n0);
		setTitle(StringIds.J);
		hintView = findViewById(ViewIds.v1);
		analyserSpinner1 = findViewById(ViewIds.w1);
		analyserSpinner2 = findViewById(ViewIds.y1);
		analyserSpinner3 = findViewById(ViewIds.A1);
		analyserSpinner4 = findViewById(ViewIds.C1);
		depthSpinner1 = findViewById(ViewIds.x1);
		depthSpinner2 = findViewById(ViewIds.z1);
		depthSpinner3 = findViewById(ViewIds.B1);
		depthSpinner4 = findViewById(ViewIds.D1);
		timeEdit = findViewById(ViewIds.F1);
		Button analyseButton = findViewById(ViewIds.E1);
		Button cancelButton = findViewById(ViewIds.u1);

		// Index 0 is the "none" choice, kept in step with its label.
		analysers.add(null);
		labels.add(getContext().getString(StringIds.m2));
		int selection = 0;
		int pos = 1;

		EngineConfig defaultAnalyser = EngineRegistry.getDefaultEngine(getContext());
		for (EngineConfig conf : EngineRegistry.getEngines(getContext())) {
			// The list holds the clones, not the registry's own instances.
			EngineConfig analyser = conf.clone();
			analysers.add(analyser);
			labels.add(analyser.getDisplayName());
			// Records the position of the default engine; if several match, the last one wins.
			if (analyser.equals(defaultAnalyser)) {
				selection = pos;
			}
			pos++;
		}

		ArrayAdapter<String> adapter1 = new ArrayAdapter<>(getContext(), LayoutIds.I0, labels);
		adapter1.setDropDownViewResource(LayoutIds.H0);
		analyserSpinner1.setAdapter(adapter1);
		analyserSpinner2.setAdapter(adapter1);
		analyserSpinner3.setAdapter(adapter1);
		analyserSpinner4.setAdapter(adapter1);
		analyserSpinner1.setTag(EngineRole.FULL_ANALYSER_1);
		analyserSpinner2.setTag(EngineRole.FULL_ANALYSER_2);
		analyserSpinner3.setTag(EngineRole.FULL_ANALYSER_3);
		analyserSpinner4.setTag(EngineRole.FULL_ANALYSER_4);
		analyserSpinner1.setOnItemSelectedListener(selectionListener);
		analyserSpinner2.setOnItemSelectedListener(selectionListener);
		analyserSpinner3.setOnItemSelectedListener(selectionListener);
		analyserSpinner4.setOnItemSelectedListener(selectionListener);
		// All four slots start on "none".
		analyserSpinner1.setSelection(0);
		analyserSpinner2.setSelection(0);
		analyserSpinner3.setSelection(0);
		analyserSpinner4.setSelection(0);

		// The level adapters must exist before the updateAnalyser calls below, since
		// updateAnalyser returns early while they are null.
		configAdapter1 = new NumberRangeAdapter(getContext(), false);
		configAdapter2 = new NumberRangeAdapter(getContext(), false);
		configAdapter3 = new NumberRangeAdapter(getContext(), false);
		configAdapter4 = new NumberRangeAdapter(getContext(), false);
		depthSpinner1.setAdapter(configAdapter1);
		depthSpinner2.setAdapter(configAdapter2);
		depthSpinner3.setAdapter(configAdapter3);
		depthSpinner4.setAdapter(configAdapter4);
		// Hides every level spinner and, with them, the hint.
		updateAnalyser(EngineRole.FULL_ANALYSER_1, null);
		updateAnalyser(EngineRole.FULL_ANALYSER_2, null);
		updateAnalyser(EngineRole.FULL_ANALYSER_3, null);
		updateAnalyser(EngineRole.FULL_ANALYSER_4, null);
		// Preselects the default engine in slot 1 and shows its level range at once.
		if (defaultAnalyser != null && selection != 0) {
			analyserSpinner1.setSelection(selection);
			updateAnalyser(EngineRole.FULL_ANALYSER_1, defaultAnalyser);
		}

		analyseButton.setOnClickListener(analyseListener);
		cancelButton.setOnClickListener(cancelListener);

		// Shows the stored seconds, the same value used when the field cannot be parsed.
		timeEdit.setText(Integer.toString(readTimeLimit()));
	}
}
