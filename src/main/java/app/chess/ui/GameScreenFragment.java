/*
 * Hosts the chess board view, a pager of side panels and a banner ad, all driven by a
 * BoardPresenter passed in through setSession. While resumed, it listens on three channels.
 * Session messages rebuild the panel list or toggle the banner, global state events reapply the
 * theme, and game-state messages each push one GameState value into the board view. Board touches
 * flow the other way, from the board listener into GameState. After layout changes, a posted task
 * resizes the board in portrait and stores the new factor through Preferences.
 */
package app.chess.ui;

import app.ui.panels.BoardPresenter;
import app.ui.panels.GameState;

import activity.MessageListener;
import activity.StateListener;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.board.BoardListener;
import board.BoardView;
import board.BoardViewType;
import app.board.Orientation;
import app.display.AppMode;
import app.display.Preferences;
import app.chess.widget.PagerIndicator;

import com.calvelix.chess.fragments.game.GameNavigatorFragment;
import com.calvelix.chess.fragments.game.GameTimerFragment;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import app.chess.DrawableIds;
import app.chess.ViewIds;
import app.chess.LayoutIds;

import java.util.ArrayList;
import java.util.List;

public class GameScreenFragment extends Fragment {
	private static final String TAG = GameScreenFragment.class.getSimpleName();
	/**
	 * getGameState, updateBannerAd and the add*Fragment methods use this without a null check, and
	 * onCreateView reaches them through refreshAll, so it must be set before the view is created.
	 */
	private BoardPresenter session;
	private BoardView boardView;
	private ImageButton controlsButton;
	private LinearLayout controlsLayout;
	private PagerAdapter pagerAdapter;
	private ViewPager pager;
	private PagerIndicator pagerIndicator;
	private FrameLayout adFrame;
	private AdView adView;
	/**
	 * Backing list of the pager adapter, refilled in place by rebuildFragments.
	 */
	private final List<Fragment> fragmentList = new ArrayList<Fragment>();

	private GameState getGameState() {
		return session.getGameState();
	}

	/**
	 * Each add*Fragment method appends a new panel only when its model reports itself visible,
	 * then hands that model to the panel; the call order in rebuildFragments sets the page order.
	 */
	private void addAnalysisFragment() {
		EngineAnalysisFragment analysisFragment = null;

		if (session.getAnalysisModel().isVisible()) {
			analysisFragment = new EngineAnalysisFragment();
			fragmentList.add(analysisFragment);
		}

		if (analysisFragment != null) {
			analysisFragment.setModel(session.getAnalysisModel());
		}
	}

	private void addAuxiliaryFragment() {
		OpeningBookFragment openingBookFragment = null;

		if (session.getOpeningBookModel().isVisible()) {
			openingBookFragment = new OpeningBookFragment();
			fragmentList.add(openingBookFragment);
		}

		if (openingBookFragment != null) {
			openingBookFragment.setBookModel(session.getOpeningBookModel());
		}
	}

	private void addCommentFragment() {
		CommentFragment userComment = null;

		if (session.getCommentModel().isVisible()) {
			userComment = new CommentFragment();
			fragmentList.add(userComment);
		}

		if (userComment != null) {
			userComment.setModel(session.getCommentModel());
		}
	}

	private void addEvaluationFragment() {
		EvaluationFragment evaluation = null;

		if (session.getEvaluationModel().isVisible()) {
			evaluation = new EvaluationFragment();
			fragmentList.add(evaluation);
		}

		if (evaluation != null) {
			evaluation.setCommentModel(session.getEvaluationModel());
		}
	}

	private void addHistoryFragment() {
		EngineInfoFragment engineInfo = null;

		if (session.getEngineInfoModel().isVisible()) {
			engineInfo = new EngineInfoFragment();
			fragmentList.add(engineInfo);
		}

		if (engineInfo != null) {
			engineInfo.setEngineModel(session.getEngineInfoModel());
		}
	}

	private void addNotationFragment() {
		MovesFragment notationFragment = null;

		if (session.getMovesModel().isVisible()) {
			notationFragment = new MovesFragment();
			fragmentList.add(notationFragment);
		}

		if (notationFragment != null) {
			notationFragment.setMovesModel(session.getMovesModel());
		}
	}

	/**
	 * The timer is first looked up among child fragments by container id. One already placed there
	 * is not added to the pager, but it still receives the model.
	 */
	private void addTimerFragment() {
		GameTimerFragment timerFragment = (GameTimerFragment) getChildFragmentManager()
				.findFragmentById(ViewIds.gameTimer);

		if (timerFragment == null && session.getTimerModel().isVisible()) {
			timerFragment = new GameTimerFragment();
			fragmentList.add(timerFragment);
		}

		if (timerFragment != null) {
			timerFragment.setModel(session.getTimerModel());
		}
	}

	/**
	 * The frame stays INVISIBLE rather than GONE, so it keeps its layout space while the ad view
	 * itself drops out of layout.
	 */
	private void hideBanner() {
		if (isAdded()) {
			adFrame.setVisibility(View.INVISIBLE);
			adView.setVisibility(View.GONE);
		}
	}

	private final MessageListener sessionListener = new MessageListener() {
		@Override
		public void onMessage(final String message) {
			onChildStateChanged(message);
		}
	};
	private final StateListener notifyListener = new StateListener() {
		@Override
		public void onStateEvent(final String event, final Object data1,
				final Object data2) {
			onGlobalEvent(event, data1, data2);
		}
	};
	private final MessageListener stateListener = new MessageListener() {
		@Override
		public void onMessage(final String message) {
			onStateChanged(message);
		}
	};
	/**
	 * Passes touches to GameState by cell index; the source object argument is not used.
	 */
	private final BoardListener boardListener = new BoardListener() {
		@Override
		public void onCellPressed(final Object object, final int cellIndex) {
			getGameState().onCellPressed(cellIndex);
		}

		@Override
		public void onCellReleased(final Object object) {
			getGameState().onCellReleased();
		}

		@Override
		public void onCellDragged(final Object object, final int cellIndex) {
			getGameState().onCellDragged(cellIndex);
		}
	};

	/**
	 * Messages not listed are ignored.
	 */
	private void onChildStateChanged(final String message) {
		switch (message) {
		case "childVisibility":
			rebuildFragments();
			break;
		case "bannerAdVisible":
			updateBannerAd();
			break;
		}
	}

	private void onGlobalEvent(final String event, final Object data1,
			final Object data2) {
		if ("themeChanged".equals(event)) {
			onThemeChanged();
		}
	}

	/**
	 * Each game-state message name maps to the one update method that copies that value to the
	 * board; unlisted names are ignored.
	 */
	private void onStateChanged(final String message) {
		switch (message) {
		case "canApplyMove":
			updateCanApplyMove();
			break;
		case "openingBookArrows":
			updateOpeningBookArrows();
			break;
		case "selectedCell":
			updateSelectedCell();
			break;
		case "analysisArrows":
			updateAnalysisArrows();
			break;
		case "thinkingArrows":
			updateThinkingArrows();
			break;
		case "threatenedCells":
			updateThreatenedCells();
			break;
		case "hintCells":
			updateHints();
			break;
		case "nextMoveCells":
			updateNextMove();
			break;
		case "lastMoveCells":
			updateLastMove();
			break;
		case "targets":
			updateTargets();
			break;
		case "scalingFactor":
			updateScalingFactor();
			break;
		case "board":
			updateBoard();
			break;
		case "flipped":
			updateFlipped();
			break;
		}
	}

	// In portrait, resizes the board so that the pager below it gets at least 90dp.
	private void positionBoard() {
		if (isAdded()) {
			if (pager == null) {
				return;
			}

			// The stored factor is kept per mode: a visible navigator gives COMPLETE, navigator
			// plus analysis gives ANALYSIS, and otherwise ACTIVE.
			AppMode appMode = AppMode.ACTIVE;

			if (session.getNavigatorModel().isVisible()) {
				appMode = AppMode.COMPLETE;

				if (session.getAnalysisModel().isVisible()) {
					appMode = AppMode.ANALYSIS;
				}
			}

			final View root = getView();

			if (root == null) {
				return;
			}

			final Configuration config = getResources().getConfiguration();

			if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
				final float rootWidth = root.getWidth();
				final float pagerHeight = pager.getHeight();
				final float tabHeight = TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 90,
						getResources().getDisplayMetrics());
				final float boardHeight = boardView.getHeight();
				final float factor = Preferences.getOpacity(getContext(), appMode,
						Orientation.PORTRAIT);

				// Pager too short: with width 1080 px, board 900 px, pager 200 px and 90dp = 270
				// px, the board must shrink by 70 to 830, so the factor is 830/1080 ≈ 0.769. It is
				// stored only if it is below the current factor.
				if (pagerHeight < tabHeight) {
					final float needed = tabHeight - pagerHeight;
					final float newHeight = boardHeight - needed;
					final float newFactor = newHeight / rootWidth;

					if (newFactor > 0.0f && newFactor <= 1.0f && factor > newFactor) {
						Preferences
								.setOpacity(getContext(), appMode, Orientation.PORTRAIT, newFactor);
					}
				} else {
					// Pager taller than needed: the spare height goes back to the board, capped at
					// factor 1.0 (board height equal to root width). The result is stored only if
					// it raises the current factor.
					final float extra = pagerHeight - tabHeight;
					final float newHeight = boardHeight + extra;
					float newFactor = newHeight / rootWidth;

					if (newFactor > 1.0f) {
						newFactor = 1.0f;
					}

					if (newFactor > 0.0f && newFactor <= 1.0f && newFactor > factor) {
						Preferences
								.setOpacity(getContext(), appMode, Orientation.PORTRAIT, newFactor);
					}
				}
			}
		}
	}

	/**
	 * Pushes every GameState value to the board at once, for view creation and resume when
	 * messages may have been missed. It then rechecks the board size after layout.
	 */
	private void refreshAll() {
		updateBannerAd();
		updateFlipped();
		updateBoard();
		updateScalingFactor();
		updateTargets();
		updateLastMove();
		updateNextMove();
		updateHints();
		updateThreatenedCells();
		updateAnalysisArrows();
		updateThinkingArrows();
		updateOpeningBookArrows();
		updateSelectedCell();
		updateCanApplyMove();

		scheduleBoardLayout();
	}

	/**
	 * Refills the page list in the order timer, analysis, evaluation, notation, engine info,
	 * opening book, comment, then navigator; panels whose model is hidden are simply absent.
	 */
	private void rebuildFragments() {
		if (isAdded()) {
			fragmentList.clear();

			addTimerFragment();
			addAnalysisFragment();
			addEvaluationFragment();
			addNotationFragment();
			addHistoryFragment();
			addAuxiliaryFragment();
			addCommentFragment();
			updateNavigator();

			final PagerAdapter adapter = pagerAdapter;

			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}

			// The number of pages can change the pager's height, so the board size is checked
			// again after the next layout.
			scheduleBoardLayout();
		}
	}

	private void showBanner() {
		if (isAdded()) {
			adFrame.setVisibility(View.VISIBLE);

			// Each call builds a fresh request, so every refreshAll or "bannerAdVisible" message
			// while the banner is shown loads a new ad.
			final AdRequest request = new AdRequest.Builder().build();

			adView.setVisibility(View.VISIBLE);
			adView.loadAd(request);
		}
	}

	private void onThemeChanged() {
		if (isAdded()) {
			boardView.applyTheme();
		}
	}

	private void updateAnalysisArrows() {
		if (isAdded() && session != null && boardView != null) {
			boardView.setAnalysisArrows(getGameState().getAnalysisArrows());
		}
	}

	private void updateBannerAd() {
		try {
			if (session.isBannerAdVisible()) {
				showBanner();
			} else {
				hideBanner();
			}
		} catch (final NoClassDefFoundError e) {
			// Ignored when the ads classes are missing.
		}
	}

	private void updateBoard() {
		if (isAdded() && session != null && boardView != null) {
			final GameState state = getGameState();

			// Board, flip state and scaling go in one call, so a new position is drawn with the
			// current orientation and size.
			boardView.setGame(state.getBoard(), state.isFlipped(), true, state.getScalingFactor());
		}
	}

	private void updateCanApplyMove() {
		if (isAdded() && session != null && boardView != null) {
			boardView.setCanApplyMove(getGameState().canApplyMove());
		}
	}

	private void updateFlipped() {
		if (isAdded() && session != null && boardView != null) {
			boardView.setBoardFlipped(getGameState().isFlipped());
		}
	}

	private void updateHints() {
		if (isAdded() && session != null && boardView != null) {
			final GameState state = getGameState();

			boardView.playMove(state.getHintFrom(), state.getHintTo(), state.getHintType());
		}
	}

	private void updateLastMove() {
		if (isAdded() && session != null && boardView != null) {
			final GameState state = getGameState();

			boardView.highlightMove(state.getLastMoveFrom(), state.getLastMoveTo());
		}
	}

	/**
	 * Same lookup-then-add pattern as addTimerFragment; it runs last in rebuildFragments, so the
	 * navigator becomes the final page.
	 */
	private void updateNavigator() {
		GameNavigatorFragment navigator = (GameNavigatorFragment) getChildFragmentManager()
				.findFragmentById(ViewIds.gameNavigator);

		if (navigator == null && session.getNavigatorModel().isVisible()) {
			navigator = new GameNavigatorFragment();
			fragmentList.add(navigator);
		}

		if (navigator != null) {
			navigator.setNavigator(session.getNavigatorModel());
		}
	}

	private void updateNextMove() {
		if (isAdded() && session != null && boardView != null) {
			final GameState state = getGameState();

			boardView.animateMove(state.getNextMoveFrom(), state.getNextMoveTo());
		}
	}

	private void updateOpeningBookArrows() {
		if (isAdded() && session != null && boardView != null) {
			boardView.setOpeningBookArrows(getGameState().getOpeningBookArrows());
		}
	}

	private void updateScalingFactor() {
		if (isAdded() && session != null && boardView != null) {
			boardView.setFactor(getGameState().getScalingFactor());
		}
	}

	private void updateSelectedCell() {
		if (isAdded() && session != null && boardView != null) {
			boardView.setSelectedCell(getGameState().getSelectedCell());
		}
	}

	private void updateTargets() {
		if (isAdded() && session != null && boardView != null) {
			boardView.setTargets(getGameState().getTargets());
		}
	}

	private void updateThinkingArrows() {
		if (isAdded() && session != null && boardView != null) {
			boardView.setThinkingArrows(getGameState().getThinkingArrows());
		}
	}

	private void updateThreatenedCells() {
		if (isAdded() && session != null && boardView != null) {
			boardView.setThreatenedCells(getGameState().getThreatenedCells());
		}
	}

	private void toggleControls(final View view) {
		// The button icon always shows what the next tap will do: "show" while the controls are
		// hidden, "hide" while they are visible.
		if (controlsLayout.getVisibility() == View.VISIBLE) {
			controlsLayout.setVisibility(View.GONE);
			controlsButton.setImageResource(DrawableIds.showControlsIcon);
		} else {
			controlsLayout.setVisibility(View.VISIBLE);
			controlsButton.setImageResource(DrawableIds.hideControlsIcon);
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		// The board implementation comes from the "view_type" argument, a BoardViewType constant
		// name; without it, the canvas board is used. Enum valueOf throws IllegalArgumentException
		// for a name that matches no constant.
		BoardViewType viewType = BoardViewType.CANVAS;
		final Bundle args = getArguments();

		if (args != null && args.containsKey("view_type")) {
			final String viewTypeName = args.getString("view_type");

			if (viewTypeName != null) {
				viewType = BoardViewType.valueOf(viewTypeName);
			}
		}

		final View view;

		switch (viewType) {
		case GL:
			view = inflater.inflate(LayoutIds.glGameScreen, container,
					false);
			boardView = view.findViewById(ViewIds.glBoardView);
			break;
		case CANVAS:
		default:
			view = inflater.inflate(LayoutIds.canvasGameScreen, container, false);
			boardView = view.findViewById(ViewIds.canvasBoardView);
			break;
		}

		controlsButton = view.findViewById(ViewIds.controlsToggleButton);
		controlsLayout = view.findViewById(ViewIds.controlsLayout);
		pager = view.findViewById(ViewIds.fragmentPager);
		pagerIndicator = (PagerIndicator) view
				.findViewById(ViewIds.pagerIndicator);
		adFrame = view.findViewById(ViewIds.adFrame);
		adView = view.findViewById(ViewIds.adView);

		if (pager != null) {
			// The child fragment manager makes the panel fragments children of this fragment, so
			// they cannot outlive it.
			pagerAdapter = new FragmentListPagerAdapter(getChildFragmentManager(), fragmentList);
			pager.setAdapter(pagerAdapter);
		}

		if (pagerIndicator != null) {
			pagerIndicator.setViewPager(pager);
		}

		if (controlsButton != null && controlsLayout != null) {
			controlsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					toggleControls(view);
				}
			});
		}

		// The listener is attached before refreshAll, so the board shows the current game and
		// accepts touches before the first resume.
		boardView.setListener(boardListener);
		refreshAll();

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// The ad view and board are released first. The page list is then emptied and the adapter
		// notified before it is detached, so the pager drops its pages through getItemPosition.
		// The nulled board field makes later update calls skip work.
		boardView.setListener(null);
		adView.destroy();
		boardView.reset();

		boardView = null;
		adFrame = null;
		adView = null;
		fragmentList.clear();
		pagerAdapter.notifyDataSetChanged();
		pager.setAdapter(null);
		pager = null;
		pagerAdapter = null;
		pagerIndicator = null;
	}

	@Override
	public void onPause() {
		// Mirrors onResume on all three channels, so no update reaches a paused screen.
		if (session != null) {
			session.removeMessageListener(sessionListener);
			session.removeStateListener(notifyListener);
			session.getGameState().removeMessageListener(stateListener);
		}

		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		if (session != null) {
			// Listeners are added before the rebuild and redraw, so a change made between the two
			// is still delivered.
			session.addMessageListener(sessionListener);
			session.addStateListener(notifyListener);
			session.getGameState().addMessageListener(stateListener);

			rebuildFragments();
			refreshAll();
		}
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		scheduleBoardLayout();
	}

	/**
	 * Defers positionBoard through the root view's message queue, because positionBoard reads view
	 * heights that are only known once layout has run. Calls made without an attached fragment or
	 * a view are dropped.
	 */
	private void scheduleBoardLayout() {
		if (!isAdded()) {
			return;
		}

		final View root = getView();

		if (root == null) {
			return;
		}

		root.post(new Runnable() {
			@Override
			public void run() {
				positionBoard();
			}
		});
	}

	/**
	 * Must be called before onCreateView, which reads the session through refreshAll.
	 */
	public void setSession(final BoardPresenter session) {
		this.session = session;
	}
}
