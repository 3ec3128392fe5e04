/*
 * Keeps a local board in step with a game hosted on a ChessServer and forwards the local player's
 * actions back to that server. Server snapshots come from the first constructor, from
 * requestServerUpdate callbacks and from applyServerGameUpdate, and each snapshot passes through
 * applyServerBoard. That method tries a comma-separated move list first, then a single last move,
 * then a position string, and it keeps only the first that applies. gameCounter holds the index of
 * the last board accepted so that stale snapshots are dropped. Server and server-manager events
 * attach, detach or refresh the connection. toJson and the JSON constructor round-trip the server
 * name, server class name, game id and counter, so the server can be found again through
 * ServerManager.
 */
package app.chess.game;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import app.chess.Prefs;
import app.chess.StringIds;

import app.chess.server.ChessServer;
import app.chess.server.ServerEvent2;
import app.chess.server.ServerEventListener;
import app.chess.server.ServerManager;
import app.chess.server.ServerManagerEvent;
import app.chess.server.ServerManagerListener;
import app.chess.server.GameListCallback;

import chess.BoardFactory;
import chess.ChessNotation;
import chess.PieceColor;
import chess.GameEndReason;
import chess.Move;
import chess.MoveType;
import chess.PlayerType;
import chess.Triple;

import model.BoardState;
import model.Game;
import model.GameConfig;
import model.GameResult;
import model.TakebackMessage;

public class RemoteChessGame extends BaseGame implements ServerManagerListener, ServerEventListener {

	private static final String TAG = "t";
	/**
	 * Gates the throttled polling in tickClock; while it is false, setPolling still records the
	 * flag but tickClock issues no requests.
	 */
	private static final Boolean ENABLE_POLLING = false;

	private boolean polling = false;
	private String serverName;
	private String serverClassName;
	private ChessServer server;
	private long serverGameId;
	/**
	 * Index of the last server board handled; applyServerBoard skips boards whose index is not
	 * greater, except index 0, and toJson persists it.
	 */
	private int gameCounter;

	private ServerManager serverManager = null;

	/**
	 * Time in ms of the last poll request, used by tickClock to throttle polling.
	 */
	private long lastPollTime = 0;
	
	/**
	 * True only while the server is usable and the opponent has a takeback request pending,
	 * through isAutoPlaying.
	 */
	@Override
	public boolean canResumeAnalysis() {
		return  canInteract() && isAutoPlaying();
	}

	@Override
	public boolean canStopAnalysis() {
		return  canInteract() && isAutoPlaying();
	}
	

	/**
	 * The server must be attached before applyServerGame so that applyServerPlayers can set player
	 * types, and the clock delta is taken from the same snapshot after it has been applied.
	 */
	public RemoteChessGame(Context context, ChessServer server, Game game, boolean computerStarter) {
		super(context, null, !isLocalServerPlayer(server, game));
		gameId = newRandomId();
		resetEngines();
		attachServer(server, true);
		applyServerGame(game);
		long delta = computeClockDelta(game);
		loadGame(delta);
	}
	
	private boolean applyServerBoard(BoardState board, boolean initialLoad, boolean constructing) {
		// Index 0 is always accepted, otherwise the index must exceed gameCounter; with
		// gameCounter 5, a board of index 5 is ignored and index 6 is processed.
		if (board != null && (board.getIndex() > gameCounter || board.getIndex() == 0)) {
			long lastTime = System.currentTimeMillis();
			Triple wt = new Triple(board.getWhiteClock());
			Triple bt = new Triple(board.getBlackClock());
			boolean applied = false;
			// Each later source is tried only while applied is still false, so at most one of the
			// move list, last move or position string changes the board.
			synchronized (gameLock) {
				if (hasMoveList(board, false)) {
					applied = applyMoveList(board.getMoves(), wt, bt, initialLoad);
				}
				if (hasFenUpdate(board, applied)) {
					applied = applyFen(board.getLastMove(), wt, bt);
				}
				if (hasDestinationUpdate(board, applied)) {
					applied = applyPosition(board.getFen(), wt, bt);
				}
				if (applied) {
					updateMoveCells();
					updateThreats();
					refreshOpeningBook();
					updateOpeningName();
					clearThinking();
				} else {
					// Nothing applied, so only the clocks are taken from the snapshot.
					getGame().setClocks(wt, bt);
				}
				// firstMove stays true while the game holds fewer than two entries.
				firstMove = (getGame().getSize() < 2);
			}
			// Takeback counts are copied outside the lock and passed false, the quiet form also
			// used by onPaused.
			setWhiteTakeback(board.getWhiteTakeback(), false);
			setBlackTakeback(board.getBlackTakeback(), false);
			// The counter advances even when nothing applied, so a board with the same index is
			// not retried.
			gameCounter = board.getIndex();
			String.format("Server board update processed in %d ms", System.currentTimeMillis() - lastTime);
			return applied;
		}
		return false;
	}

	private void showServerMessage() {
		if (server != null) {
			// The server-name message appears only when the server is unusable, the human is to
			// move and the game is still running.
			if (!canInteract() && getCurrentPlayerType() == PlayerType.HUMAN && !isGameOver()) {
				notifyListenersWithData(GameEvent.SHOW_MESSAGE, context.getString(StringIds.SERVER_NAME_MESSAGE, serverName));
			}
		}
	}
			
	private void requestServerUpdate() {
		if (server != null) {
			server.requestPositions(serverGameId, gameCounter, new GameListCallback<Game>(handler, 30000) {
				@Override
				public void onError(ChessServer server, Exception e) {
					String.format("Unable to update position from server: %s",
							new Object[] { e.getMessage() });
				}

				public void onResult(ChessServer server, Game game) {
					// Results that arrive after the game is released are ignored so they cannot
					// touch a torn-down game.
					if (game != null && !released) {
						applyServerGameUpdate(game, false);
					}
				}
			});
		} else {
			String.format("Server has not been set on remote game: %d", new Object[] { serverGameId });
		}
	}

	/**
	 * Registers this game for server events and, when player names are already known, recomputes
	 * each side as HUMAN or REMOTE by comparing the name to the server username, ignoring case.
	 */
	private void attachServer(ChessServer server, boolean updateUi) {
		this.server = server;
		this.serverName = server.getServerName();
		this.serverClassName = server.getClass().getName();
		this.server.addListener(this);
		
		if (updateUi) {
			notifyListeners(GameEvent.ACTIONS_CHANGED);
			showServerMessage();
		}
		
		if (whitePlayerName != null) {
			this.whitePlayerType = whitePlayerName.equalsIgnoreCase(server.getUsername()) ? PlayerType.HUMAN : PlayerType.REMOTE;
		}
		
		if (blackPlayerName != null) {
			this.blackPlayerType = blackPlayerName.equalsIgnoreCase(server.getUsername()) ? PlayerType.HUMAN : PlayerType.REMOTE;
		}
		
	}

	private boolean hasFenUpdate(BoardState board, boolean applied) {
		return game != null && !applied && board.getLastMove() != null;
	}
	
	private boolean hasMoveList(BoardState board, boolean applied) {
		return game != null && !applied && board.getMoves() != null && !board.getMoves().equals("");
	}

	private boolean hasDestinationUpdate(BoardState board,boolean applied) {
		return !applied && board.getFen() != null && !board.getFen().equals("");
	}

	/**
	 * If the default player already matches the move, the board is considered current; otherwise
	 * the move is applied as new, which also fires MOVE_APPLIED.
	 */
	private boolean applyFen(Move move, Triple remoteWt, Triple remoteBt) {
		if (getGame().getDefaultPlayer() != null && getGame().getDefaultPlayer().isSameMove(move)) {
			return true;
		} else {
			return applyServerMove(move, remoteWt, remoteBt, true);
		}
	}
	
	/**
	 * Returns true when the server list agrees with the local moves, applying any extra server
	 * moves first; false makes applyServerBoard fall back to the next source.
	 */
	private boolean applyMoveList(String moveList, Triple remoteWt, Triple remoteBt, boolean initialLoad) {
		boolean applied = false;
		List<Move> incoming = new ArrayList<Move>();
		for (String moveStr : moveList.split(",")) {
			Move move = ChessNotation.parseSimpleAlgebraic(moveStr);
			incoming.add(move);
		}
		if (initialLoad && !getGame().isOver()) {
			getGame().setClocks(remoteWt, remoteBt);
		}
		List<Move> currentMoves = getGame().getPlayers();
		// Only the common prefix is compared: with 3 local moves, a 5-move server list whose first
		// 3 match applies moves 4 and 5, a matching 2-move list is accepted unchanged, and any
		// mismatch returns false.
		if (movesMatch(incoming, currentMoves)) {
			if (incoming.size() != getGame().getPlayers().size()) {
				if (incoming.size() > currentMoves.size()) {
					applied = applyRemainingMoves(incoming, currentMoves.size(), remoteWt, remoteBt, initialLoad);
				} else if (incoming.size() < currentMoves.size()) {
					// a shorter server list that matches the local moves is accepted
					applied = true;
				}
			} else {
				applied = true;
			}
		}
		return applied;
	}

	/**
	 * Builds a board from the string when none exists; otherwise places the position unless the
	 * game is over and already labelled with that same string. It always returns true, so it ends
	 * the chain in applyServerBoard.
	 */
	private boolean applyPosition(String destination, Triple remoteWt, Triple remoteBt) {
		synchronized(gameLock) {
			if (getGame() == null) {
				setGame(BoardFactory.createNamed(destination, remoteWt, remoteBt));
			} else if (!getGame().isOver() || !getGame().getLabel().equals(destination)) {
				getGame().placePiece(destination, remoteWt, remoteBt);
				clearLastMove();
				clearTargets();
			}
			return true;
		}
	}
			
	/**
	 * Looks up legal candidates by origin and destination, using the promotion type when there is
	 * one, and applies the move only when exactly one candidate exists; zero or several candidates
	 * return false.
	 */
	private boolean applyServerMove(Move move, Triple remoteWt, Triple remoteBt, boolean adjustNumber) {
		int origin = move.getFrom();
		int destination = move.getTo();
		MoveType promotion = move.getMoveType();
		Set<Move> moves;
		Move boardMove;
		if (promotion.isPromotion()) {
			moves = getGame().getSquaresInRange(origin, destination, promotion);
		} else {
			moves = getGame().getRegion(origin, destination);
		}
		if (moves.size() == 1) {
			boardMove = moves.iterator().next();
			getGame().movePiece(boardMove, remoteWt, remoteBt, adjustNumber);
			if (adjustNumber)
				notifyListeners(GameEvent.MOVE_APPLIED);
			String.format("Applying server move: %s", boardMove);
			return true;
		} else {
			String.format("Unable to identify server move: %s", move);
			return false;
		}
	}

	/**
	 * Applies moves from offset onward and stops at the first one that cannot be identified. The
	 * result is true only if the local move count then equals the incoming count: with 5 incoming
	 * moves, offset 3 and a failure at move 4, the counts are 3 and 5, giving false.
	 */
	private boolean applyRemainingMoves(List<Move> moves, int offset, Triple remoteWt, Triple remoteBt, boolean initialLoad) {
		for (int i = offset; i < moves.size(); i++) {
			// On initial load moves are applied with adjustNumber false, so no MOVE_APPLIED event
			// fires.
			if (!applyServerMove(moves.get(i), remoteWt, remoteBt, !initialLoad)) {
				break;
			}
		}
		if (initialLoad) {
			getGame().reset();
		}
		return moves.size() == getGame().getPlayers().size();
	}
	
	/**
	 * Clearing the field makes canInteract return false until a server is attached again.
	 */
	private void detachServer(boolean updateUi) {
		if (server != null) {
			server.removeListener(this);
			server = null;
		}
		if (updateUi) 
			notifyListeners(GameEvent.ACTIONS_CHANGED);
	}
		
	/**
	 * Returns the server's last-move time plus server.getLastSeen(), which is an epoch timestamp
	 * in ms, not a duration. For example, 1,000,000 + 500 gives 1,000,500. The result is 0 when
	 * there is no last-move time.
	 */
	private long computeClockDelta(Game game) {
		long timeDelta;
		Date now = new Date();
		Date gameTime = null;
		if (game.getPosition() != null && game.getPosition().getDate() != null) {
			gameTime = game.getPosition().getDate();
			timeDelta = (gameTime.getTime() + server.getLastSeen());
			String.format("Server last move time: %s Local time: %s Diff: %d Applying delta: %d Adjusted diff: %d", 
					game.getPosition().getDate(),now, now.getTime() - gameTime.getTime(), server.getLastSeen(), now.getTime() - timeDelta);
		} else {
			timeDelta = 0;
		}
		return timeDelta;
	}
	
	/**
	 * Static because it is evaluated as a super constructor argument, before instance fields can
	 * be used.
	 */
	private static boolean isLocalServerPlayer(ChessServer server, Game game) {
		String wname = game.getWhiteName();
		String bname = game.getBlackName();
		return (wname != null && wname.equalsIgnoreCase(server.getUsername())) ||
				(bname != null && bname.equalsIgnoreCase(server.getUsername())); 
	}

	/**
	 * Compares only up to the shorter list, so an empty list matches anything.
	 */
	private boolean movesMatch(List<Move> moves1, List<Move> moves2) {
		boolean matched = true;
		for (int i = 0; i < moves1.size() && i < moves2.size(); i++) {
			if (!moves2.get(i).isSameMove(moves1.get(i))) {
				matched = false;
				break;
			}
		}
		return matched;
	}
		
	private void offerTakebackIfNeeded() {
		// A takeback is offered when the pending request comes from the human's opponent, for
		// example a white request while the human plays black.
		if ((whiteTakeback > 0 && getHumanColor() == PieceColor.BLACK) || 
			(blackTakeback > 0 && getHumanColor() == PieceColor.WHITE)) {
			notifyListeners(GameEvent.TAKEBACK_REQUESTED);
		}
	}
	
	@Override
	protected boolean isEndgameTableEnabled() {
		return false;
	}

	/**
	 * Guarantees a board exists before players, time control, board with initialLoad true, and
	 * result are applied, in that order.
	 */
	private void applyServerGame(Game serverGame) {
		synchronized (gameLock) {
			if (getGame() == null)
				setGame(BoardFactory.createInRange(new Triple(), new Triple()));
		}
		
		applyServerPlayers(serverGame);
		applyTimeControl(serverGame.getConfig());
		applyServerBoard(serverGame.getPosition(), true, true);
		applyServerResult(serverGame.getResult());
	}
	
	private void applyTimeControl(GameConfig config) {
		initialTimeMin = config.getMinutes();
		incrementTimeSec = config.getIncrement();
		timedGame = config.isTimed();
	}

	private void applyServerPlayers(Game serverGame) {
		serverGameId = serverGame.getId();
		whitePlayerName = serverGame.getWhiteName();
		blackPlayerName = serverGame.getBlackName();
		if (server != null) {
			whitePlayerType = serverGame.getWhiteName().equalsIgnoreCase(server.getUsername()) ? PlayerType.HUMAN : PlayerType.REMOTE;
			blackPlayerType = serverGame.getBlackName().equalsIgnoreCase(server.getUsername()) ? PlayerType.HUMAN : PlayerType.REMOTE;
		}
	}

	private void applyServerResult(GameResult result) {
		if (result != null && result.getReason() != GameEndReason.NONE) {
			String.format("Server game completed: %s %s %s", result.getPlayerName(), result.getReason().getDescription(), result.getMessage());
			setResultFromName(result.getReason(), result.getPlayerName());
		}
	}
	
	@Override
	public boolean isInProgress() {
		return canInteract() && hasHumanPlayer() && !isGameOver();
	}

	@Override
	public boolean isAutoPlaying() {
		// True when the human's opponent has a takeback request pending.
		return hasHumanPlayer() && 
				((getHumanColor() == PieceColor.WHITE && blackTakeback > 0) || 
				 (getHumanColor() == PieceColor.BLACK && whiteTakeback > 0));
	}

	public void setPolling(boolean polling) {
		this.polling = polling;
	}
	
	@Override
	public boolean canSkipTurn() {
		// Skipping a turn is allowed only when no local player takes part and the game is still
		// running.
		return canInteract() && !hasHumanPlayer() && !isGameOver();
	}

	@Override
	public JSONObject toJson() throws JSONException {
		JSONObject data = super.toJson();

        data.put("class", "RemoteChessGame");
		data.put("serverName", serverName);
     	data.put("serverClassName", serverClassName);
		data.put("serverGameId", serverGameId);
		data.put("gameCounter", gameCounter);
		
		return data;
	}
	
	
	@Override
	public boolean isEditable() {
		return canInteract() && hasHumanPlayer() && !isGameOver();
	}
	
	@Override
	public boolean canInteract() {
		// All three conditions are needed; a connected server that is not logged in still blocks
		// interaction.
		return server != null && server.isConnected() && server.isLoggedIn();
	}
	
	@Override
	protected void onPaused() {
		// Honours the opponent's pending takeback by undoing that many moves and clearing the
		// request, then stops observing the server game.
		if (getHumanColor() == PieceColor.WHITE && blackTakeback > 0) {
			takeBack(blackTakeback);
			setBlackTakeback(0, false);
		} else if (getHumanColor() == PieceColor.BLACK && whiteTakeback > 0) {
			takeBack(whiteTakeback);
			setWhiteTakeback(0, false);
		}
		server.stopObserving(serverGameId);
	}
	
	@Override
	protected void onTriggered() {
		super.onTriggered();
		requestServerUpdate();
		setPolling(true);
		offerTakebackIfNeeded();
		showServerMessage();
	}

	@Override
	protected boolean isOpeningBookEnabled() {
		return false;
	}

	@Override
	protected boolean isThreatsEnabled() {
		// During play, threats show only for games without a local player, following a preference
		// that defaults to off; after the game a separate preference defaults to on.
		if (!gameOver) {
			if (!hasHumanPlayer()) {
				return Prefs.getBoolean(context, StringIds.pref_threats_in_game, false);
			} else {
				return false;
			}
		} else {
			return Prefs.getBoolean(context, StringIds.pref_threats_after_game, true);
		}
	}

	@Override
	protected String getSiteName() {
		return getServerName();
	}	
	
	@Override
	protected void onFinished() {
		super.onFinished();
		// The server is told the game ended only when the local user is one of the players.
		if (hasHumanPlayer()) {
			server.endGame(serverGameId);
		}
	}	
	
	@Override
	protected void stopAll() {
		super.stopAll();
		setPolling(false);
	}
	
	@Override
	protected void onStopped() {
		// Clears the opponent's pending takeback without applying it, then cancels the server
		// seek.
		if (getHumanColor() == PieceColor.WHITE && blackTakeback > 0) {
			setBlackTakeback(0, false);
		} else if (getHumanColor() == PieceColor.BLACK && whiteTakeback > 0) {
			setWhiteTakeback(0, false);
		}
		server.cancelSeek(serverGameId);
	}
	
	@Override
	protected void releaseResources() {
		super.releaseResources();
		detachServer(false);
		if (serverManager != null) {
			this.serverManager.removeManagerListener(this);
			serverManager = null;
		}
	}

	@Override
	protected void onQuickAnalysis() {
		// Server events stop while quick analysis runs; onGameStarted registers the listener
		// again.
		super.onQuickAnalysis();
		if (server != null) {
			server.removeListener(this);
		}
	}
	
	@Override
	protected void onEditStarted() {
		// Sends one of two response codes, depending on whether the side given by the current mode
		// is HUMAN.
		server.respondToChallenge(serverGameId, getPlayerType(getGame().getMode()) == PlayerType.HUMAN ? 2 : 1);
	}

	@Override
	protected void resign() {
		server.cancelChallenge(serverGameId);
	}
	
	@Override
	protected long applyMoveAndGetTime(Move move) {
		// The time returned by the base class is sent with the move, so the server receives the
		// same value that is used locally.
		long time = super.applyMoveAndGetTime(move);
		server.sendMove(serverGameId, move, time);
		return time;
	}

	@Override
	protected void onGameStarted() {
		super.onGameStarted();
		if (server != null) {
			server.addListener(this);
		}
	}
	
	@Override
	protected void onTurnEnd() {
		// Marked over before aborting, so listeners notified of ACTIONS_CHANGED see the finished
		// state.
		gameOver = true;
		server.abortGame(serverGameId);
		notifyListeners(GameEvent.ACTIONS_CHANGED);
	}
	
	public  ChessServer getServer() {
		return server;
	}
	
	public long getServerGameId() {
		return serverGameId;
	}
	
    @Override
    protected void tickClock() {
        super.tickClock();
		if (ENABLE_POLLING) {
			if (polling && getCurrentPlayerType() == PlayerType.REMOTE && !isGameOver()) {
				long lastTime = System.currentTimeMillis();
				// A poll needs more than 2000 ms since the last one in timed games and more than
				// 10000 ms otherwise; last poll at 10000 and now 11500 in a timed game gives 1500,
				// so no request.
				boolean timeElapsed = isTimed() ? lastTime - lastPollTime > 2000 : lastTime - lastPollTime > 10000;
				if (timeElapsed) {
					lastPollTime = lastTime;
					synchronized (gameLock) {
						requestServerUpdate();
					}
				}
			}
		}
    }
	
	public String getServerName() {
		return serverName;
	}

	public boolean isServerClass(Class<?> clazz) {
		return serverClassName != null && serverClassName.equals(clazz.getName());
	}

	public void applyServerGameUpdate(Game serverGame, boolean initialLoad) {
		if (serverGame != null) {
			String.format("Server game changed: %s", serverGame);
			// Quick analysis is paused around the update and resumed afterwards, with listeners
			// told that the analysis info changed.
			boolean hinting = isQuickAnalyserRunning();
			if (hinting) pauseQuickAnalysis(false);
			applyServerPlayers(serverGame);
			applyServerBoard(serverGame.getPosition(), false, initialLoad);
			if (serverGame.getResult() != null && serverGame.getResult().getReason() != GameEndReason.NONE) {
				applyServerResult(serverGame.getResult());
			}
			long delta = computeClockDelta(serverGame);

			// The clock restarts from the delta computed for this snapshot after the board and
			// result are applied.
			startTurn(delta);
			
			if (hinting) {
				resumeQuickAnalysis(false);
				notifyListenersWithData(GameEvent.ANALYSIS_INFO_CHANGED, null);
			}
		}
	}
		
	@Override
	public void onServerEvent(ChessServer server, ServerEvent2 status, Object newValue, Object oldValue) {
		// Any change in connection or login state refreshes the view and asks the server for newer
		// positions; other events are ignored.
		switch (status) {
		case CONNECTED:
		case AUTHENTICATED:
		case DISCONNECTED:
			refreshAll();
			requestServerUpdate();
			break;
		}
	}
	
	public void applyServerGameCompleted(GameResult result) {
		if (result != null && result.getReason() != GameEndReason.NONE) {
			String.format("Server game completed: %s", result.getScore());
			setResultFromName(result.getReason(), result.getPlayerName());
		}
	}
			
	/**
	 * Acts only on messages for this server game, and only if the named color has a request
	 * pending; it undoes the count given in the message and clears that request.
	 */
	public void onTakebackAccepted(TakebackMessage message) {
		if (message != null && message.getGameId() == serverGameId) {
			String.format("Server takeback accepted. Source: %s Target: %s Color: %s Count: %d",
					message.getSource(), message.getTarget(), message.getColor(), message.getCount());
			if (message.getColor() == PieceColor.WHITE && this.getWhiteTakeback() > 0) { 
				takeBack(message.getCount());
				setWhiteTakeback(0, true);
			} else if (message.getColor() == PieceColor.BLACK && this.getBlackTakeback() > 0) {
				takeBack(message.getCount());
				setBlackTakeback(0, true);
			}
		}
	}
	
	public void onTakebackRequested(TakebackMessage message) {
		if (message != null && message.getGameId() == serverGameId) {
			String.format("Server takeback requested. Source: %s Target: %s Color: %s Count: %d",
					message.getSource(), message.getTarget(), message.getColor(), message.getCount());
			// A request is recorded only when its source matches the player of the color it
			// claims.
			if (message.getSource().equalsIgnoreCase(whitePlayerName) && message.getColor() == PieceColor.WHITE) {
				setWhiteTakeback(message.getCount(), false);
			} else if (message.getSource().equalsIgnoreCase(blackPlayerName) && message.getColor() == PieceColor.BLACK) {
				setBlackTakeback(message.getCount(), false);
			} 
		}
	}

	/**
	 * Unlike the handlers above, this does not filter by game id, and it stores the count with the
	 * flag set to true.
	 */
	public void onTakebackSent(TakebackMessage message) {
		if (message != null) {
			String.format("Server takeback sent. Source: %s Target: %s Color: %s Count: %d", 
					message.getSource(), message.getTarget(), message.getColor(), message.getCount());
			if (message.getSource().equalsIgnoreCase(whitePlayerName) && message.getColor() == PieceColor.WHITE) {
				setWhiteTakeback(message.getCount(), true);
			} else if (message.getSource().equalsIgnoreCase(blackPlayerName) && message.getColor() == PieceColor.BLACK) {
				setBlackTakeback(message.getCount(), true);
			} 
		}
	}
	
	/**
	 * Restores the fields written by toJson and looks the server up by class name; registering
	 * with the manager lets later SERVER_ATTACHED and SERVER_DETACHED events for that class name
	 * attach or detach the server.
	 */
	public RemoteChessGame(Context context, ServerManager serverManager, JSONObject data) throws JSONException {
		super(context, data);
		this.serverManager = serverManager;
		this.serverManager.addManagerListener(this);
		serverName = data.getString("serverName");
		serverClassName = data.getString("serverClassName");
		server = serverManager.getServer(serverClassName);
		serverGameId = data.getLong("serverGameId");
		gameCounter = data.getInt("gameCounter");
	}

	@Override
	public void onServerManagerEvent(ServerManager serverManager, ServerManagerEvent status, Object newValue, Object oldValue) {
		switch (status) {
		case SERVER_ATTACHED:
			// For SERVER_ATTACHED, the class name arrives in newValue and the server instance in
			// oldValue.
			String className = (String) newValue;
			ChessServer server = (ChessServer) oldValue;
			if (className.equals(this.serverClassName)) {
				attachServer(server, true);
			}
			break;
		case SERVER_DETACHED:
			className = (String) newValue;
			if (className.equals(this.serverClassName)) {
				detachServer(true);
			}
		}
	}

}
