/*
 * Tracks whether engine analysis is shown for the current game, and holds the latest engine name
 * and search info as bindable properties. ANALYSIS_INFO_CHANGED events carry an EngineInfo and a
 * name into updateEngine, which gates them on isEngineAvailable. It routes them through setters
 * that fire a property-change notification only when a value actually changes. Visibility is the
 * same availability test, so it follows the game type, game-over state and analysis preference.
 * State round-trips through a Bundle, and detaching clears the properties.
 */
package app.ui.panels;

import android.app.Activity;
import android.os.Bundle;

import app.chess.Prefs;
import app.chess.StringIds;
import app.chess.game.AnalysisChessGame;
import app.chess.game.GameEvent;
import app.chess.game.LocalChessGame;
import app.chess.game.RemoteChessGame;
import app.engine.EngineInfo;

import com.google.common.base.Objects;

public class EngineAnalysisView extends PanelView
{
	private EngineInfo engineInfo;
	private boolean active;
	private String engineName;

	public EngineAnalysisView(Activity context) {
		super(context);
	}

	/**
	 * Defaults to true, so analysis shows until the preference is explicitly turned off.
	 */
	private boolean isAnalysisEnabled() {
		return Prefs.getBoolean(context, StringIds.prefShowAnalysis, true);
	}

	/**
	 * When the engine is available but either argument is null, only active goes false and the
	 * last name and info stay on display. When it is unavailable, all three are cleared.
	 */
	private void updateEngine(EngineInfo engineInfo, String engineName) {
		if (this.isEngineAvailable()) {
			if (engineInfo == null || engineName == null) {
				this.setActive(false);
			}
			else {
				this.setActive(true);
				this.setEngineName(engineName);
				this.setEngineInfo(engineInfo);
			}
		}
		else {
			this.setActive(false);
			this.setEngineName(null);
			this.setEngineInfo(null);
		}
	}

	private void setActive(boolean active) {
		if (this.active != active) {
			this.active = active;
			this.notifyPropertyChanged("active");
		}
	}

	private void setEngineInfo(EngineInfo engineInfo) {
		if (!Objects.equal(this.engineInfo, engineInfo)) {
			// A non-null info with zero nodes, zero nodes per second and no principal variation is
			// dropped and the previous info is kept, so an empty report never replaces a useful
			// one. Null passes this filter, so callers can still clear the field.
			if (engineInfo == null || engineInfo.getNodes() > 0 || engineInfo.getNodesPerSecond() > 0 || engineInfo.hasPrincipalVariation()) {
				this.engineInfo = engineInfo;
				this.notifyPropertyChanged("engineInfo");
			}
		}
	}

	private void setEngineName(String engineName) {
		if (!Objects.equal(this.engineName, engineName)) {
			this.engineName = engineName;
			this.notifyPropertyChanged("engineName");
		}
	}

	public EngineInfo getEngineInfo() {
		return this.engineInfo;
	}

	public String getEngineName() {
		return this.engineName;
	}

	public boolean isActive() {
		return this.active;
	}

	@Override
	public boolean isVisible() {
		return this.isEngineAvailable();
	}

	/**
	 * The engine is available for finished games and analysis games; for local
	 * and remote games it depends on the analysis preference.
	 */
	public boolean isEngineAvailable() {
		boolean visible = false;

		if (this.hasGame()) {
			if (this.getGame().isGameOver()) {
				visible = true;
			}
			else if (this.getGame() instanceof AnalysisChessGame) {
				visible = true; // local analysis
			}
			else if (this.getGame() instanceof LocalChessGame) {
				visible = this.isAnalysisEnabled(); // show if local analysis is enabled in prefs
			}
			else if (this.getGame() instanceof RemoteChessGame) {
				RemoteChessGame game = (RemoteChessGame)this.getGame();
				// Remote games additionally require that no human plays in them.
				if (this.isAnalysisEnabled() && !game.hasHumanPlayer()) {
					visible = true;
				}
			}
		}

		return visible;
	}

	@Override
	public Bundle saveState()
	{
		Bundle state = super.saveState();
		state.putBoolean("active", this.active);
		state.putString("engineName", this.engineName);
		if (this.engineInfo != null) {
			state.putBundle("engineInfo", this.engineInfo.toBundle());
		}
		return state;
	}

	@Override
	public void restoreState(Bundle state)
	{
		super.restoreState(state);
		// Fields are set directly, without notifications. When no engineInfo bundle was saved, the
		// current engineInfo is left as it is.
		this.active = state.getBoolean("active");
		this.engineName = state.getString("engineName");
		Bundle bundle = state.getBundle("engineInfo");
		if (bundle != null) {
			this.engineInfo = new EngineInfo(bundle);
		}
	}

	@Override
	protected void onDetach()
	{
		// Visibility is re-announced first. Then each setter clears its property and notifies only
		// if it held a value.
		this.notifyPropertyChanged("visible");
		this.setActive(false);
		this.setEngineName(null);
		this.setEngineInfo(null);
	}

	@Override
	protected void onGameEvent(GameEvent id, Object data1, Object data2)
	{
		super.onGameEvent(id, data1, data2);
		if (id == GameEvent.ANALYSIS_INFO_CHANGED) {
			this.updateEngine((EngineInfo)data1, (String)data2);
		}
	}
}
