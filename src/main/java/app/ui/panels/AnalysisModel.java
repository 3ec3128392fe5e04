/*
 * Exposes an analysis game's scores, analysers and shown position as named properties for the game
 * screen, and fires property-change messages when game events touch them. Every getter returns an
 * empty or neutral value when the attached game is not an AnalysisChessGame, which is also what
 * hides the page.
 */
package app.ui.panels;

import android.app.Activity;

import app.chess.game.AnalysisChessGame;
import app.chess.game.GameEvent;
import app.engine.EngineRole;

import java.util.ArrayList;
import java.util.List;

/**
 * Panel model of the analysis page of an analysis game: the score of every position for the
 * selected analyser, the analysers, and the position shown.
 */
public class AnalysisModel extends PanelView
{
	public AnalysisModel(Activity context) {
		super(context);
	}

	private AnalysisChessGame getAnalysisGame() {
		return (this.game instanceof AnalysisChessGame) ? (AnalysisChessGame) this.game : null;
	}

	@Override
	public boolean isVisible() {
		return getAnalysisGame() != null;
	}

	public float[] getScores() {
		AnalysisChessGame analysis = getAnalysisGame();
		// The scores belong to the analyser role currently selected in the game, so they change
		// with setSelectedEngine.
		return analysis != null ? analysis.getScores(analysis.getCurrentRole()) : new float[0];
	}

	public int getScoreCount() {
		AnalysisChessGame analysis = getAnalysisGame();
		return analysis != null ? analysis.getResultCount() : 0;
	}

	public int getCurrentPosition() {
		// The position is the count of applied moves, so 0 is the start position.
		return this.game != null ? this.game.getMoves().size() : 0;
	}

	public void setCurrentPosition(int position) {
		if (this.game != null) {
			this.game.goToMove(position);
		}
	}

	public Iterable<EngineInfo> getEngines() {
		List<EngineInfo> engines = new ArrayList<>();
		if (this.game != null) {
			for (EngineRole role : this.game.getEngineKeys()) {
				// Only analyser roles are listed, and a new list is built on each call.
				if (EngineRole.isAnalyser(role)) {
					engines.add(new EngineInfo(role, this.game.getEngineName(role)));
				}
			}
		}
		return engines;
	}

	public EngineInfo getSelectedEngine() {
		AnalysisChessGame analysis = getAnalysisGame();
		return analysis != null ? new EngineInfo(analysis.getCurrentRole(), analysis.getEngineName(analysis.getCurrentRole())) : null;
	}

	public void setSelectedEngine(EngineInfo engine) {
		AnalysisChessGame analysis = getAnalysisGame();
		if (analysis != null && engine != null) {
			analysis.setCurrentRole(engine.getColor());
			// The scores depend on the selected role, so they are announced again.
			this.notifyPropertyChanged("scores");
		}
	}

	@Override
	protected void onDetach() {
		// Announces every property so views re-read all of them, as
		// BoardPresenter.reloadPreferences relies on.
		this.notifyPropertyChanged("visible");
		this.notifyPropertyChanged("engines");
		this.notifyPropertyChanged("scoreCount");
		this.notifyPropertyChanged("scores");
		this.notifyPropertyChanged("currentPosition");
	}

	@Override
	protected void onGameEvent(GameEvent id, Object data1, Object data2) {
		switch (id) {
			case ANALYSIS_PROGRESS:
				this.notifyPropertyChanged("scoreCount");
				this.notifyPropertyChanged("scores");
				break;
			case ANALYSIS_ENGINES_CHANGED:
				this.notifyPropertyChanged("engines");
				break;
			// A move applied or taken back changes the current position.
			case APPLIED_MOVES_CHANGED:
				this.notifyPropertyChanged("currentPosition");
				break;
			default:
				break;
		}
	}
}
