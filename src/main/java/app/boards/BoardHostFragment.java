/*
 * Hosts a chess board screen: it inflates a layout with an optional toolbar, puts a fresh
 * GameScreenFragment into board_container, and drives the board menu from the active game's state.
 * Game events from services reach onGameEvent, are posted to the handler and handled in
 * handleGameEvent, which refreshes the menu or opens dialogs. bindMenuItems sets item visibility
 * each time the menu is created, and three ActionProvider inner classes build the export,
 * board-option and analysis submenus. Call setPresenter before onCreateView, since
 * reloadBoardFragment reads the presenter's view type; without it the reload is reported as an
 * error and no board is placed.
 */
package app.boards;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ActionProvider;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.ui.panels.BoardPresenter;

import app.chess.ui.GameScreenFragment;

import app.chess.game.AnalysisChessGame;
import app.chess.game.BaseGame;
import app.chess.game.LibraryChessGame;
import app.chess.game.LocalChessGame;
import app.chess.game.RemoteChessGame;

import app.chess.AnalyticsTracker;
import app.chess.AppSettings;
import app.chess.DrawableIds;
import app.chess.GameAction;
import app.chess.GameControlListener;
import app.chess.GameEvent;
import app.chess.KeyValuePair;
import app.chess.LayoutIds;
import app.chess.MenuIds;
import app.chess.Prefs;
import app.chess.SimpleKeyValuePair;
import app.chess.StringIds;
import app.chess.ViewIds;

import app.chess.main.BaseChessActivity;

import app.category.PanelType;

import app.pgn.PgnWriter;

import app.chess.server.ChessServer;

import app.dialog.AnalysisSetupDialog;
import app.dialog.ChallengeDialog;
import app.dialog.ColorSchemeDialog;
import app.dialog.ConfirmDialogFactory;
import app.dialog.AbortDialogFactory;
import app.dialog.FreeServerDialog;
import app.dialog.GameListDialog;
import app.dialog.GameOverDialogFactory;
import app.dialog.NewGameDialog;
import app.dialog.NewGameDialog3;
import app.dialog.OpacityDialog;
import app.dialog.PromotionDialogs;
import app.dialog.SettingsDialog;

import chess.CheckStatus;
import chess.PieceColor;

import model.Fen;

import java.io.IOException;

public class BoardHostFragment extends BaseFragment implements
		GameControlListener,
		SharedPreferences.OnSharedPreferenceChangeListener,
		Toolbar.OnMenuItemClickListener {

	/**
	 * Tag passed to AnalyticsTracker.reportError when the board child cannot be rebuilt.
	 */
	private static final String TAG = BoardHostFragment.class.getSimpleName();

	/**
	 * Filled by bindMenuItems each time the menu is created and nulled in onDestroy; editItem
	 * holds the menu_abort entry.
	 */
	private MenuItem moreItem, analysisItem, hintItem, stopHintItem, quickAnalysisItem, stopQuickAnalysisItem,
			takebackItem, exportItem, optionsItem, resignItem, stopObservingItem, closeItem, editItem;

	/**
	 * Supplies the view type for the child board and the board state refreshed on preference
	 * changes; nulled in onDestroy.
	 */
	private BoardPresenter presenter;
	private boolean destroyed = false;
	/**
	 * Null when the layout has no toolbar view, in which case the board menu goes into the
	 * activity's options menu instead.
	 */
	private Toolbar toolbar;

	/**
	 * Events are queued through the handler and can run after onDestroy has cleared the fields, so the
	 * destroyed flag makes every late event a no-op.
	 */
	private void handleGameEvent(GameEvent gameEvent, Object data) {
		if (destroyed) {
			return;
		}
		// Only these four events are acted on; any other event is ignored.
		switch (gameEvent) {
			case ACTIVE_GAME_CHANGED:
			case ACTIVE_GAME_ACTIONS_CHANGED: {
				// Invalidating the menu makes onCreateOptionsMenu run again, so bindMenuItems
				// recomputes every item's visibility from the new game state.
				refreshOptionsMenu();
				break;
			}
			case ACTIVE_GAME_TAKEBACK_REQUESTED: {
				GameOverDialogFactory.createDialog(getActivity(), services.getActiveGame()).show();
				break;
			}
			case ACTIVE_GAME_CONFIRM_PROMOTION: {
				BaseGame activeGame = services.getActiveGame();
				// The promotion event's data is cast to Integer, so any other type throws
				// ClassCastException here; the dialog gets BaseGame::clickCell as its callback.
				Integer cellFrom = (Integer) data;
				PromotionDialogs.createPickDialog(getActivity(), activeGame, cellFrom, BaseGame::clickCell).show();
				break;
			}
		}
	}

	/**
	 * Builds a new board child each time and is called from onCreateView, on board preference
	 * changes and on a canvas/GL switch; any exception is reported rather than thrown, so a
	 * failure leaves the screen without crashing.
	 */
	private void reloadBoardFragment() {
		try {
			FragmentManager fm = getChildFragmentManager();
			Bundle args = new Bundle();
			args.putString("view_type", presenter.getViewType().name());

			GameScreenFragment p = new GameScreenFragment();
			p.setArguments(args);
			// A child fragment is not announced to the activity's onAttachFragment, so the
			// session is handed over here.
			p.setSession(presenter);
			// replace, not add, so repeated reloads leave a single board child in the container.
			fm.beginTransaction().replace(ViewIds.board_container, p).commit();

			// The toolbar menu is cleared before inflating so items are not added twice, and its
			// clicks are routed to onMenuItemClick.
			if (toolbar != null) {
				toolbar.getMenu().clear();
				toolbar.inflateMenu(MenuIds.board_menu);
				toolbar.setOnMenuItemClickListener(this);
			}
		} catch (Exception e) {
			AnalyticsTracker.reportError(TAG, "Unable to refresh board fragment", e);
		}
	}

	private void refreshOptionsMenu() {
		// Skips events or callbacks that arrive while the fragment is not attached to an activity.
		if (!isAdded()) {
			return;
		}
		Activity host = getActivity();
		if (host != null) {
			host.invalidateOptionsMenu();
		}
	}

	/**
	 * Visibility is only set when there is an active game; otherwise each item keeps whatever
	 * visibility the inflated menu gives it.
	 */
	private void bindMenuItems(Menu menu) {
		analysisItem = menu.findItem(ViewIds.menu_analysis);
		hintItem = menu.findItem(ViewIds.menu_hint);
		stopHintItem = menu.findItem(ViewIds.menu_stop_hint);
		quickAnalysisItem = menu.findItem(ViewIds.menu_quick_analysis);
		stopQuickAnalysisItem = menu.findItem(ViewIds.menu_stop_quick_analysis);
		moreItem = menu.findItem(ViewIds.menu_more);
		takebackItem = menu.findItem(ViewIds.menu_takeback);
		resignItem = menu.findItem(ViewIds.menu_resign);
		editItem = menu.findItem(ViewIds.menu_abort);
		stopObservingItem = menu.findItem(ViewIds.menu_stop_observing);
		closeItem = menu.findItem(ViewIds.menu_close);
		exportItem = menu.findItem(ViewIds.menu_export);
		optionsItem = menu.findItem(ViewIds.menu_options);
		if (services != null && services.hasActiveGame()) {
			BaseGame activeGame = services.getActiveGame();
			analysisItem.setVisible(true);
			// A new provider is attached on every bind; each one reads services again when its
			// submenu is opened.
			MenuItemCompat.setActionProvider(analysisItem, new AnalysisMenuProvider(getActivity()));
			hintItem.setVisible(activeGame.canHint());
			stopHintItem.setVisible(activeGame.canRequestHints());
			quickAnalysisItem.setVisible(activeGame.isQuickAnalyserIdle());
			stopQuickAnalysisItem.setVisible(activeGame.isHintAvailable());
			// The more item shows only when all four analysis items are hidden; for example, if
			// canHint() is true the hint item shows and more is hidden.
			moreItem.setVisible(!(activeGame.canHint()
					|| activeGame.canRequestHints()
					|| activeGame.isQuickAnalyserIdle()
					|| activeGame.isHintAvailable()));
			takebackItem.setVisible(activeGame.isEditable());
			resignItem.setVisible(activeGame.isInProgress());
			editItem.setVisible(activeGame.canAbort());
			stopObservingItem.setVisible(activeGame.canSkipTurn());
			closeItem.setVisible(activeGame.isComplete());
			exportItem.setVisible(true);
			MenuItemCompat.setActionProvider(exportItem, new ExportMenuProvider(getActivity()));
			optionsItem.setVisible(true);
			MenuItemCompat.setActionProvider(optionsItem, new BoardMenuProvider(getActivity()));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Requests options-menu callbacks so onCreateOptionsMenu is invoked for this fragment.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
		final FragmentActivity activity = getActivity();
		if (activity != null) {
			// Registered here and unregistered in onDestroy; both calls are skipped when getActivity() gives null.
			Prefs.registerListener(activity, this);
		}
	}

	/**
	 * Must run before onCreateView; onDestroy sets the presenter back to null.
	 */
	public void setPresenter(BoardPresenter presenter) {
		this.presenter = presenter;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Board items are bound only inside a BaseChessActivity whose drawer is closed; otherwise
		// the item fields keep their previous values.
		if (getActivity() instanceof BaseChessActivity) {
			if (!((BaseChessActivity) getActivity()).isDrawerOpen()) {
				// With a toolbar, the menu inflated there by reloadBoardFragment is bound and the
				// activity menu gets no board items.
				if (toolbar != null) {
					bindMenuItems(toolbar.getMenu());
				} else {
					inflater.inflate(MenuIds.board_menu, menu);
					bindMenuItems(menu);
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle bundle) {
		View layout = inflater.inflate(LayoutIds.fragment_board_host, parent, false);
		// toolbar must be assigned before reloadBoardFragment, which inflates the board menu into
		// it.
		toolbar = layout.findViewById(ViewIds.toolbar);
		reloadBoardFragment();
		return layout;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clearing fields and setting destroyed makes handler events still queued after this point
		// return at once.
		presenter = null;
		toolbar = null;
		moreItem = analysisItem = hintItem = stopHintItem = quickAnalysisItem = stopQuickAnalysisItem = takebackItem =
				resignItem = editItem = stopObservingItem = closeItem = exportItem = optionsItem = null;
		destroyed = true;
		// getActivity() is read again here so the preference listener registered in onCreate is
		// removed from the same activity.
		final FragmentActivity activity = getActivity();
		if (activity != null) {
			Prefs.unregisterListener(activity, this);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// Each branch checks the same condition bindMenuItems used for visibility, since the game
		// may have changed since the menu was built; a handled id returns true even when nothing
		// is done.
		int id = menuItem.getItemId();
		if (id == ViewIds.menu_hint) {
			// Hint and quick-analysis requests pass through checkFeatureAllowed before the game's
			// own state is checked.
			if (services.checkFeatureAllowed(getActivity(), GameAction.REQUEST_HINT, true)) {
				if (services.hasActiveGame() && services.getActiveGame().canHint()) {
					analytics.trackEvent("board_event", "request_hint");
					services.getActiveGame().requestHint();
				}
			}
			return true;
		}
		if (id == ViewIds.menu_stop_hint) {
			if (services.hasActiveGame() && services.getActiveGame().canRequestHints()) {
				analytics.trackEvent("board_event", "stop_hint");
				services.getActiveGame().stopHint();
			}
			return true;
		}
		if (id == ViewIds.menu_quick_analysis) {
			if (services.checkFeatureAllowed(getActivity(), GameAction.START_ANALYSIS, true)) {
				if (services.hasActiveGame() && services.getActiveGame().isQuickAnalyserIdle()) {
					analytics.trackEvent("board_event", "start_quick_analysis");
					services.getActiveGame().updateQuickAnalysis();
				}
			}
			return true;
		}
		if (id == ViewIds.menu_stop_quick_analysis) {
			if (services.hasActiveGame() && services.getActiveGame().isHintAvailable()) {
				analytics.trackEvent("board_event", "stop_quick_analysis");
				services.getActiveGame().stopQuickAnalysis();
			}
			return true;
		}
		if (id == ViewIds.menu_takeback) {
			if (services.hasActiveGame() && services.getActiveGame().isEditable()) {
				analytics.trackEvent("board_event", "request_takeback");
				// The takeback item puts the game into edit mode instead of sending a request.
				services.getActiveGame().enterEditMode();
			}
			return true;
		}
		if (id == ViewIds.menu_resign) {
			if (services.hasActiveGame() && services.getActiveGame().isInProgress()) {
				// Resign and abort open confirmation dialogs rather than acting directly.
				ConfirmDialogFactory.createDialog(getActivity(), services.getActiveGame()).show();
			}
			return true;
		}
		if (id == ViewIds.menu_abort) {
			if (services.hasActiveGame() && services.getActiveGame().canAbort()) {
				AbortDialogFactory.createConfirmDialog(getActivity(), services.getActiveGame()).show();
			}
			return true;
		}
		if (id == ViewIds.menu_stop_observing) {
			if (services.hasActiveGame() && services.getActiveGame().canSkipTurn()) {
				analytics.trackEvent("board_event", "stop_observing");
				services.getActiveGame().tryNextTurn();
			}
			return true;
		}
		if (id == ViewIds.menu_close) { //close
			if (services != null && services.hasActiveGame() && services.getActiveGame().isComplete()) {
				analytics.trackEvent("board_event", "close");
				services.requestCloseActiveGame();
			}
			return true;
		}
		// Unknown ids return false so other menu handlers can take them.
		return false;
	}

	@Override
	public void onPause() {
		super.onPause();
		// services can be null, so the listener is only removed when it exists.
		if (services != null) {
			services.removeListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The game listener is added here and removed in onPause. The menu is refreshed because game
		// state may have changed while the listener was off.
		if (services != null) {
			services.addListener(this);
		}
		refreshOptionsMenu();
	}

	@Override
	public void onGameEvent(AppSettings services, GameEvent gameEvent, Object data1, Object data2) {
		if (handler != null) {
			// Only data1 is forwarded and data2 is dropped. With no handler the event is lost, and
			// the menu is not refreshed until onResume refreshes it again.
			handler.post(() -> handleGameEvent(gameEvent, data1));
		}
	}

	@Override
	protected void trackScreen() {
		// Reports the screen as "BOARDS" nested under the presenter's current view type; it is
		// called again after a canvas/GL switch so the new type is recorded.
		analytics.trackNestedScreen(getScreenName(), presenter.getViewType().toString());
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// Toolbar clicks reuse the options-menu dispatch, so both menu hosts behave the same.
		return onOptionsItemSelected(item);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only the eight board preference keys trigger a rebuild; any other key is ignored.
		if (key.equals(getString(StringIds.pref_key_board_1))
				|| key.equals(getString(StringIds.pref_key_board_2))
				|| key.equals(getString(StringIds.pref_key_board_3))
				|| key.equals(getString(StringIds.pref_key_board_4))
				|| key.equals(getString(StringIds.pref_key_board_5))
				|| key.equals(getString(StringIds.pref_key_board_6))
				|| key.equals(getString(StringIds.pref_key_board_7))
				|| key.equals(getString(StringIds.pref_key_board_8))) {
			// The child board is rebuilt first, then the board state is refreshed and the menu
			// invalidated.
			reloadBoardFragment();
			presenter.getBoardState().refresh();
			refreshOptionsMenu();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		// Request code 1 is the document picker started for the PGN export
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			// The URI is the document the user picked in the export picker; the game's PGN is
			// written there.
			Uri uri = resultData.getData();
			// If no game is active by the time the picker returns, nothing is written and no toast
			// is shown.
			if (services.hasActiveGame()) {
				try {
					PgnWriter.writeSavedGame(getActivity(), services.getActiveGame(), uri);
					showShortToastRes(StringIds.pgn_saved);
				} catch (IOException e) {
					showToast(getString(StringIds.pgn_error, e.getMessage()), Toast.LENGTH_LONG);
				}
			}
		}
	}

	@Override
	protected String getScreenName() {
		return "BOARDS";
	}

	/**
	 * Has no action view, so the item opens a submenu that is rebuilt each time it is shown.
	 */
	public class ExportMenuProvider extends ActionProvider implements MenuItem.OnMenuItemClickListener {

		public ExportMenuProvider(Context context) {
			super(context);
		}

		@Override
		public View onCreateActionView() {
			return null;
		}

		@Override
		public boolean hasSubMenu() {
			return true;
		}

		@Override
		public void onPrepareSubMenu(SubMenu menu) {
			// onPrepareSubMenu runs each time the submenu opens; clearing first keeps items from
			// piling up.
			menu.clear();
			menu.add(Menu.NONE, ViewIds.submenu_export_pgn, Menu.NONE, StringIds.export_pgn)
					.setIcon(DrawableIds.ic_export)
					.setOnMenuItemClickListener(this);
			menu.add(Menu.NONE, ViewIds.submenu_copy_pgn, Menu.NONE, StringIds.copy_pgn)
					.setIcon(DrawableIds.ic_copy)
					.setOnMenuItemClickListener(this);
			menu.add(Menu.NONE, ViewIds.submenu_copy_fen, Menu.NONE, StringIds.copy_fen)
					.setIcon(DrawableIds.ic_copy)
					.setOnMenuItemClickListener(this);
			menu.add(Menu.NONE, ViewIds.submenu_board_setup, Menu.NONE, StringIds.board_setup)
					.setIcon(DrawableIds.ic_position)
					.setOnMenuItemClickListener(this);
		}

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			int id = item.getItemId();
			// Every export action needs an active game, and all except board setup also pass
			// checkFeatureAllowed.
			if (id == ViewIds.submenu_copy_fen) {
				if (services.hasActiveGame()) {
					if (services.checkFeatureAllowed(getActivity(), GameAction.COPY_FEN_CLIPBOARD, true)) {
						analytics.trackEvent("board_event", "copy_fen_clipboard");
						// The FEN toast is shown after share() with no error path.
						services.getActiveGame().share();
						showToast(getString(StringIds.fen_copied), Toast.LENGTH_SHORT);
					}
				}
			} else if (id == ViewIds.submenu_copy_pgn) {
				if (services.hasActiveGame()) {
					if (services.checkFeatureAllowed(getActivity(), GameAction.COPY_PGN_CLIPBOARD, true)) {
						try {
							PgnWriter.shareGame(getActivity(), services.getActiveGame());
							showToast(getString(StringIds.pgn_copied), Toast.LENGTH_SHORT);
						} catch (IOException e) {
							showToast(getString(StringIds.pgn_error, e.getMessage()), Toast.LENGTH_LONG);
						}
					}
				}
			} else if (id == ViewIds.submenu_export_pgn) {
				if (services.hasActiveGame()) {
					if (services.checkFeatureAllowed(getActivity(), GameAction.EXPORT_PGN, true)) {
						// A create-document picker with the openable category and any MIME type
						// lets the user choose where to save; the result comes back to
						// onActivityResult with request code 1.
						Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
						intent.addCategory(Intent.CATEGORY_OPENABLE);
						intent.setType("*/*");
						startActivityForResult(intent, 1);
					}
				}
			} else if (id == ViewIds.submenu_board_setup) {
				if (services.hasActiveGame()) {
					BaseChessActivity activity = (BaseChessActivity) getActivity();
					Bundle b = new Bundle();
					// The board setup section receives the game's label under "fenString"; with no
					// activity the switch is skipped.
					b.putString("fenString", services.getActiveGame().getGame().getLabel());
					if (activity != null) {
						activity.switchSection(PanelType.BOARD_SETUP, b);
					}
				}
			}
			return true;
		}
	}

	public class BoardMenuProvider extends ActionProvider implements MenuItem.OnMenuItemClickListener {

		public BoardMenuProvider(Context context) {
			super(context);
		}

		@Override
		public View onCreateActionView() {
			return null;
		}

		@Override
		public boolean hasSubMenu() {
			return true;
		}

		@Override
		public void onPrepareSubMenu(SubMenu menu) {
			menu.clear();
			menu.add(Menu.NONE, ViewIds.submenu_game_list, Menu.NONE, StringIds.game_list)
					.setIcon(DrawableIds.ic_game_list)
					.setOnMenuItemClickListener(this);
			menu.add(Menu.NONE, ViewIds.submenu_settings, Menu.NONE, StringIds.settings)
					.setIcon(DrawableIds.ic_settings)
					.setOnMenuItemClickListener(this);
			menu.add(Menu.NONE, ViewIds.submenu_opacity, Menu.NONE, StringIds.opacity)
					.setIcon(DrawableIds.ic_opacity)
					.setOnMenuItemClickListener(this);
			menu.add(Menu.NONE, ViewIds.submenu_color_scheme, Menu.NONE, StringIds.color_scheme)
					.setIcon(DrawableIds.ic_color_scheme)
					.setOnMenuItemClickListener(this);
			// At most one renderer-switch item is added: canvas mode offers GL, GL mode offers
			// canvas, and neither mode offers none.
			if (services.isCanvasMode()) {
				menu.add(Menu.NONE, ViewIds.submenu_gl_view, Menu.NONE, StringIds.gl_view)
						.setIcon(DrawableIds.ic_gl_view)
						.setOnMenuItemClickListener(this);
			} else if (services.isGlMode()) {
				menu.add(Menu.NONE, ViewIds.submenu_canvas_view, Menu.NONE, StringIds.canvas_view)
						.setIcon(DrawableIds.ic_canvas_view)
						.setOnMenuItemClickListener(this);
			}
			menu.add(Menu.NONE, ViewIds.submenu_flip_board, Menu.NONE, StringIds.flip_board)
					.setIcon(DrawableIds.ic_flip)
					.setOnMenuItemClickListener(this);
		}

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			int id = item.getItemId();
			if (id == ViewIds.submenu_game_list) {
				if (services.hasActiveGame()) {
					new GameListDialog(getActivity(), services, services.getActiveGame()).show();
				}
			} else if (id == ViewIds.submenu_settings) {
				// Settings opens whether or not a game is active, passing whatever getActiveGame()
				// returns.
				new SettingsDialog(getActivity(), services, services.getActiveGame()).show();
			} else if (id == ViewIds.submenu_opacity) {
				new OpacityDialog(getActivity(), services).show();
			} else if (id == ViewIds.submenu_color_scheme) {
				new ColorSchemeDialog(getActivity(), services).show();
			} else if (id == ViewIds.submenu_canvas_view || id == ViewIds.submenu_gl_view) {
				if (services.isCanvasMode()) {
					services.showGlView();
					analytics.trackEvent("board_event", "switch_gl_view");
				} else if (services.isGlMode()) {
					services.showCanvas();
					analytics.trackEvent("board_event", "switch_canvas_view");
				}
				// The child board is rebuilt so it renders with the new mode, then the screen is
				// tracked again and the menu refreshed.
				reloadBoardFragment();
				trackScreen();
				refreshOptionsMenu();
			} else if (id == ViewIds.submenu_flip_board) {
				analytics.trackEvent("board_event", "flip_board");
				services.getActiveGame().flipBoard();
			}
			return true;
		}
	}

	public class AnalysisMenuProvider extends ActionProvider implements MenuItem.OnMenuItemClickListener {

		/**
		 * An analysis game cannot itself be analysed; any other active game qualifies once it is
		 * over, e.g. a finished local game yes, a running one no.
		 */
		private boolean canAnalyzeGame() {
			if (services.hasActiveGame()) {
				BaseGame activeGame = services.getActiveGame();
				if (activeGame instanceof AnalysisChessGame) {
					return false;
				}
				return activeGame.isGameOver();
			} else {
				return false;
			}
		}

		/**
		 * Local, library and analysis games qualify in any state and remote games only once over,
		 * but none does while checkmated or stalemated.
		 */
		private boolean canSetupFromPosition() {
			if (services.hasActiveGame()) {
				BaseGame activeGame = services.getActiveGame();
				CheckStatus checkState = activeGame.getCheckState();
				if (activeGame instanceof LocalChessGame
						|| (activeGame instanceof RemoteChessGame && activeGame.isGameOver())
						|| (activeGame instanceof LibraryChessGame)
						|| (activeGame instanceof AnalysisChessGame)) {
					return (checkState != CheckStatus.CHECKMATE && checkState != CheckStatus.STALEMATE);
				}
			}
			return false;
		}

		/**
		 * Depends only on the connection status; onMenuItemClick uses it to pick the server
		 * dialog.
		 */
		private boolean canTakeBack() {
			return services.isConnected();
		}

		/**
		 * After a finished remote game with a server that still allows interaction, returns the
		 * server and a Fen named after the opponent; if the human played white it takes the black
		 * player's name and vice versa, and any other colour gives null.
		 */
		private KeyValuePair<ChessServer, Fen> getSetupPosition() {
			if (services.hasActiveGame()) {
				BaseGame activeGame = services.getActiveGame();
				if (activeGame.isGameOver() && activeGame instanceof RemoteChessGame) {
					RemoteChessGame r = (RemoteChessGame) activeGame;
					if (r.getServer() != null && r.canInteract()) {
						if (r.getHumanColor() == PieceColor.WHITE) {
							Fen b = new Fen();
							b.setName(r.getBlackPlayerName());
							return new SimpleKeyValuePair<>(r.getServer(), b);
						} else if (r.getHumanColor() == PieceColor.BLACK) {
							Fen w = new Fen();
							w.setName(r.getWhitePlayerName());
							return new SimpleKeyValuePair<>(r.getServer(), w);
						}
					}
				}
			}
			return null;
		}

		/**
		 * Opens a challenge dialog for the stored server and opponent; item is not used and the
		 * click always counts as handled.
		 */
		private boolean openSetupPosition(KeyValuePair pair, MenuItem item) {
			ChallengeDialog d = new ChallengeDialog(getContext(), services);
			d.showFor((ChessServer) pair.getKey(), (Fen) pair.getValue());
			return true;
		}

		public AnalysisMenuProvider(Context context) {
			super(context);
		}

		@Override
		public View onCreateActionView() {
			return null;
		}

		@Override
		public boolean hasSubMenu() {
			return true;
		}

		@Override
		public void onPrepareSubMenu(SubMenu menu) {
			menu.clear();
			// Computed when the submenu opens and captured by the lambda, so the challenge
			// reflects the game as it was then.
			KeyValuePair pair = getSetupPosition();
			if (pair != null) {
				menu.add(Menu.NONE, ViewIds.submenu_challenge, Menu.NONE,
						getString(StringIds.challenge_player, ((Fen) pair.getValue()).getName()))
						.setIcon(DrawableIds.ic_challenge)
						.setOnMenuItemClickListener(item -> openSetupPosition(pair, item));
			}
			if (canAnalyzeGame()) {
				menu.add(Menu.NONE, ViewIds.submenu_analyze_game, Menu.NONE, StringIds.analyze_game)
						.setIcon(DrawableIds.ic_analysis)
						.setOnMenuItemClickListener(this);
			}
			// New game and server game are always offered; the other entries depend on the checks
			// above.
			menu.add(Menu.NONE, ViewIds.submenu_new_game, Menu.NONE, StringIds.new_game)
					.setIcon(DrawableIds.ic_new_game)
					.setOnMenuItemClickListener(this);
			if (canSetupFromPosition()) {
				menu.add(Menu.NONE, ViewIds.submenu_game_from_position, Menu.NONE, StringIds.game_from_position)
						.setIcon(DrawableIds.ic_position)
						.setOnMenuItemClickListener(this);
			}
			menu.add(Menu.NONE, ViewIds.submenu_server_game, Menu.NONE, StringIds.server_game)
					.setIcon(DrawableIds.ic_server)
					.setOnMenuItemClickListener(this);
		}

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			int id = item.getItemId();
			if (id == ViewIds.submenu_analyze_game) { // Analyze this game
				// The check runs again because the game may have changed after the submenu was
				// built.
				if (canAnalyzeGame()) {
					if (services.checkFeatureAllowed(getActivity(), GameAction.START_ANALYSIS_GAME, true)) {
						new AnalysisSetupDialog(getActivity(), services, services.getActiveGame()).show();
					}
				}
			} else if (id == ViewIds.submenu_new_game) { // New game
				new NewGameDialog3(getActivity(), services).show();
			} else if (id == ViewIds.submenu_game_from_position) { // Start from this position
				if (canSetupFromPosition()) {
					if (services.checkFeatureAllowed(getActivity(), GameAction.START_GAME_FROM_POSITION, true)) {
						// The new game dialog is seeded with the active game's current board
						// position.
						new NewGameDialog3(getActivity(), services, services.getActiveGame().getBoardPosition()).show();
					}
				}
			} else if (id == ViewIds.submenu_server_game) {
				// When connected, the regular new game dialog opens; otherwise FreeServerDialog is
				// shown with a null last argument.
				if (canTakeBack()) {
					new NewGameDialog(getActivity(), services).show();
				} else {
					new FreeServerDialog(getActivity(), services, (BaseChessActivity) getActivity(), null).show();
				}
			}
			return true;
		}
	}
}
