/*
 * Owns the game-screen state and the eight panel models and keeps all of them on one game.
 * registerListener attaches them to the controller's active game, and each ACTIVE_GAME_CHANGED
 * moves the board state and every panel to the new game. The panels' "visible" messages are merged
 * into one childVisibility message. reloadPreferences makes the panels re-announce their
 * properties, and saveState and restoreState carry the view type and the engine-info state across
 * recreation.
 */
package app.ui.panels;

import android.app.Activity;
import android.os.Bundle;

import activity.ActivityBase;

import app.chess.AppSettings;
import app.chess.GameControlListener;
import app.chess.GameEvent;
import app.chess.game.BaseGame;

import board.BoardViewType;

import java.util.Arrays;
import java.util.List;

/**
 * The game screen's state: the board state and the panel models, all attached to the active game
 * of the controller it is registered with, the board view style, and whether the app runs
 * restricted (unpaid: the banner shows).
 */
public class BoardPresenter extends ActivityBase implements GameControlListener
{
	private final GameState gameState;
	private final AnalysisModel analysisModel;
	private final OpeningBookView openingBookModel;
	private final CommentModel commentModel;
	private final EvaluationView evaluationModel;
	private final EngineAnalysisView engineInfoModel;
	private final MoveListView movesModel;
	private final GameInfoView timerModel;
	private final PlaybackControlsView navigatorModel;
	/**
	 * A fixed list in constructor order; setGame and reloadPreferences walk it in that order.
	 */
	private final List<PanelView> panels;

	private BoardViewType viewType = BoardViewType.CANVAS;
	/**
	 * Starts as true, so the banner shows until setRestricted(false) is called.
	 */
	private boolean restricted = true;
	/** Sent once for the "visible" messages the panels send at a time. */
	private final Runnable pagesChanged = () -> notifyMessage("childVisibility");

	public BoardPresenter(Activity activity) {
		super(activity);
		gameState = new GameState(activity);
		analysisModel = new AnalysisModel(activity);
		openingBookModel = new OpeningBookView(activity);
		commentModel = new CommentModel(activity);
		evaluationModel = new EvaluationView(activity);
		engineInfoModel = new EngineAnalysisView(activity);
		movesModel = new MoveListView(activity);
		timerModel = new GameInfoView(activity);
		navigatorModel = new PlaybackControlsView(activity);
		panels = Arrays.asList(analysisModel, openingBookModel, commentModel, evaluationModel, engineInfoModel,
				movesModel, timerModel, navigatorModel);
		// A panel shown or hidden (a game change, a setting, the navigator when a game ends) changes
		// the game screen's pages.
		for (PanelView panel : panels) {
			panel.addMessageListener(message -> {
				if ("visible".equals(message)) {
					// Removing before posting keeps at most one run pending, so several panels
					// changing in the same handler turn send a single childVisibility.
					handler.removeCallbacks(pagesChanged);
					handler.post(pagesChanged);
				}
			});
		}
	}

	/**
	 * Follows the active game of the controller from now on.
	 */
	public void registerListener(AppSettings controller) {
		// Set before the first setGame, so the comment panel already has settings when a game
		// arrives.
		commentModel.setSettings(controller);
		controller.addListener(this);
		// The current game is applied at once, and later changes arrive through onGameEvent.
		setGame(controller.getActiveGame());
	}

	@Override
	public void onGameEvent(AppSettings controller, GameEvent event, Object data1, Object data2) {
		if (event == GameEvent.ACTIVE_GAME_CHANGED) {
			setGame(controller.getActiveGame());
		}
	}

	private void setGame(BaseGame game) {
		gameState.setGame(game);
		for (PanelView panel : panels) {
			panel.setGame(game);
		}
	}

	public GameState getGameState() {
		return gameState;
	}

	public GameState getBoardState() {
		return gameState;
	}

	public AnalysisModel getAnalysisModel() {
		return analysisModel;
	}

	public OpeningBookView getOpeningBookModel() {
		return openingBookModel;
	}

	public OpeningBookView getBookModel() {
		return openingBookModel;
	}

	public CommentModel getCommentModel() {
		return commentModel;
	}

	public EvaluationView getEvaluationModel() {
		return evaluationModel;
	}

	public EvaluationView getSecondaryCommentModel() {
		return evaluationModel;
	}

	public EngineAnalysisView getEngineInfoModel() {
		return engineInfoModel;
	}

	public EngineAnalysisView getEngineModel() {
		return engineInfoModel;
	}

	public MoveListView getMovesModel() {
		return movesModel;
	}

	public GameInfoView getTimerModel() {
		return timerModel;
	}

	public PlaybackControlsView getNavigatorModel() {
		return navigatorModel;
	}

	public BoardViewType getViewType() {
		return viewType;
	}

	public void setViewType(BoardViewType viewType) {
		this.viewType = viewType;
	}

	public boolean isBannerAdVisible() {
		return restricted;
	}

	public void setRestricted(boolean restricted) {
		// Only a real change notifies, so repeated calls with the same value send nothing.
		if (this.restricted != restricted) {
			this.restricted = restricted;
			notifyMessage("bannerAdVisible");
		}
	}

	/**
	 * The preferences may have changed what the panels show and how the board looks.
	 */
	public void reloadPreferences() {
		for (PanelView panel : panels) {
			// Calling onDetach on each panel makes AnalysisModel and CommentModel re-announce all
			// their properties, so views re-read them.
			panel.onDetach();
		}
		notifyState("themeChanged");
		gameState.refresh();
	}

	@Override
	public Bundle saveState() {
		Bundle state = super.saveState();
		// The view type is stored by enum name. restoreState reads it back with valueOf, which
		// throws on a name that no constant has.
		state.putString("viewType", viewType.name());
		state.putBundle("engineInfo", engineInfoModel.saveState());
		return state;
	}

	@Override
	public void restoreState(Bundle state) {
		super.restoreState(state);
		if (state != null) {
			// A missing entry falls back to CANVAS. restricted is not saved, so it starts again as
			// true.
			viewType = BoardViewType.valueOf(state.getString("viewType", BoardViewType.CANVAS.name()));
			Bundle engineInfo = state.getBundle("engineInfo");
			if (engineInfo != null) {
				engineInfoModel.restoreState(engineInfo);
			}
		}
	}
}
