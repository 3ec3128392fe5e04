/*
 * Manages the list of chess games shown by one Android activity and decides which of them is
 * active. New local, tournament, analysis and library games pass a feature gate,
 * checkFeatureAllowed, and are then built by the factory and added. Remote games are created or
 * updated from server events. Game and server callbacks are posted onto the handler and sent
 * through a switch. That switch saves games through GameStorage, plays the move sound and fires
 * GameEvents to the registered listeners; server events also go on to the observers. onResume
 * registers with the ServerManager and onPause unregisters; onDestroy saves and disposes every
 * game, after which queued events are ignored.
 */
package app.chess;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import activity.GameActivityHelper;
import app.chess.game.BaseGame;
import app.chess.game.EnginePlayer;
import app.chess.game.GameFactory;
import app.chess.game.GameListener;
import app.chess.game.GameStorage;
import app.chess.game.RemoteChessGame;
import app.chess.game.TournamentChessGame;
import app.chess.server.ChessServer;
import app.chess.server.GameListCallback;
import app.chess.server.ServerErrorException;
import app.chess.server.ServerEvent2;
import app.chess.server.ServerEventListener;
import app.chess.server.ServerManager;
import app.dialog.CallbackDialogFactory;
import app.engine.EngineRegistry;
import app.engine.EngineRole;
import app.match.Tournament;
import app.match.TournamentMatch;
import app.pgn.GameRecord;
import app.search.OpeningBookManager;
import app.ui.panels.BoardPresenter;
import board.BoardViewType;
import chess.PieceColor;
import java.util.ArrayList;
import java.util.List;
import model.Fen;
import model.Game;
import model.GameEndEvent;
import model.TakebackMessage;

public class GameController implements AppSettings, GameListener, ServerEventListener {
	private static final String TAG = "k";

	private final Activity activity;
	private GameActivityHelper viewModel;
	/**
	 * Receivers of controller-level GameEvents; addListener keeps out duplicates, and
	 * dispatchEvent calls them in the order they were added.
	 */
	private final List<GameControlListener> listeners = new ArrayList<>();
	private final GameFactory gameFactory;

	/**
	 * Server listeners that get every server event after this controller has handled it, including
	 * event kinds it ignores itself.
	 */
	private final List<ServerEventListener> observers = new ArrayList<>();
	private final ServerManager connectionManager;

	/**
	 * Games in insertion order. Positions matter: saveState stores the active game by index, and
	 * closing a game picks its replacement by index.
	 */
	private final List<BaseGame> games;
	/**
	 * Null when no game is selected, for example after the active game has been removed.
	 */
	private BaseGame activeGame;
	/**
	 * Bound to the thread that constructs the controller; game events, server events and messages
	 * are all posted here so they are handled on that thread.
	 */
	private final Handler handler;
	/**
	 * When true, checkFeatureAllowed lets every feature through. It is saved in and restored from
	 * the state bundle.
	 */
	private boolean error;
	/**
	 * Set by onDestroy; the posted event handlers check it, so events queued before destruction do
	 * nothing.
	 */
	private boolean destroyed = false;
	private boolean consoleVisible = false;
	/** No alert is shown on the activity while it is detached, from onPause to onResume. */
	private boolean activityAttached = true;

	private final SoundPool soundPool;
	/**
	 * Loaded once in the constructor and played by onMoveApplied; the pool is released in
	 * onDestroy.
	 */
	private final int moveSoundId;


	public GameController(Activity activity, GameActivityHelper viewModel, GameFactory gameFactory,
						  ServerManager connectionManager, boolean error) {
		this.activity = activity;
		this.viewModel = viewModel;
		// Registers with the view model's board presenter before any view style is applied.
		viewModel.getGameState().registerListener(this);
		this.gameFactory = gameFactory;
		this.connectionManager = connectionManager;
		this.handler = new Handler();
		this.games = new ArrayList<>();
		this.error = error;
		// At most 4 streams play at once, on the music stream.
		this.soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		this.moveSoundId = soundPool.load(activity, RawIds.move_sound, 1);
		// A stored style of "3d" selects the GL view; any other value, including a missing
		// preference, selects the canvas. This needs viewModel assigned above, because
		// applyViewStyle reads the presenter through it.
		if (Prefs.getString(activity, Rid.pref_board_style, "").equals("3d")) {
			showGlView();
		} else {
			showCanvas();
		}
	}

	@Override
	public void removeListener(GameControlListener listener) {
		listeners.remove(listener);
	}

	@Override
	public void openPgnGame(GameRecord pgn) {
		// The gate may show a purchase dialog and skip the load. A LocalizedException from
		// building the library game becomes an alert instead of propagating.
		if (checkFeatureAllowed(activity, GameAction.OPEN_PGN, true)) {
			try {
				addGame(newLibraryGame(pgn), true, true);
			} catch (LocalizedException e) {
				handleGameError(e);
			}
		}
	}

	@Override
	public void showGlView() {
		applyViewStyle(BoardViewType.GL);
	}

	@Override
	public void sendSeekRequest(ChessServer server, Fen fen, boolean rated, boolean synchronous,
								boolean takeback, int minRating, int maxRating, PieceColor color) {
		// Passes the FEN text and seek parameters straight to the server, with no feature gate,
		// unlike startSeekGame.
		server.onSeekListed(fen.getValue(), rated, synchronous, takeback, minRating, maxRating, color);
	}

	@Override
	public void restoreGames(Bundle bundle) {
		// Stored games are re-added without being activated or announced. The saved selection is
		// then restored from the "chessController" sub-bundle, if present.
		games.clear();
		for (BaseGame baseGame : GameStorage.loadGames(activity, gameFactory)) {
			addGame(baseGame, false, false);
		}
		if (bundle != null) {
			Bundle bundle1 = bundle.getBundle("chessController");
			if (bundle1 != null) {
				restoreState(bundle1);
			}
		}
		// With nothing stored, a default game against the engine is started. The START_NEW_GAME
		// gate allows it here, because no unfinished games exist.
		if (games.size() == 0) {
			startDefaultGame();
		}
	}

	protected void handleGameError(LocalizedException exception) {
		this.showErrorMessage(exception.describe(this.activity));
	}

	protected void handleException(Exception exception) {
		// Every unexpected exception is reported to analytics first, then shown according to its
		// type.
		AnalyticsTracker.reportError(TAG, this.activity.getString(Rid.unexpected_error), exception);
		if (exception instanceof ServerErrorException) {
			this.handleConnectionError((ServerErrorException)exception);
		} else if (exception instanceof LocalizedException) {
			this.handleGameError((LocalizedException)exception);
		} else {
			// Other exception types show the generic text, the simple class name and the message,
			// for example "<text> IllegalStateException. <message>".
			this.showErrorMessage(String.format("%s %s. %s", this.activity.getString(Rid.unexpected_error), exception.getClass().getSimpleName(), exception.getMessage()));
		}
	}

	protected void showErrorMessage(String message) {
		// Posting lets this be called from any thread. The dialog itself appears only if the
		// activity is attached when the post runs.
		this.handler.post(() -> this.showAlertDialog(message));
	}

	protected void handleConnectionError(ServerErrorException exception) {
		showErrorMessage(exception.localize(this.activity));
	}

	protected void showInfoMessage(String message) {
		this.showToastMessage(message, Toast.LENGTH_LONG);
	}

	protected void showToastMessage(String message, int duration) {
		this.handler.post(() -> this.showToast(message, duration));
	}

	/**
	 * The engine takes black, using the default engine and the selected opening book, so the user
	 * plays white.
	 */
	public void startDefaultGame() {
		if (checkFeatureAllowed(this.activity, GameAction.START_NEW_GAME, true)) {
			startNewGameWithSetup(new EnginePlayer(this.activity, EngineRole.BLACK_PLAYER,
					EngineRegistry.getDefaultEngine(this.activity), OpeningBookManager.getSelectedBook(this.activity)));
		}
	}

	public void startNewGameWithSetup(EnginePlayer setup) {
		if (checkFeatureAllowed(this.activity, GameAction.START_NEW_GAME,true)) {
			// The engine fills only the slot matching its role, and the other side is left null.
			// Missing preferences default to fixed colours, an untimed game outside training mode,
			// and a 5 minutes 12 seconds clock.
			this.startGameWithOptions(setup.isRole(EngineRole.WHITE_PLAYER) ? setup : null,
					setup.isRole(EngineRole.BLACK_PLAYER) ? setup : null,
					Prefs.getBoolean(this.activity, Rid.pref_random_color, false),
					Prefs.getBoolean(this.activity, Rid.pref_timed_game, false),
					Prefs.getBoolean(this.activity, Rid.pref_training_mode, false),
					Prefs.getInt(this.activity, Rid.pref_initial_time_minutes, 5),
					Prefs.getInt(this.activity, Rid.pref_increment_seconds, 12));
		}
	}

	/**
	 * The title is null for these games. Any exception from the factory goes to handleException
	 * rather than to the caller.
	 */
	public void startGameWithOptions(EnginePlayer whiteEngine, EnginePlayer blackEngine, boolean allowTakebacks, boolean autoplay, boolean autoflip, int initialTimeMinutes, int initialTimeSeconds) {
		if (checkFeatureAllowed(this.activity, GameAction.START_NEW_GAME,true)) {
			try {
				this.addGame(this.newLocalGame(null, whiteEngine,
						blackEngine, allowTakebacks, autoplay, autoflip, initialTimeMinutes, initialTimeSeconds), true, true);
			} catch (Exception exception) {
				this.handleException(exception);
			}
		}
	}

	/**
	 * Feeds the START_NEW_GAME gate. Finished games do not count, so closing or finishing games
	 * frees room for new ones.
	 */
	public int countActiveGames() {
		int count = 0;

        for (BaseGame game : this.games) {
            if (!game.isGameOver()) {
                ++count;
            }
        }

		return count;
	}

	@Override
	public Bundle saveState() {
		Bundle bundle = new Bundle();
		bundle.putBundle("viewModel", this.viewModel.saveState());
		bundle.putBoolean("consoleVisible", this.consoleVisible);
		bundle.putBoolean("glViewActive", this.isGlMode());
		// The index is -1 when nothing is selected, and also when the active game is not in the
		// list, since indexOf returns -1.
		bundle.putInt("activeGameIndex", this.activeGame != null ? this.games.indexOf(this.activeGame) : -1);
		bundle.putBoolean("error", this.error);
		return bundle;
	}

	private void restoreState(Bundle bundle) {
		this.viewModel.restoreState(bundle.getBundle("viewModel"));
		this.consoleVisible = bundle.getBoolean("consoleVisible");
		// Only the GL flag is re-applied. If it is false, the view chosen from the preference in
		// the constructor stays.
		if (bundle.getBoolean("glViewActive")) {
			this.showGlView();
		}

		// A missing key reads as 0 and selects the first game. A value of -1 keeps the current
		// selection, and an out-of-range value falls back to the first game. For example, a saved
		// 3 with two games selects games[0].
		int index = bundle.getInt("activeGameIndex");
		if (index != -1) {
			if (index >= 0 && index < this.games.size()) {
				this.setActiveGame(this.games.get(index));
			} else if (this.games.size() > 0) {
				this.setActiveGame(this.games.get(0));
			}
		}

		// Restored last, so it overrides the error flag passed to the constructor.
		this.error = bundle.getBoolean("error");
	}


	@Override
	public void removeObserver(ServerEventListener listener) {
		if (this.observers.contains(listener)) {
			this.observers.remove(listener);
		}
	}

	@Override
	public boolean isConnected() {
		return this.connectionManager.isAnyServerConnected();
	}

	@Override
	public void addObserver(ServerEventListener serverEventListener) {
		if (!this.observers.contains(serverEventListener)) {
			this.observers.add(serverEventListener);
		}
	}

	@Override
	public BaseGame getActiveGame() {
		return activeGame;
	}

	@Override
	public void startLocalGame(String title, EnginePlayer white, EnginePlayer black, boolean allowTakebacks, boolean autoplay, boolean autoflip, int initialTimeMinutes, int initialTimeSeconds) {
		if (checkFeatureAllowed(this.activity, GameAction.START_NEW_GAME,true)) {
			// Self-play is gated only when both sides are human (both null), and engine-only only
			// when both sides are engines. A single engine on either side passes on START_NEW_GAME
			// alone.
			if (white != null || black != null || checkFeatureAllowed(this.activity, GameAction.START_SELF_PLAY_GAME,true)) {
				if (white == null || black == null || checkFeatureAllowed(this.activity, GameAction.START_ENGINE_ONLY_GAME,true)) {
					try {
						this.addGame(this.newLocalGame(title, white, black, allowTakebacks, autoplay, autoflip, initialTimeMinutes, initialTimeSeconds), true, true);
					} catch (Exception exception) {
						this.handleException(exception);
					}
				}
			}
		}
	}

    @Override
    public void showCanvas() {
		applyViewStyle(BoardViewType.CANVAS);
	}

	@Override
	public void onGameEvent(BaseGame game, app.chess.game.GameEvent event, Object data1, Object data2) {
		// Game callbacks may arrive on other threads, so they are handled later on the handler
		// thread; data2 is not passed on.
		handler.post(() -> handleGameEvent(event, game, data1));
	}

	@Override
	public boolean isCanvasMode() {
		return getViewState().getViewType().equals(BoardViewType.CANVAS);
	}

	@Override
	public BaseGame findTournamentGame(Tournament tournament, TournamentMatch tournamentMatch) {
		// Returns the first tournament game whose tournament and match both match by equals, or
		// null. equals is called on the game's own values, so these must be non-null.
		for (BaseGame game : getGames()) {
			if (game instanceof TournamentChessGame) {
				TournamentChessGame tournamentChessGame = (TournamentChessGame) game;
				if (tournamentChessGame.getTournament().equals(tournament)
						&& tournamentChessGame.getTournamentMatch().equals(tournamentMatch)) {
					return tournamentChessGame;
				}
			}
		}
		return null;
	}

	@Override
	public void setActiveGame(BaseGame game) {
		// Does nothing if the game is already active or the presenter is null. Otherwise the old
		// game is paused before the switch and the new one starts analysis.
		if (activeGame != game && getViewState() != null) {
			suspendActiveGame();
			this.activeGame = game;
			if (game != null) {
				resumeActiveGame();
			}

			// Re-applying the current style fires VIEW_STYLE_CHANGED and refreshes the new game,
			// before listeners learn of the change. Passing null clears the selection and still
			// fires ACTIVE_GAME_CHANGED.
			applyViewStyle(getViewState().getViewType());

			fireEvent(GameEvent.ACTIVE_GAME_CHANGED);
			if (this.activeGame != null) {
				this.activeGame.refreshAll();
			}

		}
	}

	@Override
	public void refreshConnections() {

		// Starts a background auto-login for each server that allows one; the others are left as
		// they are.
		for (ChessServer connection : this.connectionManager.getServers(this.activity)) {
            connectIfNeeded(connection);
		}

	}

    @Override
    public ServerManager getConnectionManager() {
        return connectionManager;
    }

	@Override
	public boolean requestCloseGame(BaseGame game) {
        // Only games in the list that report complete can be closed. True means the close has
        // started or the confirmation dialog is shown, even if the user later declines.
        if (games.contains(game) && game.isComplete()) {
            // With the preference unset (default false), the game closes at once without
            // confirmation.
            if (!Prefs.getBoolean(activity, Rid.pref_confirm_close, false)) {
                closeGameAfterConfirm(game);
            } else {
                CallbackDialogFactory.createDialog(
                        activity, () -> closeGameAfterConfirm(game)).show();
            }
            return true;
        }
        return false;
    }

    @Override
    public void observeGame(ChessServer connection, Game game) {
        connection.requestGame(game.getId());
    }

    @Override
    public void cancelOffer(ChessServer connection, Game game) {
        connection.abortGame(game.getId());
    }

	@Override
	public void onDestroy() {
		// Set first, so events already posted to the handler are ignored during and after
		// teardown.
		destroyed = true;
		// Games are saved before being disposed and cleared. restoreGames loads them back on the
		// next start.
		GameStorage.replaceGames(activity, games);
		for (BaseGame game : games) {
			game.dispose();
		}
		games.clear();
		soundPool.release();
		// After this, getViewState would dereference null, so no method that reads the view state
		// may run after destruction.
		viewModel = null;
	}

	@Override
	public void onPause() {
		// Unregistering stops server events from arriving while the activity is paused. onResume
		// registers again.
		suspendActiveGame();
		for (BaseGame game : games) {
			game.triggerQuickAnalysis();
		}
		ServerManager manager = connectionManager;
		if (manager != null) {
			manager.removeServerEventListener(this);
		}
	}

	@Override
	public void onResume() {
		ServerManager manager = connectionManager;
		if (manager != null) {
			// Registration comes first, so no server events are missed while the games are fetched
			// below.
			manager.addServerEventListener(this);
		}
		for (BaseGame game : games) {
			game.notifyGameStarted();
		}
		resumeActiveGame();
		// Only servers that report isConnecting are asked for their games list here.
		fetchConnectedServerGames();
	}

	@Override
	public void startAnalysisGame(BaseGame originGame, Iterable<EnginePlayer> enginePlayers, int maxPlies) {
		if (checkFeatureAllowed(activity, GameAction.START_ANALYSIS_GAME,true)) {
			addGame(newAnalysisGame(originGame, enginePlayers, maxPlies), true, true);
		}
	}

    @Override
    public boolean checkFeatureAllowed(Context context, GameAction feature, boolean showDialog) {
        // The error flag bypasses the whole gate, so every feature is allowed.
        if (error) return true;
        String limitedFeature = "";
        boolean isFeatureLimited;
        switch (feature) {
			// hints and analysis requests are never limited
			case REQUEST_HINT:
				isFeatureLimited = false;
				limitedFeature = context.getString(Rid.feature_request_hint);
				break;
			case START_ANALYSIS:
				isFeatureLimited = false;
				limitedFeature = context.getString(Rid.feature_start_analysis);
				break;
            case START_ANALYSIS_GAME:
				isFeatureLimited = true;
				limitedFeature = context.getString(Rid.feature_start_analysis_game);
				break;
            case OPEN_PGN:
				isFeatureLimited = true;
				limitedFeature = context.getString(Rid.feature_open_pgn);
				break;
            case START_ENGINE_ONLY_GAME:
				isFeatureLimited = true;
				limitedFeature = context.getString(Rid.feature_engine_only_game);
				break;
            case START_GAME_FROM_POSITION:
				isFeatureLimited = true;
				limitedFeature = context.getString(Rid.feature_start_from_position);
				break;
            case START_NEW_GAME:
                // Limited only when more than one game is unfinished. For example, one unfinished
                // game gives 1 > 1, which is false, so it is allowed; two give 2 > 1, so the
                // request is refused.
                isFeatureLimited = countActiveGames() > 1;
                limitedFeature = context.getString(Rid.feature_start_new_game);
                break;
            case START_SELF_PLAY_GAME:
				isFeatureLimited = true;
				limitedFeature = context.getString(Rid.feature_self_play_game);
				break;
            case EXPORT_PGN:
				isFeatureLimited = true;
				limitedFeature = context.getString(Rid.feature_export_pgn);
				break;
            case COPY_FEN_CLIPBOARD:
				isFeatureLimited = true;
				limitedFeature = context.getString(Rid.feature_copy_fen);
				break;
            case COPY_PGN_CLIPBOARD:
				isFeatureLimited = true;
				limitedFeature = context.getString(Rid.feature_copy_pgn);
				break;
            case COPY_RESULTS_CLIPBOARD:
				isFeatureLimited = true;
				limitedFeature = context.getString(Rid.feature_copy_results);
				break;
            // Features not listed are allowed and have an empty label.
            default:
				isFeatureLimited = false;
        }

        // A refused feature fires SHOW_PURCHASE_DIALOG with its label when showDialog is set, and
        // always returns false.
        if (isFeatureLimited) {
            if (showDialog)
                fireEventWithData(GameEvent.SHOW_PURCHASE_DIALOG, limitedFeature);
            return false;
        }

        return true;
    }

    @Override
    public void startSeekGame(ChessServer connection, PieceColor color,
							  boolean rated, boolean synchronous, boolean takeback, int minRating, int maxRating, int initialTimeMinutes, int incrementSeconds) {
        try {
            if (!checkFeatureAllowed(activity, GameAction.START_NEW_GAME,true)) {
                return;
            }
            // Records the seek in analytics under the server name before sending it.
            AnalyticsTracker.getInstance(activity).trackEvent("seeker_event", "issue/" + connection.getServerName());
            connection.onGameUpdate(color, rated, synchronous, takeback, minRating, maxRating, initialTimeMinutes, incrementSeconds);
        } catch (LocalizedException localizedException) {
            // A failure here is passed to listeners as an ERROR event instead of an alert dialog.
            fireEventWithData(GameEvent.ERROR, localizedException);
        }
    }

    @Override
    public void onServerEvent(ChessServer server, ServerEvent2 event, Object data1, Object data2) {
        // Server callbacks are moved onto the handler thread before any games are touched.
        handler.post(() -> this.handleConnectionEvent(event, server, data1, data2));
    }

    @Override
    public void addListener(GameControlListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	@Override
	public boolean hasActiveGame() {
		return this.activeGame != null;
	}

	@Override
	public void startTournamentGame(Tournament tournament, TournamentMatch tournamentMatch, EnginePlayer whitePlayer, EnginePlayer blackPlayer) {
		if (checkFeatureAllowed(activity, GameAction.START_NEW_GAME,true)) {
			try {
				addGame(newTournamentGame(tournament, tournamentMatch, whitePlayer, blackPlayer), true, true);
			} catch (Exception e) {
				handleException(e);
			}
		}
	}

	@Override
	public boolean isGlMode() {
		return getViewState().getViewType().equals(BoardViewType.GL);
	}

	@Override
	public boolean requestCloseActiveGame() {

		// Uses the same completeness rule as requestCloseGame, but closeActiveGameNow selects the
		// last game afterwards instead of a neighbour.
		if (!this.hasActiveGame() || !this.activeGame.isComplete()) {
			return false;
		}

		if (Prefs.getBoolean(this.activity, Rid.pref_confirm_close, false)) {
			CallbackDialogFactory.createDialog(this.activity,
					this::closeActiveGameNow).show();
		} else {
			this.closeActiveGameNow();
		}

		return true;
	}

	@Override
	public Iterable<BaseGame> getGames() {
		return this.games;
	}

	@Override
	public void setError(boolean error) {
		this.error = error;
	}

	@Override
	public void attachActivity(Activity activity) {
		// Only the flag changes; the activity argument is not stored, and the constructor's
		// activity is still used.
		activityAttached = true;
	}

	@Override
	public void detachActivity(Activity activity) {
		activityAttached = false;
	}

	private void closeGameFromDialog(BaseGame game) {
		// Checked again because a confirmation dialog may run this later, after the game has
		// changed or been removed.
		if (this.games.contains(game) && game.isComplete()) {
			// Positions are taken before removal, and positions after the closed game then shift
			// down by one. For example, with [A,B,C], active C at 2 and closing B at 1, 2 >= 1
			// gives 1, which is C again. Closing active B gives 0, which is A.
			int activeIndex = this.games.indexOf(this.activeGame);
			int closedIndex = this.games.indexOf(game);
			game.finishIfOver();
			this.removeGame(game, true);
			if (activeIndex >= closedIndex && activeIndex > 0) {
				--activeIndex;
			}

			// If the active game was not in the list, the index is -1 and the selection is left
			// unchanged. If removeGame just started a default game, index 0 selects that game.
			if (activeIndex >= 0 && activeIndex < this.games.size()) {
				this.setActiveGame(this.games.get(activeIndex));
			}
		}
	}

	private void suspendActiveGame() {
		if (this.hasActiveGame()) {
			this.activeGame.onPause();
		}
	}

	private void resumeActiveGame() {
		if (this.hasActiveGame()) {
			// Resuming restarts analysis for the active game only; onPause in suspendActiveGame
			// stops it.
			this.activeGame.triggerAnalysis();
		}
	}

    private void fireEvent(GameEvent event) {
		this.dispatchEvent(event, null, null);
	}

	private void fireEventWithData(GameEvent event, Object data) {
		this.dispatchEvent(event, data, null);
	}

	private void dispatchEvent(GameEvent event, Object data1, Object data2) {
		// The list is iterated directly, so a listener must not add or remove listeners from
		// inside its callback; ArrayList's iterator would throw.
		for (GameControlListener listener : listeners) {
			listener.onGameEvent(this, event, data1, data2);
		}
	}

	private void applyViewStyle(BoardViewType viewType) {
		this.getViewState().setViewType(viewType);

		this.fireEvent(GameEvent.VIEW_STYLE_CHANGED);
		// A refresh lets the active game redraw for the new board view.
		if (this.activeGame != null) {
			activeGame.refreshAll();
		}
	}

	private void addGame(BaseGame game, boolean makeActive, boolean notify) {
		// A game already in the list is not added or subscribed twice, but it is still announced
		// and activated. onGameReceived relies on this when a known remote game arrives again.
		if (!games.contains(game)) {
			games.add(game);
			game.addListener(this);
		}

		if (notify) {
			fireEventWithData(GameEvent.GAME_CREATED, game);
			fireEvent(GameEvent.GAMES_CHANGED);
		}

		if (makeActive) {
			setActiveGame(game);
		}
	}

	private BoardPresenter getViewState() {
		return this.viewModel.getGameState();
	}

	private RemoteChessGame findRemoteGame(ChessServer server, long gameId) {

		for (BaseGame game : this.games) {
			if (game instanceof RemoteChessGame) {
				RemoteChessGame remoteGame = (RemoteChessGame) game;
				// Games match on the server's class rather than the connection instance, plus the
				// server-side game id. Two connections of one class therefore share lookups.
				if (remoteGame.isServerClass(server.getClass()) && remoteGame.getServerGameId() == gameId) {
					return remoteGame;
				}
			}
		}

		return null;
	}

	private void removeGame(BaseGame game, boolean notify) {
        if (games.contains(game)) {
            // The game is disposed before the selection is cleared and before it is deleted from
            // the list and from storage.
            game.dispose();

            if (game == activeGame) {
                setActiveGame(null);
            }

            games.remove(game);
            GameStorage.deleteGame(this.activity, game);

            if (notify) {
                fireEvent(GameEvent.GAMES_CHANGED);
            }

			// Removing the last game starts a default game, even during a silent removal by
			// syncRemoteGames.
			if (games.size() == 0) {
				this.startDefaultGame();
			}
        }

    }

    private void closeGameAfterConfirm(BaseGame game) {
		this.closeGameFromDialog(game);
    }

    private void handleGameEvent(app.chess.game.GameEvent event, BaseGame game, Object data1) {
        // Events queued before onDestroy are dropped. Kinds without a case are ignored. data1 is
        // cast per kind: Integer for promotion, String for messages.
        if (destroyed) return;
        switch (event) {
            case ACTIONS_CHANGED:
                onActionsChanged(game);
                break;
            case MOVE_APPLIED:
                onMoveApplied(game);
                break;
            case CONFIRM_PROMOTION:
                onConfirmPromotion(game, ((Integer) data1));
                break;
            case GAME_STATE_CHANGED:
                onGameStateChanged(game);
                break;
            case SHOW_MESSAGE:
                onShowMessage(game, (String) data1);
                break;
            case BOARD_RESET:
                onBoardReset(game);
                break;
            case BOARD_CHANGED:
                onBoardChanged(game);
                break;
            case TAKEBACK_REQUESTED:
                onTakebackRequested(game);
                break;
            default:
                break;
        }
    }

    private void handleConnectionEvent(ServerEvent2 event, ChessServer server,
                                       Object data1, Object data2) {
        // After destruction, the observers are not called either.
        if (destroyed) return;
        switch (event) {
            case ATTACHED:
                onConnectionAttached(server);
                break;
            case AUTHENTICATED:
                onAuthenticated(server);
                break;
            case GAME_COMPLETED:
                onGameCompleted(server, (GameEndEvent) data1);
                break;
            case GAME_RECEIVED:
                onGameReceived(server, (Game) data1, (Boolean) data2);
                break;
            case POSITION_RECEIVED:
                onPositionReceived(server, (Game) data1, (Boolean) data2);
                break;
            case TAKEBACK_ACCEPTED:
                onTakebackAccepted(server, (TakebackMessage) data1);
                break;
            case TAKEBACK_REQUESTED:
                onTakebackRequestedRemote(server, (TakebackMessage) data1);
                break;
            case TAKEBACK_SENT:
                onTakebackSent(server, (TakebackMessage) data1);
                break;
            case DISCONNECTED:
                onDisconnected(server);
                break;
            default:
                break;
        }
        // Observers see every event, even the kinds this switch ignores, and only after the
        // controller's own handling.
        for (ServerEventListener serverEventListener : observers) {
            serverEventListener.onServerEvent(server, event, data1, data2);
        }
    }

    private void onDisconnected(ChessServer connection) {

    }

    private void onActionsChanged(BaseGame game) {
        if (game == activeGame) {
			fireEvent(GameEvent.ACTIVE_GAME_ACTIONS_CHANGED);
		}
	}

	private void onBoardChanged(BaseGame game) {
		// A board change or reset is saved only for unfinished games, while onGameStateChanged
		// always saves, so a game's final state still reaches storage.
		persistGame(game, true);
	}

	private void onBoardReset(BaseGame game) {
        persistGame(game, true);
	}

	private void onConfirmPromotion(BaseGame game, int modifiers) {
        if(game == activeGame) {
			// The value passed on is the Integer sent with CONFIRM_PROMOTION.
			fireEventWithData(
                    GameEvent.ACTIVE_GAME_CONFIRM_PROMOTION,
                    modifiers
            );
		}
	}

	private void onMoveApplied(BaseGame game) {

        // The sound plays only for the active game, and only while the preference is on (default
        // true). It plays at full volume on both channels, priority 0, without looping, at normal
        // rate.
        if (game == activeGame && Prefs.getBoolean(activity, Rid.pref_move_sound, true)) {
            soundPool.play(moveSoundId, 1f, 1f, 0, 0, 1f);
        }
	}

	private void onShowMessage(BaseGame game, String message) {
        if (game == activeGame) {
			showToastMessage(message, Toast.LENGTH_SHORT);
		}
	}

	private void onGameStateChanged(BaseGame game) {
        persistGame(game, false);
        if (game == activeGame) {
            fireEvent(GameEvent.ACTIVE_GAME_STATE_CHANGED);
        }
	}

    private void onTakebackRequested(BaseGame game) {
        if (game == activeGame) {
            fireEvent(GameEvent.ACTIVE_GAME_TAKEBACK_REQUESTED);
        }
    }

	private void onTakebackRequestedRemote(
            ChessServer connection, TakebackMessage message) {
        // Takeback messages for a game id no remote game matches are ignored. The same holds for
        // the sent and accepted handlers below.
        RemoteChessGame game = findRemoteGame(connection, message.getGameId());
        if (game != null) {
            game.onTakebackRequested(message);
        }
	}

	private void onTakebackSent(ChessServer connection, TakebackMessage message) {
        RemoteChessGame game = findRemoteGame(connection, message.getGameId());
        if (game != null) {
            game.onTakebackSent(message);
        }
	}

	private void onTakebackAccepted(ChessServer connection, TakebackMessage message) {
        RemoteChessGame game = findRemoteGame(connection, message.getGameId());

        if (game != null) {
            game.onTakebackAccepted(message);
        }
	}

	private void onConnectionAttached(ChessServer connection) {
        // A connection already connecting is asked for its games. Otherwise an auto-login is
        // tried, and onAuthenticated fetches the games once it succeeds.
        if (connection.isConnecting()) {
            fetchRemoteGames(connection);
        } else {
            connectIfNeeded(connection);
        }
	}

    private void onAuthenticated(ChessServer connection) {
        fetchRemoteGames(connection);
    }

    private void onGameCompleted(ChessServer connection, GameEndEvent endEvent) {
		// Only the game's result is applied; removing the game is left to closing it later.
		RemoteChessGame game = findRemoteGame(connection, endEvent.getGameId());
		if (game != null) {
			game.applyServerGameCompleted(endEvent.getResult());
		}
	}

    private void onGameReceived(ChessServer connection, Game game, boolean newGame) {
		BaseGame remoteChessGame = findRemoteGame(connection, game.getId());
		// A new remote game is built only when no match exists. The newGame flag becomes the
		// factory's isLocalPlayer argument.
		if (remoteChessGame == null) {
			remoteChessGame = newRemoteGame(connection, game, newGame);
		}
		// Receiving a game always makes it active and fires GAME_CREATED and GAMES_CHANGED, even
		// for a game already known.
		addGame(remoteChessGame, true, true);
	}

    private void onPositionReceived(ChessServer connection, Game game, boolean newGame) {
        // Only games already known are updated; a position for an unknown game creates nothing.
        RemoteChessGame remoteChessGame = findRemoteGame(connection, game.getId());
        if (remoteChessGame != null) {
            remoteChessGame.applyServerGameUpdate(game, newGame);
        }
	}

	private void connectIfNeeded(ChessServer server) {
		if (server.canAutoLogin()) {
			server.autoLoginInBackground(this.activity);
		}
	}

	private void fetchConnectedServerGames() {
		for (ChessServer connection : this.connectionManager.getServers(this.activity)) {
			if (connection.isConnecting()) {
				fetchRemoteGames(connection);
			}
		}
	}

	private void fetchRemoteGames(ChessServer connection) {
		// The callback gets the handler and a 30000 ms, that is 30 second, timeout. Errors appear
		// as an alert and timeouts as a long toast.
		connection.requestGames(new GameListCallback<Iterable<Game>>(handler, 30000L) {
			@Override
			protected void onStart(ChessServer connection) {
			}

			@Override
			protected void onResult(ChessServer connection, Iterable<Game> loaded) {
				syncRemoteGames(connection, loaded);
			}

			@Override
			protected void onError(ChessServer connection, Exception exception) {
				showErrorMessage(activity.getString(Rid.server_games_error, connection.getServerName(), exception.getMessage()));
			}

			@Override
			protected void onTimeout(ChessServer server) {
				showInfoMessage(activity.getString(Rid.server_games_timeout, server.getServerName()));
			}
		});
	}

    private void syncRemoteGames(ChessServer connection, Iterable<Game> loaded) {
        // Collects the unfinished remote games from this server's class. Any of them the server no
        // longer lists are removed below, while finished remote games are kept.
        List<BaseGame> staleGames = new ArrayList<>();
        for (BaseGame game : games) {
            if (game instanceof RemoteChessGame && ((RemoteChessGame) game).isServerClass(connection.getClass())) {
                if (!game.isGameOver()) {
                    staleGames.add(game);
                }
            }
        }

        // For example, with unfinished games 1 and 2 and finished game 3 held locally, and the
        // server listing 2 and 4: game 2 is updated, game 4 is added, game 1 is removed and game 3
        // stays.
        for (Game game : loaded) {
            RemoteChessGame remoteGame = findRemoteGame(connection, game.getId());
            if (remoteGame == null) {
                remoteGame = (RemoteChessGame) newRemoteGame(connection, game, false);
                // Games new to this device are added silently and not activated; one GAMES_CHANGED
                // at the end covers the whole sync.
                addGame(remoteGame, false, false);
            } else {
                remoteGame.applyServerGameUpdate(game, false);
                staleGames.remove(remoteGame);
            }
        }

        for (BaseGame staleGame : staleGames) {
            // Removal also deletes the game from storage, and may start a default game if the list
            // becomes empty.
            removeGame(staleGame, false);
        }

        fireEvent(GameEvent.GAMES_CHANGED);
    }

	private static void dismissDialog(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

	private void showAlertDialog(String message) {
		// No dialog is shown while the activity is detached. The dialog cannot be cancelled and
		// closes only through its neutral button.
		if (this.activity != null && activityAttached) {
			try {
				new AlertDialog.Builder(this.activity).setTitle(this.activity.getString(Rid.alert_title)).setIcon(DrawableIds.alert_icon).setMessage(message)
						.setCancelable(false).setNeutralButton(Rid.ok, (dialog, which) -> dismissDialog(dialog, which)).create().show();
			} catch (Exception e) {
				// Any exception from building or showing the dialog is caught here, so a failed
				// alert does not reach the handler thread.
				new StringBuilder().append("Unable to show alert: ").append(e.getMessage());
			}
		}
	}

	private void showToast(String message, int duration) {
		Activity activity = this.activity;
		// Toasts use the application context, and they are shown even while the activity is
		// detached, unlike alerts.
		if (activity != null && activity.getApplicationContext() != null) {
			try {
				Toast.makeText(this.activity.getApplicationContext(), message, duration).show();
			} catch (Exception e) {
				new StringBuilder().append("Unable to show toast: ").append(e.getMessage());
			}
		}
	}

	private BaseGame newRemoteGame(ChessServer connection, Game game, boolean isLocalPlayer) {
		// Each new...Game helper records an analytics event for the game type and then leaves
		// construction to the factory.
		AnalyticsTracker.getInstance(activity).trackEvent("new_game_event", "remote_game/" + connection.getServerName());
		return gameFactory.createRemoteGame(activity, connection, game, isLocalPlayer);
	}

	private BaseGame newLocalGame(String title, EnginePlayer whitePlayer, EnginePlayer blackPlayer, boolean allowTakebacks,
			boolean offerHint, boolean switchTurn, int initialTimeMinutes, int initialTimeSeconds) {
		AnalyticsTracker.getInstance(activity).trackEvent("new_game_event", "local_game");
		return gameFactory.createLocalGame(this.activity, title, whitePlayer, blackPlayer, allowTakebacks, offerHint, switchTurn, initialTimeMinutes, initialTimeSeconds);
	}

	private BaseGame newTournamentGame(Tournament tournament, TournamentMatch tournamentMatch, EnginePlayer whitePlayer, EnginePlayer blackPlayer) {
		AnalyticsTracker.getInstance(activity).trackEvent("new_game_event", "tournament_game");
		return gameFactory.createTournamentGame(activity, tournament, tournamentMatch, whitePlayer, blackPlayer);
	}

	private BaseGame newAnalysisGame(BaseGame gameWrapper, Iterable<EnginePlayer> enginePlayers, int maxPlies) {
		AnalyticsTracker.getInstance(activity).trackEvent("new_game_event", "analysis_game");
		return gameFactory.createAnalysisGame(this.activity, gameWrapper, enginePlayers, maxPlies);
	}

	private BaseGame newLibraryGame(GameRecord pgn) {
		AnalyticsTracker.getInstance(activity).trackEvent("new_game_event", "library_game");
		return gameFactory.createLibraryGame(this.activity, pgn);
	}

    private void persistGame(BaseGame game, boolean onlyUnfinished) {
        // Games not in the list are never saved. With onlyUnfinished set, a finished game is
        // skipped.
        if (games.contains(game)) {
            if (onlyUnfinished && game.isGameOver()) {
                return;
            }
            GameStorage.saveGame(activity, game);
        }
    }

    private void closeActiveGameNow() {
        // Checked again because a confirmation dialog may run this later.
        if (!hasActiveGame() || !activeGame.isComplete()) return;

        activeGame.finishIfOver();

        removeGame(activeGame, true);
        // The last game in the list becomes active; if removeGame just started a default game, it
        // is the one chosen.
        if (games.size() > 0) {
            setActiveGame(games.get(games.size() - 1));
        }
    }

}
