/*
 * Shows an engine score graph and a spinner for choosing among engines, kept in step with an
 * AnalysisModel in both directions. Taps on the graph and spinner choices are written to the
 * model. Model messages ("scores", "engines", "currentPosition", "scoreCount") each trigger one
 * update method, which copies a single value from the model into the views. The engines list is
 * shared with the spinner adapter, so it is refilled in place and never replaced. The model is set
 * with setModel; listening runs from onResume to onPause, and onResume redraws everything to catch
 * up.
 */
package app.chess.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import activity.MessageListener;

import app.chess.ViewIds;
import app.chess.LayoutIds;
import app.ui.panels.AnalysisModel;
import app.ui.panels.EngineInfo;

import com.calvelix.chess.canvas.CanvasChessScoreGraphView;

import java.util.ArrayList;
import java.util.List;

public class EngineAnalysisFragment extends Fragment implements MessageListener {
	/**
	 * The same list instance is given to EngineSpinnerAdapter, which uses it as its backing data,
	 * so it must be cleared and refilled, never reassigned.
	 */
	private final List<EngineInfo> engines = new ArrayList<EngineInfo>();
	private AnalysisModel model;
	private Spinner engineSpinner;
	private CanvasChessScoreGraphView scoreGraph;
	private EngineSpinnerAdapter adapter;
	/**
	 * Forwards the position the user picks on the graph to the model; it does nothing if no model
	 * was set.
	 */
	private final CanvasChessScoreGraphView.ScoreGraphListener scoreListener = new CanvasChessScoreGraphView.ScoreGraphListener() {
		@Override
		public void onPositionSelected(final int position) {
			if (model != null) {
				model.setCurrentPosition(position);
			}
		}
	};
	private final AdapterView.OnItemSelectedListener selectionListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
			// The bounds check rejects selection positions that do not index the current list,
			// such as AdapterView.INVALID_POSITION (-1).
			if (position >= 0 && position < engines.size() && model != null) {
				model.setSelectedEngine(engines.get(position));
			}
		}

		@Override
		public void onNothingSelected(final AdapterView<?> parent) {
		}
	};

	/**
	 * Pulls every model value at once; used on resume, since messages are not received while
	 * paused.
	 */
	private void refreshAll() {
		updateScores();
		updateScoreCount();
		updatePosition();
		updateEngines();
	}

	private void updatePosition() {
		if (isAdded() && model != null && scoreGraph != null) {
			scoreGraph.setCurrentPosition(model.getCurrentPosition());
		}
	}

	private void updateEngines() {
		if (isAdded() && model != null && adapter != null) {
			// The copy must be followed by notifyDataSetChanged, or the spinner keeps showing the
			// rows it built from the old contents.
			engines.clear();

			for (final EngineInfo engine : model.getEngines()) {
				engines.add(engine);
			}

			adapter.notifyDataSetChanged();

			// indexOf compares with equals, so the selected engine is found only if it equals one
			// of the freshly copied entries.
			if (model.getSelectedEngine() != null) {
				engineSpinner.setSelection(engines.indexOf(model.getSelectedEngine()));
			}
		}
	}

	private void updateScoreCount() {
		if (isAdded() && model != null && scoreGraph != null) {
			scoreGraph.setScoreCount(model.getScoreCount());
		}
	}

	private void updateScores() {
		if (isAdded() && model != null && scoreGraph != null) {
			scoreGraph.setScores(model.getScores());
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View view = inflater.inflate(LayoutIds.engineAnalysisFragment, container, false);

		scoreGraph = view.findViewById(ViewIds.scoreGraph);
		engineSpinner = view.findViewById(ViewIds.engineSpinner);

		if (scoreGraph != null) {
			scoreGraph.setListener(scoreListener);
		}

		// getContext() is available here because onCreateView only runs while the fragment is
		// attached.
		adapter = new EngineSpinnerAdapter(getContext(), engines);

		if (engineSpinner != null) {
			engineSpinner.setAdapter(adapter);
			engineSpinner.setOnItemSelectedListener(selectionListener);
		}

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Emptied only when the fragment itself is destroyed; after a view teardown alone, the
		// list survives and backs the adapter built by the next onCreateView.
		engines.clear();
	}

	@Override
	public void onDestroyView() {
		// Detaches the listeners and the adapter so the old views no longer call into this
		// fragment, then nulls the fields so the update methods skip work until a new view exists.
		super.onDestroyView();

		scoreGraph.setListener(null);
		engineSpinner.setAdapter(null);
		engineSpinner.setOnItemSelectedListener(null);

		scoreGraph = null;
		engineSpinner = null;
		adapter = null;
	}

	@Override
	public void onPause() {
		if (model != null) {
			model.removeMessageListener(this);
		}

		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		if (model != null) {
			model.addMessageListener(this);
			refreshAll();
		}
	}

	public void setModel(final AnalysisModel model) {
		this.model = model;
	}

	/**
	 * Each known name refreshes only its own value; any other message is ignored.
	 */
	@Override
	public void onMessage(final String message) {
		if (!isAdded()) {
			return;
		}

		switch (message) {
		case "scores":
			updateScores();
			break;

		case "engines":
			updateEngines();
			break;

		case "currentPosition":
			updatePosition();
			break;

		case "scoreCount":
			updateScoreCount();
			break;
		default:
			break;
		}
	}
}
