/*
 * Keeps one chess game's live state around a Board and turns board and engine callbacks into
 * GameEvent notifications for registered GameListeners. User actions such as cell clicks, undo,
 * redo, rewind and jumping to a move share one pattern: pause the quick analyser, change the board
 * under gameLock, recompute derived state (last and next move cells, threat scores, opening book
 * moves, opening name, engine arrows, targets, comment), restart the turn clock, resume the
 * analyser and notify. Engines are held one per EngineRole and report back through onPlayerEvent,
 * which records material scores, draws principal-variation arrows and sets hints. A Handler
 * reposts tickClock every 250 ms to advance the clock of the side to move and forfeit on time.
 * toJson and the JSONObject constructor save and restore the state under matching keys.
 */
package app.chess.game;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;

import app.engine.EngineInfoBuilder;
import app.engine.EngineRegistry;
import app.engine.EngineRole;
import app.engine.MatchMode;
import app.engine.MessageType;
import app.engine.PlayerTurn;
import app.engine.SearchLimits;
import app.engine.SearchLimitsBuilder;
import app.engine.SearchMode;

import board.Arrow;

import app.engine.options.EngineConfig;

import com.calvelix.chess.eco.ECOPosition;
import com.calvelix.chess.engine.NativeEndGameTableResult;

import app.chess.AnalyticsTracker;
import app.chess.ClipboardUtil;
import app.chess.Prefs;
import app.chess.StringIds;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import app.json.BoardJsonMapper;
import app.json.BoardJsonMappers;

import app.pgn.GameInfo;
import app.pgn.GameRecord;
import app.pgn.Variation;

import app.search.BookMove;
import app.search.OpeningBookManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.board2.Marker;

import app.overlay.BorderStyle;

import chess.Board;
import chess.Position;
import chess.BoardEvent;
import chess.BoardFactory;
import chess.BoardListener;
import chess.CheckStatus;
import chess.ChessNotation;
import chess.PieceColor;
import chess.GameEndReason;
import chess.GameResult;
import chess.Move;
import chess.MoveType;
import chess.Piece;
import chess.PlayerType;
import chess.Triple;

import app.eco.EcoLibrary;
import app.eco.OpeningPosition;

import tablebase.TablebaseManager;

import fenvitra.StringUtils;

/**
 * Base class for all game types: board state, clocks, engines, listeners and JSON persistence.
 */
public abstract class BaseGame implements BoardListener, EnginePlayerListener {
    /**
     * Tag passed to AnalyticsTracker.reportError when threat scores or opening book entries cannot
     * be read.
     */
    private static final String TAG = "h";

    protected Context context;
    protected long gameId;
    /**
     * Together with gameOver, this flag gates every navigation method (undo, redo, rewind,
     * goToMove, applyMove) and the quick analyser checks; the game can be browsed only when it is
     * over or in analysis mode.
     */
    private boolean analysisMode;
    /**
     * Replaced only through setGame so this object's registration as the board's listener follows
     * the board; reads and changes happen under gameLock.
     */
    protected Board game;
    /**
     * Changed by addListener and removeListener; fireEvent iterates a copy taken under
     * listenersLock, so a listener may add or remove listeners while an event is being delivered.
     */
    private final List<GameListener> listeners = new ArrayList<>();
    private final Object listenersLock = new Object();
    protected boolean released = false;
    /**
     * At most one engine per role: addEngine closes and removes any engine already registered for
     * the same role before storing the new one.
     */
    private final Map<EngineRole, EnginePlayer> engines = new HashMap<>();
    /**
     * Guards the board, the clock snapshot it holds and materialScores; Java monitors are
     * reentrant, so methods that lock it may call each other, for example clickCell into
     * applyMoveAndGetTime.
     */
    protected final Object gameLock = new Object();
    protected boolean gameOver = false;
    /**
     * Set by startAnalysisThread and interrupted and cleared by stopAnalysisThread so a sleep in
     * runAnalysisLoop ends early.
     */
    private Thread analysisThread;
    /**
     * Volatile because runAnalysisLoop polls it on its own thread while stopAnalysisThread clears
     * it from another.
     */
    private volatile boolean analysisRunning = false;
    /**
     * Stays null until endGame runs or the JSON constructor restores it; toJson writes it only
     * when set.
     */
    private GameEndReason resultType;
    /**
     * Both scores stay null until endGame assigns them from the end reason; getScoreString and
     * describe rely on them being set once gameOver is true.
     */
    protected GameResult whiteScore = null;
    protected GameResult blackScore = null;
    private PieceColor resultColor;
    /**
     * Check status recorded by updateGameResult for the side that was to move when the board
     * reported its game as over.
     */
    private CheckStatus whiteCheckState;
    private CheckStatus blackCheckState;
    protected PlayerType whitePlayerType;
    protected PlayerType blackPlayerType;
    /**
     * From/to squares of the move shown as the last one played; null means no highlight.
     */
    private app.move.Move lastMoveCells;
    /**
     * Filled by updateMoveCells only after the game is over, from the board's current move.
     */
    private app.move.Move nextMoveCells;
    /**
     * From/to squares of the engine hint, with hintType telling whether it matches the move
     * actually played.
     */
    private app.move.Move hintCells;
    protected MatchMode hintType;
    /**
     * Written to and read from JSON under "clickedBoardCell".
     */
    private int clickedCell = -1;
    /**
     * Index of the selected square, or -1 for none; changed only through setSelectedCell so
     * SELECTED_CELL_CHANGED fires on real changes.
     */
    private int selectedCell = -1;
    /**
     * One marker per destination square of the selected piece; clickCell checks a clicked square
     * against these before trying a move.
     */
    protected final List<Marker> targets = new ArrayList<>();
    private final List<BookMove> openingBookMoves = new ArrayList<>();
    /**
     * One entry per square of the 64-square board; null means no score for that square, and
     * clearThreats resets every entry before each update.
     */
    protected Integer[] threatScores = new Integer[64];
    protected String whitePlayerName = "White";
    protected String blackPlayerName = "Black";
    protected boolean timedGame = false;
    protected int initialTimeMin = 0;
    protected int incrementTimeSec = 0;
    /**
     * Epoch milliseconds at which the current turn started; tickClock derives currentMoveMillis
     * from it.
     */
    private long currentStartTime = 0L;
    /**
     * Milliseconds the side to move has used in the current turn; folded into that side's clock
     * triple when a move is applied.
     */
    private long currentMoveMillis = 0L;
    private PieceColor activeTimerColor = PieceColor.NONE;
    /**
     * While true the clock does not run in tickClock and createClockState credits no increment;
     * takeBack sets it again when fewer than two moves remain.
     */
    protected boolean firstMove = true;
    protected Handler handler;
    private boolean boardFlipped;
    protected int whiteTakeback = 0;
    protected int blackTakeback = 0;
    protected String comment;
    private String openingName;
    private final List<Arrow> thinkingArrows = new ArrayList<>();
    private final Object arrowsLock = new Object();
    /**
     * White-perspective engine scores keyed by ply, recorded in onInfo and read by
     * getMaterialScore.
     */
    private final Map<Integer, Float> materialScores = new HashMap<>();

    /**
     * A single Runnable instance so tickClock can repost exactly this object to the Handler every
     * 250 ms.
     */
    private final Runnable refreshRunnable = this::tickClock;

    protected BaseGame(Context context, Iterable<EnginePlayer> new_engines, boolean analysisMode) {
        this.context = context;

        // Supplied engines are registered first so the role checks below only add defaults for
        // roles they leave empty.
        if (new_engines != null) {
            for (EnginePlayer engine : new_engines) {
                addEngine(engine);
            }
        }
        // The default hint provider is given the selected opening book, while the default quick
        // analyser gets none.
        if (shouldAddHintProvider()) {
            if (!engines.containsKey(EngineRole.HINT_PROVIDER)) {
                EngineConfig engineConfig = EngineRegistry.getDefaultEngine(context);
                addEngine(new EnginePlayer(context, EngineRole.HINT_PROVIDER, engineConfig, OpeningBookManager.getSelectedBook(context)));
            }
        }
        if (shouldAddQuickAnalyser()) {
            if (!engines.containsKey(EngineRole.QUICK_ANALYSER)) {
                EngineConfig engineConfig = EngineRegistry.getDefaultEngine(context);
                addEngine(new EnginePlayer(context, EngineRole.QUICK_ANALYSER, engineConfig, null));
            }
        }
        // Set after the engines are registered; engine setup does not read this flag.
        this.analysisMode = analysisMode;

        // The no-argument Handler binds to the Looper of the constructing thread, so ticks run on
        // that thread.
        handler = new Handler();
        // The first tick may run before a subclass constructor assigns a board, which is why
        // tickClock checks getGame() for null.
        handler.post(refreshRunnable);
    }

    protected boolean shouldAddHintProvider() {
        return true;
    }

    protected boolean shouldAddQuickAnalyser() {
        return true;
    }

    public BaseGame(Context context, Iterable<EnginePlayer> engines, boolean analysisMode, Board config, Triple whiteInfo, Triple blackInfo) {
        this(context, engines, analysisMode);

        // A given board is cloned before use; otherwise a new board is built from the two players'
        // Triple clock info.
        if (config != null) {
            setGame(config.clone());
        } else {
            setGame(BoardFactory.createInRange(whiteInfo, blackInfo));
        }
    }

    /**
     * Applies the move, updates the clock and the derived board state and returns the time the move took.
     */
    protected long applyMoveAndGetTime(Move move) {
        // ret stays null for a null move, so the method then does nothing and returns 0.
        Triple ret = null;
        if (move != null) {
            // The quick analyser is paused before the board changes and resumed afterwards so it
            // restarts its search on the new position.
            boolean restartInfo = isQuickAnalyserRunning();
            if (restartInfo) {
                pauseQuickAnalysis(false);
            }
            synchronized (gameLock) {
                // The clock snapshot is built before assignSquare so it is read for the side that
                // is making this move.
                ret = createClockState();
                getGame().assignSquare(move, ret, true);

                setLastMove(move.getFrom(), move.getTo());

                updateThreats();
                refreshOpeningBook();

                updateOpeningName();

                clearThinking();

                // Restarts the timer for the side now to move and stops engines through onNewMove.
                startTurn(System.currentTimeMillis());
            }
            if (restartInfo) {
                resumeQuickAnalysis(false);
                notifyListenersWithData(GameEvent.ANALYSIS_INFO_CHANGED, null);
            }
            // MOVE_APPLIED is sent after the lock is released and after the analyser restart.
            notifyListeners(GameEvent.MOVE_APPLIED);
        }
        // The third value of the triple is the time this move took in milliseconds.
        return ret != null ? ret.getThird() : 0;
    }

    private Triple createClockState() {
        Triple ret;
        synchronized (gameLock) {
            // Builds an (elapsed, remaining, moveTime) triple for the side to move. Example: root
            // info of 60000 elapsed and 300000 remaining, 5000 ms used this turn and a 2 s
            // increment after the first move gives elapsed 65000, remaining 300000 - 5000 + 2000 =
            // 297000 and moveTime 5000; on the first move remaining stays 300000.
            Triple roottime = getClockState(game.getMode());
            long moveTime = currentMoveMillis;
            long elapsedTime = roottime.getFirst() + moveTime;
            // The increment is only credited once the first move is behind.
            long remainingTime = !firstMove
                    ? roottime.getSecond() - moveTime + (long) incrementTimeSec * 1000L
                    : roottime.getSecond();

            ret = new Triple(elapsedTime, remainingTime, moveTime);
            // firstMove is cleared once the board reports a non-negative size, which lets later
            // moves run the clock and credit the increment.
            if (getGame().getSize() >= 0) {
                firstMove = false;
            }
        }

        // Listeners are notified after gameLock is released.
        notifyListeners(GameEvent.PLAYER_TIMES_CHANGED);

        return ret;
    }

    private Triple getClockState(PieceColor mode) {
        Triple ret;
        // Only WHITE and BLACK have clock info on the board's root; any other colour throws
        // IllegalStateException, so callers must pass a side to move.
        switch (mode) {
            case WHITE:
                ret = game.getRoot().getWhiteInfo();
                break;
            case BLACK:
                ret = game.getRoot().getBlackInfo();
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + mode);
        }
        return ret;
    }

    private void resetTimer(long currentTime) {
        long now = System.currentTimeMillis();
        // A currentTime of 0 means the turn starts now; loadGame can pass a saved tick so time
        // already used carries over.
        if (currentTime == 0L) {
            currentTime = now;
        }
        currentStartTime = currentTime;
        // Example: a turn that started 10000 ms ago starts with currentMoveMillis = 10000 rather
        // than 0.
        currentMoveMillis = now - currentTime;
        synchronized (gameLock) {
            PieceColor currentGameMode = getGame().getMode();
            // Every side to move other than WHITE makes BLACK the active timer colour.
            if (currentGameMode == PieceColor.WHITE) {
                activeTimerColor = PieceColor.WHITE;
            } else {
                activeTimerColor = PieceColor.BLACK;
            }
        }
        notifyListeners(GameEvent.CURRENT_PLAYER_CHANGED);
        notifyListeners(GameEvent.PLAYER_TIMES_CHANGED);
    }

    public long getGameId() {
        return gameId;
    }

    public boolean isBoardFlipped() {
        return boardFlipped;
    }

    public boolean isGameOver() {
        return gameOver;
    }

    public boolean isEditable() {
        // Moves may be edited only while a game is running outside analysis mode.
        return !isGameOver() && !isAnalysisMode();
    }

    public boolean isAnalysisMode() {
        return analysisMode;
    }

    public GameEndReason getResultType() {
        return resultType;
    }

    public PieceColor getResultColor() {
        return resultColor;
    }

    public String getWhitePlayerName() {
        return whitePlayerName;
    }

    public String getBlackPlayerName() {
        return blackPlayerName;
    }

    public boolean isTimed() {
        return timedGame;
    }

    public app.move.Move getLastMoveCells() {
        return lastMoveCells;
    }

    protected void setLastMove(int from, int to) {
        lastMoveCells = new app.move.Move(from, to);
        notifyListeners(GameEvent.LAST_MOVE_CELLS_CHANGED);
    }

    public app.move.Move getNextMoveCells() {
        return nextMoveCells;
    }

    protected void clearNextMove() {
        nextMoveCells = null;
        notifyListeners(GameEvent.NEXT_MOVE_CELLS_CHANGED);
    }

    /**
     * The last-move highlight comes from the board's getDefaultPlayer move and is cleared when
     * there is none.
     */
    protected void updateMoveCells() {
        synchronized (gameLock) {
            clearNextMove();
            if (getGame().getDefaultPlayer() != null) {
                setLastMove(getGame().getDefaultPlayer().getFrom(), getGame().getDefaultPlayer().getTo());
            } else {
                clearLastMove();
            }
            // The next-move highlight is shown only after the game is over, from the board's
            // getCurrentPlayer move.
            if (isGameOver() && getGame().getCurrentPlayer() != null) {
                setNextMove(getGame().getCurrentPlayer().getFrom(), getGame().getCurrentPlayer().getTo());
            } else {
                clearNextMove();
            }
        }
    }

    protected void setNextMove(int from, int to) {
        nextMoveCells = new app.move.Move(from, to);
        notifyListeners(GameEvent.NEXT_MOVE_CELLS_CHANGED);
    }

    protected void clearLastMove() {
        lastMoveCells = null;
        notifyListeners(GameEvent.LAST_MOVE_CELLS_CHANGED);
    }

    protected void setHint(int from, int to, MatchMode matchMode) {
        hintType = matchMode;
        hintCells = new app.move.Move(from, to);

        notifyListeners(GameEvent.HINT_CELLS_CHANGED);
    }

    public MatchMode getHintType() {
        return hintType;
    }

    public app.move.Move getHintCells() {
        return hintCells;
    }

    protected void clearHint() {
        hintCells = null;

        notifyListeners(GameEvent.HINT_CELLS_CHANGED);
    }

    public int getWhiteTakeback() {
        return whiteTakeback;
    }

    /**
     * force re-sends the request even when the count is unchanged.
     */
    protected void setWhiteTakeback(int value, boolean force) {
        if ((whiteTakeback != value) || (force)) {
            whiteTakeback = value;

            // A takeback from White is signalled only when the human plays Black, so the human is
            // asked to approve the opponent's request.
            if ((value > 0) && (getHumanColor() == PieceColor.BLACK)) {
                notifyListeners(GameEvent.TAKEBACK_REQUESTED);
            }
        }
    }

    public int getBlackTakeback() {
        return blackTakeback;
    }

    protected void setBlackTakeback(int value, boolean force) {
        if ((blackTakeback != value) || (force)) {
            blackTakeback = value;

            // Mirrors setWhiteTakeback: a Black request is signalled only when the human plays
            // White.
            if ((value > 0) && (getHumanColor() == PieceColor.WHITE)) {
                notifyListeners(GameEvent.TAKEBACK_REQUESTED);
            }
        }
    }

    public int getTakeback(PieceColor color) {
        // Colours other than WHITE and BLACK have no takeback count and give 0.
        switch (color) {
            case WHITE:
                return whiteTakeback;
            case BLACK:
                return blackTakeback;
            default:
                return 0;
        }
    }

    public GameResult getWhiteScore() {
        return whiteScore;
    }

    public GameResult getBlackScore() {
        return blackScore;
    }

    public String getAiPlayerName() {
        // White is checked first, so when both sides are engines White's name is returned; null
        // means both players are human.
        if (whitePlayerType != PlayerType.HUMAN) {
            return whitePlayerName;
        } else if (blackPlayerType != PlayerType.HUMAN) {
            return blackPlayerName;
        }
        return null;
    }

    protected void endGame(GameEndReason resultType, PieceColor resultColor) {
        // Engines are stopped and derived state refreshed while gameOver is still false, so
        // updateMoveCells leaves the next-move cells clear and isThreatsEnabled reads the in-game
        // preference.
        resetEngines();

        clearHint();

        clearTargets();

        updateMoveCells();

        updateThreats();
        refreshOpeningBook();

        updateOpeningName();

        clearThinking();

        // NONE stops tickClock from charging either side's clock display.
        activeTimerColor = PieceColor.NONE;

        gameOver = true;

        this.resultType = resultType;
        this.resultColor = resultColor;

        // For decisive endings resultColor is the losing side: WHITE gives White a loss and Black
        // a win, and any other colour, including NONE, gives White the win. Draw reasons score
        // both sides as DRAW, and any other reason leaves the scores as they were.
        switch (this.resultType) {
            case DRAW:
            case ABORTED:
            case STALEMATE:
            case FIFTY_MOVE_RULE:
            case THREE_FOLD_REPETITION:
                blackScore = whiteScore = GameResult.DRAW;
                break;
            case CHECKMATE:
            case RESIGN:
            case FORFEIT_TIME:
            case FORFEIT_DISCONNECTION:
                if (resultColor == PieceColor.WHITE) {
                    whiteScore = GameResult.LOSS;
                    blackScore = GameResult.WIN;
                } else {
                    whiteScore = GameResult.WIN;
                    blackScore = GameResult.LOSS;
                }
                break;
            default:
                break;
        }

        // GAME_STATE_CHANGED comes before ACTIONS_CHANGED so listeners see the final result before
        // refreshing available actions.
        notifyListeners(GameEvent.GAME_STATE_CHANGED);
        notifyListeners(GameEvent.ACTIONS_CHANGED);
    }

    protected void updateThreats() {
        // Scores are always cleared first, so when threats are disabled listeners still get an
        // empty map.
        clearThreats();

        if (isThreatsEnabled()) {
            synchronized (gameLock) {
                long startTime = System.currentTimeMillis();
                // The native engine returns the threat map for the current position as a
                // comma-separated string.
                String ret = EngineRegistry.getNativeEngine().showThreats(getBoardPosition());
                if (ret != null) {
                    String[] scores = ret.split(",");
                    // Only a full 64-field reply is used; a "#" field leaves that square null, and
                    // a field that fails to parse is reported and left null.
                    if (scores.length == 64) {
                        for (int i = 0; i < 64; i++) {
                            if (!scores[i].equals("#")) {
                                try {
                                    threatScores[i] = Integer.parseInt(scores[i]);
                                } catch (Exception e) {
                                    AnalyticsTracker.reportError(TAG, "Unable to parse threat score", e);
                                }
                            }
                        }
                    }
                }
                String message = String.format("Updated threats in %d ms", (System.currentTimeMillis() - startTime));
            }
        }
        notifyListeners(GameEvent.THREATENED_CELLS_CHANGED);
    }

    private void clearThreats() {
        for (int i = 0; i < 64; i++) {
            threatScores[i] = null;
        }
        notifyListeners(GameEvent.THREATENED_CELLS_CHANGED);
    }

    protected void startTurn(long currentTime) {
        // Turns restart only while the game runs or in analysis mode; once over outside analysis,
        // the clock stays where it stopped.
        if (!isGameOver() || isAnalysisMode()) {
            clearHint();

            resetTimer(currentTime);

            onNewMove();
        }
    }

    protected void onNewMove() {
        // Every new turn stops all engines; subclasses override this hook to add their own
        // per-move work.
        resetEngines();
        notifyListeners(GameEvent.ACTIONS_CHANGED);
    }

    public void abortIfAllowed() {
        // canAbort is false here, so abortIfAllowed does nothing unless a subclass allows it.
        if (canAbort()) {
            abortGame();
        }
    }

    private void abortGame() {
        // The human colour is passed as the losing side; with no human player it is NONE, which
        // endGame scores as a White win.
        endGame(GameEndReason.ABORTED, getHumanColor());
    }

    protected void resign() {
        endGame(GameEndReason.RESIGN, getHumanColor());
    }

    public boolean canAbort() {
        return false;
    }

    protected boolean setResultFromName(GameEndReason resultType, String playerName) {
        boolean ret = false;
        // A null or NONE reason leaves the game running and returns false; otherwise the game ends
        // and true is returned.
        if (resultType != null) {
            if (resultType != GameEndReason.NONE) {
                // Names are compared case-insensitively, White first; a name matching neither
                // player ends the game with colour NONE.
                if (whitePlayerName.equalsIgnoreCase(playerName)) {
                    endGame(resultType, PieceColor.WHITE);
                    ret = true;
                } else if (blackPlayerName.equalsIgnoreCase(playerName)) {
                    endGame(resultType, PieceColor.BLACK);
                    ret = true;
                } else {
                    endGame(resultType, PieceColor.NONE);
                    ret = true;

                }
            }
        }
        return ret;
    }

    public Iterable<Piece> getTakebackMoves() {
        synchronized (gameLock) {
            return getGame().getCaptured();
        }
    }

    private String getScoreString() {
        // A running game gives "*"; a finished one joins White's and Black's score notations with
        // a hyphen, which needs both scores set.
        return isGameOver()
                ? String.format("%s-%s", getWhiteScore().getNotation(), getBlackScore().getNotation())
                : "*";
    }

    protected void pauseQuickAnalysis(boolean refreshState) {
        // Acts only when the quick analyser is in ANALYSE mode and the game is over or in analysis
        // mode; the hint is cleared because it belonged to the old search.
        if (isHintAvailable()) {
            clearHint();
            EnginePlayer engine = engines.get(EngineRole.QUICK_ANALYSER);
            if (engine != null) {
                engine.stop();
                // Navigation methods pass false and send their own notifications afterwards,
                // avoiding duplicates.
                if (refreshState) {
                    notifyListenersWithData(GameEvent.ANALYSIS_INFO_CHANGED, null);
                    notifyListeners(GameEvent.ACTIONS_CHANGED);
                }
            }
        }
    }

    protected void resumeQuickAnalysis(boolean refreshState) {
        // Only an idle analyser is restarted, with infinite limits on the current move list; any
        // other engine state leaves it untouched.
        if (isQuickAnalyserIdle()) {
            clearHint();
            EnginePlayer engine = engines.get(EngineRole.QUICK_ANALYSER);
            if (engine != null) {
                requestEngineAnalysis(engine, SearchLimits.newBuilder()
                                .infinite(),
                        SearchMode.ANALYSE, true);
                if (refreshState) {
                    notifyListeners(GameEvent.ACTIONS_CHANGED);
                }
            }
        }
    }

    public boolean canAnalyse() {
        return canRunAnalysis(false);
    }

    private boolean canRunAnalysis(boolean forceStart) {
        synchronized (gameLock) {
            // forceStart lets runAnalysisLoop step forward even though analysisRunning is already
            // true.
            return (isGameOver() || isAnalysisMode())
                    && getGame().isValid()
                    && (forceStart || !isAnalysisRunning());
        }
    }

    private boolean isAnalysisRunning() {
        return analysisRunning;
    }

    public boolean canStopAnalysis() {
        return isAutoPlaying();
    }

    public boolean canResumeAnalysis() {
        return isAutoPlaying();
    }

    public void startAnalysisThread() {
        // analysisRunning is set before the thread starts so runAnalysisLoop does not see false
        // and exit at once.
        if (isAnalysisActive()) {
            analysisRunning = true;
            analysisThread = new Thread(this::runAnalysisLoop);
            analysisThread.start();
            notifyListeners(GameEvent.ACTIONS_CHANGED);
        }
    }

    public void startAnalysisNow() {
        startAnalysis(false);
    }

    public boolean canUndo() {
        // Undo needs the board to report isValid, while redo and rewind check isLocked; all three
        // are refused while the analysis thread runs.
        synchronized (gameLock) {
            return (isGameOver() || isAnalysisMode())
                    && getGame().isValid()
                    && !isAnalysisRunning();
        }
    }

    public boolean canRedo() {
        synchronized (gameLock) {
            return (isGameOver() || isAnalysisMode())
                    && getGame().isLocked()
                    && !isAnalysisRunning();
        }
    }

    public boolean canRewind() {
        synchronized (gameLock) {
            return (isGameOver() || isAnalysisMode())
                    && getGame().isLocked()
                    && !isAnalysisRunning();
        }
    }

    public void undoAll() {
        if (canUndo()) {
            // The quick analyser state is captured before pausing so it is resumed only if it was
            // running.
            boolean restartInfo = isQuickAnalyserRunning();
            if (restartInfo) {
                pauseQuickAnalysis(false);
            }
            synchronized (gameLock) {
                //noinspection StatementWithEmptyBody
                while (getGame().confirm(false)) {
                }
                getGame().reset();
            }

            // After the board change every piece of derived state is recomputed in a fixed order:
            // move cells, threats, opening book, opening name, arrows, targets and the comment of
            // the current move.
            updateMoveCells();

            updateThreats();
            refreshOpeningBook();

            updateOpeningName();

            clearThinking();

            clearTargets();

            updateCommentFromMove();

            // The turn clock restarts from now for whichever side is to move at the new position.
            startTurn(System.currentTimeMillis());

            if (restartInfo) {
                resumeQuickAnalysis(false);
            }
            // A null ANALYSIS_INFO_CHANGED clears any analysis shown for the previous position.
            notifyListenersWithData(GameEvent.ANALYSIS_INFO_CHANGED, null);

            notifyListeners(GameEvent.ACTIONS_CHANGED);
        }
    }

    public void rewind() {
        if (canRewind()) {
            boolean restartInfo = isQuickAnalyserRunning();
            if (restartInfo) {
                pauseQuickAnalysis(false);
            }
            synchronized (gameLock) {
                //noinspection StatementWithEmptyBody
                while (getGame().tryEnable(false)) {
                }
                getGame().reset();
            }

            updateMoveCells();

            updateThreats();
            refreshOpeningBook();

            updateOpeningName();

            clearThinking();

            clearTargets();

            updateCommentFromMove();

            startTurn(System.currentTimeMillis());

            if (restartInfo) {
                resumeQuickAnalysis(false);
            }
            notifyListenersWithData(GameEvent.ANALYSIS_INFO_CHANGED, null);

            notifyListeners(GameEvent.ACTIONS_CHANGED);
        }
    }

    public void redo() {
        if (canRedo()) {
            boolean restartInfo = isQuickAnalyserRunning();
            if (restartInfo) {
                pauseQuickAnalysis(false);
            }
            synchronized (gameLock) {
                // A single tryEnable(true) call; the refresh sequence afterwards matches undoAll.
                getGame().tryEnable(true);
            }

            updateMoveCells();

            updateThreats();
            refreshOpeningBook();

            updateOpeningName();

            clearThinking();

            clearTargets();

            updateCommentFromMove();

            startTurn(System.currentTimeMillis());

            if (restartInfo) {
                resumeQuickAnalysis(false);
            }
            notifyListenersWithData(GameEvent.ANALYSIS_INFO_CHANGED, null);

            notifyListeners(GameEvent.ACTIONS_CHANGED);
        }
    }

    public void goToMove(int index) {
        // Unlike canUndo, isAnalysisAllowed neither locks gameLock nor checks board validity
        // before the index is handed to setPlayerActive.
        if (isAnalysisAllowed()) {
            boolean restartInfo = isQuickAnalyserRunning();
            if (restartInfo) {
                pauseQuickAnalysis(false);
            }
            synchronized (gameLock) {
                getGame().setPlayerActive(index, true);
            }

            updateMoveCells();

            updateThreats();
            refreshOpeningBook();

            updateOpeningName();

            clearThinking();

            clearTargets();

            updateCommentFromMove();

            startTurn(System.currentTimeMillis());

            if (restartInfo) {
                resumeQuickAnalysis(false);
            }
            notifyListenersWithData(GameEvent.ANALYSIS_INFO_CHANGED, null);

            notifyListeners(GameEvent.ACTIONS_CHANGED);
        }
    }

    public boolean applyMove(Position node) {
        if (isAnalysisAllowed()) {
            boolean restartInfo = isQuickAnalyserRunning();
            if (restartInfo) {
                pauseQuickAnalysis(false);
            }

            boolean success;
            synchronized (gameLock) {
                // The outcome of contains decides everything: only when it returns true is derived
                // state refreshed and true returned.
                success = game.contains(node);
            }
            if (success) {
                updateMoveCells();

                updateThreats();
                refreshOpeningBook();

                updateOpeningName();

                clearThinking();

                clearTargets();

                updateCommentFromMove();

                startTurn(System.currentTimeMillis());

                if (restartInfo) {
                    resumeQuickAnalysis(false);
                }
                notifyListenersWithData(GameEvent.ANALYSIS_INFO_CHANGED, null);

                notifyListeners(GameEvent.ACTIONS_CHANGED);
                return true;
            }
        }
        return false;
    }

    public boolean isAnalysisAllowed() {
        // Browsing is allowed once the game is over or in analysis mode, as long as the
        // auto-analysis thread is not running.
        return (isGameOver() || isAnalysisMode())
                && !isAnalysisRunning();
    }

    public boolean isAnalysisActive() {
        synchronized (gameLock) {
            // Unlike the other checks, analysis mode alone is not enough: the game must be over.
            return isGameOver()
                    && getGame().isValid()
                    && !isAnalysisRunning();
        }
    }

    /**
     * Request engine analysis with explicit engine + limits.
     */
    protected void requestEngineAnalysis(EnginePlayer engine, SearchLimitsBuilder searchLimits, SearchMode searchMode, boolean infinite) {
        String label;
        List<Move> moves;
        // The label and move list are read under gameLock and engine.think is called outside it,
        // so the engine call does not hold the board lock.
        synchronized (gameLock) {
            label = getGame().getName();
            moves = getGame().getPlayers();
        }
        engine.think(label, moves, searchLimits, searchMode, infinite);
    }

    protected void resetEngines() {
        // Engines are stopped but stay registered; closing happens only in removeEngine and
        // releaseResources.
        for (EnginePlayer player : engines.values()) {
            player.stop();
        }
    }

    protected void setGame(Board game) {
        synchronized (gameLock) {
            // The old board's listener registration is removed so its events no longer reach this
            // game.
            if (this.game != null) {
                this.game.removeListener(this);
            }

            this.game = game;

            if (this.game != null) {
                this.game.addListener(this);
            }
        }
    }

    protected void loadGame(long lastTick) {
        // The board is flipped only when White is not human and Black is, so the human's side is
        // at the bottom.
        boardFlipped = (whitePlayerType != PlayerType.HUMAN) && (blackPlayerType == PlayerType.HUMAN);

        resetEngines();

        // Derived state is rebuilt from the loaded board because threats, book moves, opening name
        // and arrows are not saved in JSON.
        updateMoveCells();

        updateThreats();
        refreshOpeningBook();

        updateOpeningName();

        clearThinking();

        updateCommentFromMove();
        clearHint();
        clearTargets();

        notifyListeners(GameEvent.APPLIED_MOVES_CHANGED);
        notifyListeners(GameEvent.CAPTURES_CHANGED);
        notifyListeners(GameEvent.BOARD_FLIPPED_CHANGED);
        notifyListeners(GameEvent.CURRENT_PLAYER_CHANGED);
        notifyListeners(GameEvent.ACTIONS_CHANGED);
        notifyListeners(GameEvent.MATERIAL_SCORE_CHANGED);

        // lastTick is handed to resetTimer, so a saved tick keeps the time already used and 0
        // starts the turn now.
        startTurn(lastTick);
    }

    public void flipBoard() {
        boardFlipped = !boardFlipped;
        notifyListeners(GameEvent.BOARD_FLIPPED_CHANGED);
    }

    protected void onGameStarted() {
    }

    public boolean canSkipTurn() {
        return false;
    }

    public void tryNextTurn() {
        if (canSkipTurn()) {
            onTurnEnd();
        }
    }

    protected void onTurnEnd() {
    }

    protected void takeBack(int moves) {
        synchronized (gameLock) {
            // Nothing happens unless the board holds at least the requested number of moves.
            if (getGame().getSize() >= moves) {
                for (int i = 0; i < moves; i++) {
                    // The timer is reset after each step so the clock starts from now for
                    // whichever side is to move afterwards.
                    getGame().applyEdit(true);
                    resetTimer(System.currentTimeMillis());
                }
                // With fewer than two moves left, firstMove is set again so the clock stops until
                // the next move and no increment is credited.
                if (getGame().getSize() < 2) {
                    firstMove = true;
                }

                updateMoveCells();

                updateThreats();
                refreshOpeningBook();

                updateOpeningName();

                clearThinking();

                clearTargets();

                clearHint();
            }
        }
    }

    public int getPlyCount() {
        synchronized (gameLock) {
            return getGame().getPhase();
        }
    }

    public float getMaterialScore() {
        synchronized (gameLock) {
            // Example: at ply 12 with no score recorded for 12 but one for 11, the ply-11 score is
            // returned; with neither, the board's own score is used.
            int ply = getGame().getPhase();
            if (materialScores.containsKey(ply)) {
                return materialScores.get(ply);
            }
            // Fall back to the score recorded for the previous ply.
            ply--;
            if (materialScores.containsKey(ply)) {
                return materialScores.get(ply);
            }
            return getGame().getScore();
        }
    }

    public void tryPauseAnalysis() {
        // canStopAnalysis and canResumeAnalysis both follow isAutoPlaying, which is false here, so
        // these do nothing unless a subclass overrides them.
        if (canStopAnalysis()) {
            onPaused();
        }
    }

    protected void onPaused() {
    }

    public void tryResumeAnalysis() {
        if (canResumeAnalysis()) {
            onStopped();
        }
    }

    protected void onStopped() {
    }

    public void onPause() {
        stopAll();
    }

    protected void stopAll() {
        // The quick analyser is stopped before the auto-analysis thread.
        stopQuickAnalysis();
        stopAnalysisThread();
    }

    public void stopAnalysisThread() {
        // Acts only when the game is over and analysis is running, which is the only state in
        // which startAnalysisThread starts the thread.
        if (needsStop()) {
            analysisRunning = false;

            Thread thread = analysisThread;
            if (thread != null) {
                // The interrupt wakes the thread from its sleep; the loop then sees
                // analysisRunning false and ends.
                thread.interrupt();
                analysisThread = null;
            }

            notifyListeners(GameEvent.ACTIONS_CHANGED);
        }
    }

    protected void onFinished() {
    }

    public void finishIfOver() {
        if (isComplete()) {
            onFinished();
        }
    }

    public void setComment(String comment) {
        // Equal values, including two nulls, change nothing and send no event.
        if (!StringUtils.equalsNullSafe(this.comment, comment)) {
            this.comment = comment;

            Move playerMove;
            synchronized (gameLock) {
                playerMove = getGame().getDefaultPlayer();
            }

            // The comment is also stored on the board's current move, so fillRecord writes it as
            // that move's description.
            if (playerMove != null) {
                playerMove.setDescription(comment);
            }

            notifyListeners(GameEvent.COMMENT_CHANGED);
        }
    }

    public String getComment() {
        return comment;
    }

    public void setEngineLevel(EngineRole engine, int level) {
        // Accepted only while the game runs and the engine uses a clock; applyEngineLevel checks
        // the range as well.
        if (canSetEngineLevel(engine)) {
            applyEngineLevel(engine, level);
            notifyListeners(GameEvent.GAME_STATE_CHANGED);
        }
    }

    public String getPlayerName(PieceColor color) {
        // Every colour other than WHITE gives Black's name or type.
        return (color == PieceColor.WHITE) ? whitePlayerName : blackPlayerName;
    }

    public PlayerType getPlayerType(PieceColor color) {
        return (color == PieceColor.WHITE) ? whitePlayerType : blackPlayerType;
    }

    protected void refreshOpeningBook() {
        // Book moves are cleared first so a disabled book or a read failure leaves the list empty.
        clearOpeningBookMoves();

        if (isOpeningBookEnabled()) {
            synchronized (gameLock) {
                try {
                    // Entries are looked up for the board's root position; an IOException is
                    // reported and the list stays empty.
                    List<BookMove> results = OpeningBookManager.readEntries(OpeningBookManager.getCurrentBook(), getGame().getRoot());
                    if (results != null) {
                        // openingBookMoves is its own lock, so getOpeningBookMoves can copy it
                        // without gameLock.
                        synchronized (openingBookMoves) {
                            openingBookMoves.addAll(results);
                        }
                    }
                } catch (IOException e) {
                    AnalyticsTracker.reportError(TAG, "Unable to update opening book moves", e);
                }
            }
            notifyListeners(GameEvent.OPENING_BOOK_MOVES_CHANGED);
        }
    }

    protected void updateOpeningName() {
        synchronized (gameLock) {
            List<Move> moves = getMoves();
            // The move list is matched against the ECO library; a result that is not an
            // OpeningPosition clears the name.
            ECOPosition eco = EcoLibrary.resolve(moves);
            if (eco instanceof OpeningPosition) {
                OpeningPosition opening = (OpeningPosition) eco;
                String openingNo = opening.getCode();
                String whiteLine = opening.getWhite();
                String blackLine = opening.getBlack();
                // Both lines give "code: white-black"; a single line uses %S, which upper-cases
                // it; with neither, the code alone is used.
                if (whiteLine != null && !whiteLine.isEmpty() && blackLine != null && !blackLine.isEmpty()) {
                    openingName = String.format("%s: %s-%s", openingNo, whiteLine, blackLine);
                } else if (whiteLine != null && !whiteLine.isEmpty()) {
                    openingName = String.format("%s: %S", openingNo, whiteLine);
                } else if (blackLine != null && !blackLine.isEmpty()) {
                    openingName = String.format("%s: %S", openingNo, blackLine);
                } else {
                    openingName = openingNo;
                }
            } else {
                openingName = null;
            }
        }

        notifyListeners(GameEvent.OPENING_NAME_CHANGED);
    }

    public String getOpeningName() {
        return openingName;
    }

    protected boolean isThreatsEnabled() {
        // The in-game preference defaults to off and the after-game one to on.
        if (!gameOver) {
            return Prefs.getBoolean(context, StringIds.pref_threats_in_game, false);
        } else {
            return Prefs.getBoolean(context, StringIds.pref_threats_after_game, true);
        }
    }

    protected boolean isOpeningBookEnabled() {
        return Prefs.getBoolean(context, StringIds.pref_opening_book, false);
    }

    protected boolean isEndgameTableEnabled() {
        return Prefs.getBoolean(context, StringIds.pref_endgame_tables, false);
    }

    public void stopQuickAnalysis() {
        pauseQuickAnalysis(true);
    }

    public void updateQuickAnalysis() {
        resumeQuickAnalysis(true);
    }

    public void triggerQuickAnalysis() {
        onQuickAnalysis();
    }

    protected void onQuickAnalysis() {
    }

    public void triggerAnalysis() {
        onTriggered();
    }

    protected void onTriggered() {
    }

    public void refreshAll() {
        // The board is reset before threats, book moves and the opening name are recomputed; move
        // cells are not recomputed here, though their events are re-sent.
        if (getGame() != null) {
            synchronized (gameLock) {
                getGame().reset();
            }
        }

        updateThreats();

        refreshOpeningBook();

        updateOpeningName();

        notifyListeners(GameEvent.ACTIONS_CHANGED);

        notifyListeners(GameEvent.CURRENT_PLAYER_CHANGED);

        notifyListeners(GameEvent.LAST_MOVE_CELLS_CHANGED);
        notifyListeners(GameEvent.NEXT_MOVE_CELLS_CHANGED);
        notifyListeners(GameEvent.HINT_CELLS_CHANGED);
        notifyListeners(GameEvent.THINKING_CELLS_CHANGED);
    }

    public void addListener(GameListener listener) {
        // A listener already present is not added twice.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(GameListener listener) {
        listeners.remove(listener);
    }

    protected void notifyListeners(GameEvent eventType) {
        fireEvent(eventType, null, null);
    }

    protected void notifyListenersWithData(GameEvent eventType, Object data) {
        fireEvent(eventType, data, null);
    }

    protected void fireEvent(GameEvent eventType, Object data, Object extras) {
        List<GameListener> localListeners;
        synchronized (listenersLock) {
            // Listeners are called outside listenersLock on the calling thread, which may be the
            // engine callback or analysis thread.
            localListeners = new ArrayList<>(listeners);
        }
        for (GameListener listener : localListeners) {
            listener.onGameEvent(this, eventType, data, extras);
        }
    }

    public Board getGame() {
        return game;
    }

    public boolean canHint() {
        return false;
    }

    public boolean canRequestHints() {
        return false;
    }

    public void stopHint() {
        // canRequestHints is false here, so only subclasses that allow hints stop the hint
        // provider.
        if (canRequestHints()) {
            clearHint();
            EnginePlayer engine = engines.get(EngineRole.HINT_PROVIDER);
            if (engine != null) {
                engine.stop();
                notifyListeners(GameEvent.ACTIONS_CHANGED);
            }
        }
    }

    public boolean hasHumanPlayer() {
        return (whitePlayerType == PlayerType.HUMAN) ||
                (blackPlayerType == PlayerType.HUMAN);
    }

    public boolean isAutoPlaying() {
        return false;
    }

    public boolean isComplete() {
        return isGameOver();
    }

    public void enterEditMode() {
        if (isEditable()) {
            onEditStarted();
        }
    }

    protected void onEditStarted() {
    }

    public boolean canInteract() {
        return true;
    }

    public boolean canSelectCell() {
        return isHumanToMove();
    }

    public void requestHint() {
        // canHint is false here; when a subclass allows it, the hint provider searches with
        // default limits in HINT mode, and the result arrives through onInfo.
        if (canHint()) {
            clearHint();
            EnginePlayer engine = engines.get(EngineRole.HINT_PROVIDER);
            if (engine != null) {
                SearchLimitsBuilder limitsBuilder = SearchLimits.newBuilder();
                notifyListeners(GameEvent.ACTIONS_CHANGED);
                requestEngineAnalysis(engine, limitsBuilder, SearchMode.HINT, false);
            }
        }
    }

    /**
     * Is this game type currently waiting for the player to select a move?
     */
    public boolean isHumanToMove() {
        // A cell click may move a piece only when interaction is allowed, the game runs and the
        // side to move is HUMAN.
        return (canInteract())
                && (!isGameOver())
                && (getCurrentPlayerType() == PlayerType.HUMAN);
    }

    public PlayerType getCurrentPlayerType() {
        synchronized (gameLock) {
            // With no board there is no side to move, and REMOTE is reported so isHumanToMove
            // stays false.
            if (getGame() != null) {
                if (getGame().getMode() == PieceColor.WHITE) {
                    return whitePlayerType;
                } else {
                    return blackPlayerType;
                }
            } else {
                return PlayerType.REMOTE;
            }
        }
    }

    public void selectSquare(int cell) {
        clickCell(cell, MoveType.NORMAL);
    }

    private boolean isTarget(int cell) {
        // Linear search over the current markers; targets is not locked here.
        for (Marker target : targets) {
            if (target.getIndex() == cell) {
                return true;
            }
        }
        return false;
    }

    public void clickCell(int cell, MoveType promotionType) {
        // Clicking the selected square again deselects it.
        if (hasSelectedCell() && (selectedCell == cell)) {
            clearTargets();
        } else {
            if (hasSelectedCell() && isTarget(cell) && isHumanToMove()) {
                Move to_return = null;
                Set<Move> moves;
                boolean requestMove = false;
                synchronized (gameLock) {
                    // The board supplies every move from the selected square to the clicked one;
                    // more than one means a promotion choice.
                    moves = getGame().getRegion(selectedCell, cell);

                    if (moves.size() > 0) {
                        if (moves.size() == 1) {
                            to_return = moves.iterator().next();
                        } else {
                            // Example: four promotion moves, promotionType NORMAL and the
                            // preference "rook" give PROMOTE_ROOK, and the matching move is
                            // applied.
                            if (promotionType == MoveType.NORMAL) {
                                promotionType = getPromotionType();
                            }
                            if (promotionType != MoveType.NORMAL) {
                                for (Move move : moves) {
                                    if (move.getMoveType() == promotionType) {
                                        to_return = move;
                                    }
                                }
                            } else {
                                // An unrecognised preference leaves NORMAL, so the UI is asked to
                                // confirm the piece and the targets stay so it can call back with
                                // a chosen type.
                                requestMove = true;
                            }
                        }
                    }

                    if (to_return != null) {
                        // Java monitors are reentrant, so calling applyMoveAndGetTime while
                        // holding gameLock does not block.
                        applyMoveAndGetTime(to_return);
                    }
                }

                if (requestMove) {
                    notifyListenersWithData(GameEvent.CONFIRM_PROMOTION, cell);
                } else {
                    // Targets are also cleared when no promotion move matched the requested type,
                    // so nothing is played.
                    clearTargets();
                }
            } else {
                // A click that is not a move tries to select the clicked square instead.
                if (canSelectCell()) {
                    selectCell(cell);
                }
            }
        }
    }

    private MoveType getPromotionType() {
        // Preference values other than queen, rook, bishop and knight give NORMAL, which triggers
        // CONFIRM_PROMOTION in clickCell.
        String playerType = Prefs.getString(context, StringIds.pref_promotion_piece, "queen");
        MoveType result = MoveType.NORMAL;
        if (playerType.equals("queen")) {
            result = MoveType.PROMOTE_QUEEN;
        } else if (playerType.equals("rook")) {
            result = MoveType.PROMOTE_ROOK;
        } else if (playerType.equals("bishop")) {
            result = MoveType.PROMOTE_BISHOP;
        } else if (playerType.equals("knight")) {
            result = MoveType.PROMOTE_KNIGHT;
        }
        return result;
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public boolean isQuickAnalyserIdle() {
        EnginePlayer analysisEngine = engines.get(EngineRole.QUICK_ANALYSER);
        // Idle means the quick analyser exists in IDLE state while the game is over or in analysis
        // mode; resumeQuickAnalysis starts it only then.
        return (isGameOver() || isAnalysisMode())
                && (analysisEngine != null)
                && (analysisEngine.isState(SearchMode.IDLE));
    }

    public boolean isHintAvailable() {
        EnginePlayer analysisEngine = engines.get(EngineRole.QUICK_ANALYSER);
        // True while the quick analyser is in ANALYSE state and the game may be browsed;
        // pauseQuickAnalysis acts only then.
        return (isGameOver() || isAnalysisMode())
                && (analysisEngine != null)
                && (analysisEngine.isState(SearchMode.ANALYSE));
    }

    public boolean isQuickAnalyserRunning() {
        EnginePlayer analysisEngine = engines.get(EngineRole.QUICK_ANALYSER);
        // Unlike the two checks above, this ignores game state, so navigation captures it before
        // pausing and knows whether to resume.
        return (analysisEngine != null) && (analysisEngine.isState(SearchMode.ANALYSE));
    }

    public List<EngineRole> getEngineKeys() {
        List<EngineRole> ret = new ArrayList<>(engines.keySet());
        // Roles are sorted ascending by their index, giving a stable display order.
        Collections.sort(ret, (a, b) -> compareEngines(a, b));
        return ret;
    }

    public String getEngineName(EngineRole engineKey) {
        String result = null;
        EnginePlayer engine = engines.get(engineKey);
        if (engine != null) {
            // Null when no engine is registered for the role.
            result = engine.getEngineVersion();
        }
        return result;
    }

    public void notifyGameStarted() {
        onGameStarted();
    }

    public PieceColor getOpponentColor() {
        return getHumanColor().opposite();
    }

    public PieceColor getHumanColor() {
        // White is preferred when both sides are human; NONE when neither is.
        if (whitePlayerType == PlayerType.HUMAN) {
            return PieceColor.WHITE;
        } else if (blackPlayerType == PlayerType.HUMAN) {
            return PieceColor.BLACK;
        } else {
            return PieceColor.NONE;
        }
    }

    public int getMoveCount() {
        synchronized (gameLock) {
            return getGame().getTurn();
        }
    }

    public int getSelectedCell() {
        return selectedCell;
    }

    public int getEngineMaxLevel(EngineRole engine) {
        // -1 means no engine is registered for the role; the same holds for the two getters below.
        int ret = -1;
        EnginePlayer enginePlayer = getEngine(engine);
        if (enginePlayer != null) {
            ret = enginePlayer.getThreadCount();
        }
        return ret;
    }

    public int getEngineMinLevel(EngineRole engine) {
        int ret = -1;
        EnginePlayer enginePlayer = getEngine(engine);
        if (enginePlayer != null) {
            ret = enginePlayer.getHashSizeMb();
        }
        return ret;
    }

    public int getEngineCurrentLevel(EngineRole engine) {
        int ret = -1;
        EnginePlayer enginePlayer = getEngine(engine);
        if (enginePlayer != null) {
            ret = enginePlayer.getDifficulty();
        }
        return ret;
    }

    public boolean canSetEngineLevel(EngineRole engine) {
        EnginePlayer enginePlayer = getEngine(engine);
        // Levels can be changed only while the game runs and only for an engine that uses a clock.
        return !isGameOver() && (enginePlayer != null) && enginePlayer.usesClock();
    }

    public Integer[] getThreatScores() {
        // The live array is returned, so callers see later updates and resets in place.
        return threatScores;
    }

    public List<BookMove> getOpeningBookMoves() {
        synchronized (openingBookMoves) {
            // A copy is returned so callers can iterate while the book is refreshed.
            return new ArrayList<>(openingBookMoves);
        }
    }

    @Override
    public String toString() {
        return describe();
    }

    public String describe() {
        StringBuilder sb = new StringBuilder();
        PlayerType white = whitePlayerType;
        PlayerType black = blackPlayerType;
        // Human players are shown with the localised human label and engines by player name; a
        // finished game with both scores appends their symbols in brackets.
        if ((white == PlayerType.HUMAN) && (black == PlayerType.HUMAN)) {
            sb.append(context.getString(StringIds.human));
            sb.append(" ");
            sb.append(context.getString(StringIds.versus));
            sb.append(" ");
            sb.append(context.getString(StringIds.human));
        } else if (white == PlayerType.HUMAN) {
            sb.append(context.getString(StringIds.human));
            sb.append(" ");
            sb.append(context.getString(StringIds.versus));
            sb.append(" ");
            sb.append(getBlackPlayerName());
        } else if (black == PlayerType.HUMAN) {
            sb.append(getWhitePlayerName());
            sb.append(" ");
            sb.append(context.getString(StringIds.versus));
            sb.append(" ");
            sb.append(context.getString(StringIds.human));
        } else {
            sb.append(getWhitePlayerName());
            sb.append(" ");
            sb.append(context.getString(StringIds.versus));
            sb.append(" ");
            sb.append(getBlackPlayerName());
        }

        if (isGameOver() && ( whiteScore != null) && ( blackScore != null)) {
            sb.append(" (");
            sb.append(whiteScore.getSymbol());
            sb.append("-");
            sb.append(blackScore.getSymbol());
            sb.append(")");
        }

        return sb.toString();
    }

    public List<Move> getMoves() {
        synchronized (gameLock) {
            return getGame().getPlayers();
        }
    }

    /**
     * The moves ahead of the current one on the main line, the next move last.
     */
    public List<Move> getMoveHistory() {
        synchronized (gameLock) {
            // The board's list of moves ahead is reversed in place before being returned.
            List<Move> moves = getGame().getOpponents();
            Collections.reverse(moves);
            return moves;
        }
    }

    public List<Marker> getTargetsCopy() {
        // A copy taken without a lock, so callers can iterate while targets change.
        return new ArrayList<>(targets);
    }

    public List<Arrow> getThinkingArrows() {
        synchronized (arrowsLock) {
            // Copied under arrowsLock because onInfo rebuilds the list on an engine callback
            // thread.
            return new ArrayList<>(thinkingArrows);
        }
    }

    protected long newRandomId() {
        // A new Random per call, passed through Math.abs.
        return Math.abs((new Random()).nextLong());
    }

    protected void fillRecord(Variation variation) {
        // Numbering starts from the board's getTurn value, and the moves played so far are written
        // with their descriptions as comments.
        variation.setInitialMoveNumber(getMoveCount());

        List<app.pgn.Move> moves = variation.getMoves();
        for (Move move : getMoves()) {
            moves.add(new app.pgn.Move(move.getSan(), move.getDescription()));
        }

        // The main line ahead of the current move follows, so a game stepped back is written whole.
        for (Move move : getGame().getOpponents()) {
            moves.add(new app.pgn.Move(move.getSan(), move.getDescription()));
        }
    }

    protected String getEventName() {
        return context.getString(StringIds.default_event);
    }

    protected String getSiteName() {
        return context.getString(StringIds.default_site);
    }

    private Date currentDate() {
        return new Date();
    }

    protected String getRoundName() {
        return "1";
    }

    private String getWhiteTag() {
        return getWhitePlayerName();
    }

    private String getBlackTag() {
        return getBlackPlayerName();
    }

    private String getFen() {
        synchronized (gameLock) {
            // The board's getName result serves as the FEN tag here and as the position label sent
            // to engines.
            return getGame().getName();
        }
    }

    public GameRecord createGameRecord() {
        // Create base skeleton
        GameRecord variation = new GameRecord();

        // Fill tags
        GameInfo record = variation.getInfo();
        // Event, site and round come from overridable methods; the date is the moment the record
        // is built.
        record.setEvent(getEventName());
        record.setSite(getSiteName());
        record.setDate(currentDate());
        record.setRound(getRoundName());
        record.setWhite(getWhiteTag());
        record.setBlack(getBlackTag());
        // The result and the final result share the same string, "*" while the game runs.
        record.setResult(getScoreString());
        record.setFinalResult(getScoreString());
        record.setFen(getFen());

        fillRecord(variation);

        return variation;
    }

    protected void addEngine(EnginePlayer engine) {
        // Any engine already registered for this role is closed and removed first.
        removeEngine(engine.getRole());
        engines.put(engine.getRole(), engine);
        // Wires the engine back to this game so its results arrive through onPlayerEvent.
        engine.setGame(this);
        engine.setListener(this);
    }

    protected boolean hasEngine(EngineRole role) {
        return engines.containsKey(role);
    }

    protected void removeEngine(EngineRole role) {
        EnginePlayer player = engines.get(role);
        if (player != null) {
            // The engine is closed before removal, so a removed engine is not reused.
            player.close();
            engines.remove(role);
        }
    }

    public void setEngine(EngineRole role, EngineConfig config) {
        if (canReplaceEngine(role)) {
            replaceEngine(role, config);
            notifyListeners(GameEvent.GAME_STATE_CHANGED);
        }
    }

    protected void replaceEngine(EngineRole role, EngineConfig config) {
        // Only analyser roles that already have an engine are replaced; the old engine is stopped,
        // its opening book is kept, and addEngine closes it.
        if (EngineRole.isAnalyser(role) && hasEngine(role)) {
            EnginePlayer oldPlayer = getEngine(role);
            oldPlayer.stop();
            addEngine(new EnginePlayer(context, role, config, oldPlayer.getOpeningBook()));
        }
    }

    public boolean canReplaceEngine(EngineRole role) {
        // Player roles may be replaced only while the game runs; other roles whenever an engine
        // exists.
        return hasEngine(role)
                && (!EngineRole.isPlayer(role) || !isGameOver());
    }

    protected EnginePlayer getEngine(EngineRole role) {
        return engines.get(role);
    }

    protected void releaseResources() {
        // Engines are stopped before being closed, and the board listener is removed so no events
        // reach a released game.
        resetEngines();
        synchronized (gameLock) {
            getGame().removeListener(this);
        }
        for (EnginePlayer engine : engines.values()) {
            engine.close();
        }
        engines.clear();
        synchronized (listenersLock) {
            listeners.clear();
        }
        // Without a Handler, tickClock stops reposting itself after its current run.
        handler = null;
    }

    public void dispose() {
        // released makes dispose idempotent, so resources are released once.
        if (!released) {
            releaseResources();
            released = true;
        }
    }

    protected void updateCommentFromMove() {
        Move playerMove;
        synchronized (gameLock) {
            // Copies the current move's description into the comment, or clears it when there is
            // no move.
            playerMove = getGame().getDefaultPlayer();
        }
        setComment(playerMove != null ? playerMove.getDescription() : null);
    }

    private void clearOpeningBookMoves() {
        synchronized (openingBookMoves) {
            openingBookMoves.clear();
        }
        notifyListeners(GameEvent.OPENING_BOOK_MOVES_CHANGED);
    }

    protected void clearThinking() {
        synchronized (arrowsLock) {
            // The notification is sent while arrowsLock is held.
            thinkingArrows.clear();
            notifyListeners(GameEvent.THINKING_CELLS_CHANGED);
        }
    }

    protected void clearTargets() {
        // Clears the markers and the selection together so clickCell never sees a selected square
        // without targets.
        targets.clear();
        notifyListeners(GameEvent.TARGETS_CHANGED);
        setSelectedCell(-1);
    }

    public boolean isInProgress() {
        return !isGameOver();
    }

    public void resignIfInProgress() {
        if (isInProgress()) {
            resign();
        }
    }

    public String getBoardPosition() {
        synchronized (gameLock) {
            // The board label used for threat lookups, clipboard sharing and analysis info.
            return game.getLabel();
        }
    }

    public Iterable<Piece> getPlayedMoves() {
        synchronized (gameLock) {
            return getGame().getPieces();
        }
    }

    public Iterable<Piece> getEngineMoves() {
        synchronized (gameLock) {
            return getGame().getLivePieces();
        }
    }

    public Iterable<Piece> getHintMoves() {
        synchronized (gameLock) {
            return getGame().getActivePieces();
        }
    }

    public Iterable<Piece> getRemovedPieces() {
        synchronized (gameLock) {
            return getGame().getCaptured();
        }
    }

    public PieceColor getActiveTimerColor() {
        return activeTimerColor;
    }

    public long getWhiteElapsedMillis() {
        synchronized (gameLock) {
            Triple timers = getClockState(PieceColor.WHITE);

            // While that side is to move in a running game, the live turn time is reported;
            // otherwise the time its last move took is read from the clock triple.
            if (!isGameOver() && getGame().getMode() == PieceColor.WHITE) {
                return currentMoveMillis;
            }

            return timers.getThird();
        }
    }

    public long getBlackElapsedMillis() {
        synchronized (gameLock) {
            Triple timers = getClockState(PieceColor.BLACK);

            if (!isGameOver() && getGame().getMode() == PieceColor.BLACK) {
                return currentMoveMillis;
            }

            return timers.getThird();
        }
    }

    public long getWhiteClockMillis() {
        long elapsedTime = 0L;
        synchronized (gameLock) {
            Triple timers = getClockState(PieceColor.WHITE);

            // Live time counts only for the side to move in a running game.
            if (!isGameOver() && getGame().getMode() == PieceColor.WHITE) {
                elapsedTime = currentMoveMillis;
            }

            // Timed games count down: remaining minus live time, floored at 0, so 297000 remaining
            // and 5000 used shows 292000. Untimed games count up by adding live time to elapsed
            // time.
            if (isTimed()) {
                return Math.max(0L, timers.getSecond() - elapsedTime);
            }

            return timers.getFirst() + elapsedTime;
        }
    }

    public long getBlackClockMillis() {
        long elapsedTime = 0L;
        synchronized (gameLock) {
            Triple timers = getClockState(PieceColor.BLACK);

            if (!isGameOver() && getGame().getMode() == PieceColor.BLACK) {
                elapsedTime = currentMoveMillis;
            }

            if (isTimed()) {
                return Math.max(0L, timers.getSecond() - elapsedTime);
            }

            return timers.getFirst() + elapsedTime;
        }
    }

    public Position getGameBoard() {
        // Read without gameLock, unlike most board reads.
        return game.getCurrentNode();
    }

    public Position getBoard() {
        return game.getRoot();
    }

    public CheckStatus getCheckState() {
        synchronized (gameLock) {
            return game.getSettings();
        }
    }

    public void selectCell(int cell) {
        // Reselecting the same square does nothing; selecting another rebuilds targets from the
        // board's reachable moves.
        if (canSelectCell() && (selectedCell != cell)) {
            targets.clear();
            synchronized (gameLock) {
                Set<Move> moves = getGame().getReachable(cell);
                Map<Move, NativeEndGameTableResult> results;
                // With endgame tables on, each move is marked with its tablebase result; otherwise
                // plain markers are used.
                if (isEndgameTableEnabled()) {
                    results = lookupEndGameResults(getGame(), moves);
                } else {
                    results = null;
                }
                for (Move move : moves) {
                    targets.add(createTargetCell(move, results != null ? results.get(move) : null));
                }
            }
            // A square with no moves clears the selection rather than selecting it.
            if (!targets.isEmpty()) {
                notifyListeners(GameEvent.TARGETS_CHANGED);
                setSelectedCell(cell);
            } else {
                clearTargets();
            }
        }
    }

    private Map<Move, NativeEndGameTableResult> lookupEndGameResults(Board game, Set<Move> moveSet) {
        Map<Move, NativeEndGameTableResult> results = new HashMap<>();

        // The tablebase is probed once for the whole position; each legal move is then matched
        // against the parsed probe moves, and a move without a match maps to null and gets a plain
        // marker.
        List<NativeEndGameTableResult> probeResults = TablebaseManager.probeBoard(context, game);

        for (Move move : moveSet) {
            NativeEndGameTableResult r = null;
            for (NativeEndGameTableResult probeResult : probeResults) {
                Move probeMove = ChessNotation.parseSimpleAlgebraic(probeResult.getMove());

                if (move.isSameMove(probeMove)) {
                    r = probeResult;
                    break;
                }
            }
            results.put(move, r);
        }

        return results;
    }

    private Marker createTargetCell(Move move, NativeEndGameTableResult result) {
        Marker cell;
        if (result != null) {
            // Yellow for a draw, green for a win, red for a loss.
            int color = 0xFFFFFF00;
            // Positive scores give green, negative red and zero keeps yellow; the label is the ply
            // count to mate.
            if (result.getScore() > 0) {
                color = 0xFF00FF00;
            } else if (result.getScore() < 0) {
                color = 0xFFFF0000;
            }
            String label = Integer.toString(result.getPlyToMate());

            cell = new Marker(move.getTo(), color, label);
        } else {
            cell = new Marker(move.getTo());
        }
        return cell;
    }

    private void setSelectedCell(int newCell) {
        // SELECTED_CELL_CHANGED fires only when the value really changes.
        if (selectedCell != newCell) {
            selectedCell = newCell;
            notifyListeners(GameEvent.SELECTED_CELL_CHANGED);
        }
    }

    private boolean hasSelectedCell() {
        return selectedCell != -1;
    }

    private void notifyBoardChange(GameEvent event) {
        // Every board event fans out to all board-related events, then the end-of-game check runs.
        notifyListeners(event);

        notifyListeners(GameEvent.ACTIONS_CHANGED);

        notifyListeners(GameEvent.APPLIED_MOVES_CHANGED);
        notifyListeners(GameEvent.CAPTURES_CHANGED);
        notifyListeners(GameEvent.BOARD_FLIPPED_CHANGED);
        notifyListeners(GameEvent.SELECTED_CELL_CHANGED);
        notifyListeners(GameEvent.TARGETS_CHANGED);
        notifyListeners(GameEvent.COMMENT_CHANGED);
        notifyListeners(GameEvent.MATERIAL_SCORE_CHANGED);

        updateGameResult();
    }

    private void updateGameResult() {
        PieceColor changedMode;
        CheckStatus checkStatus;
        boolean isRunning;
        boolean isFinished;
        synchronized (gameLock) {
            Board game = getGame();

            // Nothing is recorded unless the board reports its game as over.
            if (!game.isOver()) {
                return;
            }

            // The side to move is the side the result is charged to, so a checkmate with Black to
            // move ends with BLACK, which endGame scores as a White win.
            changedMode = game.getMode();
            checkStatus = game.getSettings();
            if (changedMode == PieceColor.WHITE) {
                whiteCheckState = checkStatus;
            } else {
                blackCheckState = checkStatus;
            }

            isRunning = game.isRunning();
            isFinished = game.isFinished();
        }

        // Reasons are checked in order: board isRunning gives FIFTY_MOVE_RULE, then isFinished
        // gives THREE_FOLD_REPETITION, then checkmate or stalemate; a game already over is left
        // unchanged and sends no check event.
        if (!isGameOver()) {
            if (isRunning) {
                endGame(GameEndReason.FIFTY_MOVE_RULE, changedMode);
            } else if (isFinished) {
                endGame(GameEndReason.THREE_FOLD_REPETITION, changedMode);
            } else {
                switch (checkStatus) {
                    case CHECKMATE:
                        endGame(GameEndReason.CHECKMATE, changedMode);
                        break;
                    case STALEMATE:
                        endGame(GameEndReason.STALEMATE, changedMode);
                        break;
                    default:
                        break;
                }
            }

            // The event carries the side to move as data and its check status as extras.
            fireEvent(GameEvent.CHECK_STATE_CHANGED, changedMode, checkStatus);
        }
    }

    public boolean needsStop() {
        // True only while the game is over and the analysis thread runs.
        return isGameOver() && isAnalysisRunning();
    }

    public void share() {
        synchronized (gameLock) {
            // The board label is copied to the clipboard under a localised label.
            ClipboardUtil.copyText(context,
                    context.getString(StringIds.clipboard_label),
                    getBoardPosition());
        }
    }

    public JSONObject toJson() throws JSONException {
        JSONObject ret = new JSONObject();

        // Every key written here must match what the JSONObject constructor reads; required values
        // use get there and throw JSONException when missing.
        ret.put("id", gameId);
        ret.put("analysisMode", analysisMode);

        synchronized (gameLock) {
            // The board is stored with its mapper's type name so the constructor can choose the
            // same mapper.
            BoardJsonMapper mapper = BoardJsonMappers.forBoard(game);
            ret.put("board", mapper.toJson(game.getRules()));
            ret.put("boardType", mapper.getTypeName());
        }

        List<String> gameEngineKeys = new ArrayList<>();
        for (EnginePlayer gameEngine : engines.values()) {
            // Each engine is stored under "game_engine_" plus its role, and the key list lets the
            // constructor find them again.
            String key = "game_engine_" + gameEngine.getRole();
            ret.put(key, gameEngine.toJson());
            gameEngineKeys.add(key);
        }
        ret.put("gameEngineKeys", new JSONArray(gameEngineKeys));

        ret.put("complete", gameOver);
        // Optional values are written only when set, matching the has checks on load.
        if (resultType != null) {
            ret.put("resultType", resultType.getLabel());
        }
        if (resultColor != null) {
            ret.put("resultColor", resultColor.getName());
        }
        if (whiteScore != null) {
            ret.put("whiteScore", whiteScore.getNotation());
        }
        if (blackScore != null) {
            ret.put("blackScore", blackScore.getNotation());
        }
        if (whiteCheckState != null) {
            ret.put("whiteCheckState", whiteCheckState.getLabel());
        }
        if (blackCheckState != null) {
            ret.put("blackCheckState", blackCheckState.getLabel());
        }
        ret.put("whitePlayerType", whitePlayerType.getName());
        ret.put("blackPlayerType", blackPlayerType.getName());
        ret.put("whitePlayerName", whitePlayerName);
        ret.put("blackPlayerName", blackPlayerName);
        ret.put("timedGame", timedGame);
        ret.put("initialTimeMin", initialTimeMin);
        ret.put("incrementTimeSec", incrementTimeSec);
        ret.put("currentStartTime", currentStartTime);
        ret.put("currentMoveMillis", currentMoveMillis);
        ret.put("activeTimerColor", activeTimerColor.getName());
        ret.put("isFirstMove", firstMove);

        if (lastMoveCells != null) {
            ret.put("lastMoveCells", lastMoveCells.toJson());
        }
        if (nextMoveCells != null) {
            ret.put("nextMoveCells", nextMoveCells.toJson());
        }
        if (hintCells != null) {
            ret.put("hintCells", hintCells.toJson());
        }
        ret.put("clickedBoardCell", clickedCell);
        ret.put("selectedBoardCell", selectedCell);

        JSONArray targets = new JSONArray();
        for (Marker target : this.targets) {
            targets.put(target.toJson());
        }
        ret.put("targets", targets);

        if (hintType != null) {
            ret.put("hintType", hintType.getValue());
        }

        ret.put("boardFlipped", boardFlipped);
        ret.put("comment", comment);

        // Material scores are written as parallel key and value arrays, copied under gameLock.
        synchronized (gameLock) {
            JSONArray materialKeys = new JSONArray();
            JSONArray materialValues = new JSONArray();
            for (int key : materialScores.keySet()) {
                materialKeys.put(key);
                materialValues.put(materialScores.get(key));
            }
            ret.put("recordedMaterialScores_keys", materialKeys);
            ret.put("recordedMaterialScores_values", materialValues);
        }

        return ret;
    }

    public BaseGame(Context context, JSONObject config) throws JSONException {
        // The delegated constructor registers default engines, which are cleared before the saved
        // engines are restored.
        this(context, null, false);

        this.gameId = config.getLong("id");
        this.analysisMode = config.getBoolean("analysisMode");

        synchronized (gameLock) {
            // The saved type name chooses the mapper, and the board is rebuilt from its rules.
            BoardJsonMapper mapper = BoardJsonMappers.forName(config.getString("boardType"));
            setGame(BoardFactory.createWithRules(mapper.fromJson(config.getJSONObject("board"))));
        }

        JSONArray gameEngineKeys = config.getJSONArray("gameEngineKeys");
        // Engines are rebuilt from the saved key list, in saved order.
        engines.clear();
        for (int i = 0; i < gameEngineKeys.length(); i++) {
            String key = gameEngineKeys.getString(i);
            this.addEngine(new EnginePlayer(context, config.getJSONObject(key)));
        }

        this.gameOver = config.getBoolean("complete");
        if (config.has("resultType")) {
            this.resultType = GameEndReason.fromLabel(config.getString("resultType"));
        }
        if (config.has("resultColor")) {
            this.resultColor = PieceColor.fromName(config.getString("resultColor"));
        }
        if (config.has("whiteScore")) {
            this.whiteScore = GameResult.fromString(config.getString("whiteScore"));
        }
        if (config.has("blackScore")) {
            this.blackScore = GameResult.fromString(config.getString("blackScore"));
        }
        if (config.has("whiteCheckState")) {
            this.whiteCheckState = CheckStatus.fromLabel(config.getString("whiteCheckState"));
        }
        if (config.has("blackCheckState")) {
            this.blackCheckState = CheckStatus.fromLabel(config.getString("blackCheckState"));
        }
        this.whitePlayerType = PlayerType.fromName(config.getString("whitePlayerType"));
        this.blackPlayerType = PlayerType.fromName(config.getString("blackPlayerType"));
        this.whitePlayerName = config.getString("whitePlayerName");
        this.blackPlayerName = config.getString("blackPlayerName");
        this.timedGame = config.getBoolean("timedGame");
        this.initialTimeMin = config.getInt("initialTimeMin");
        this.incrementTimeSec = config.getInt("incrementTimeSec");
        this.currentStartTime = config.getLong("currentStartTime");
        this.currentMoveMillis = config.getLong("currentMoveMillis");
        this.activeTimerColor = PieceColor.fromName(config.getString("activeTimerColor"));
        this.firstMove = config.getBoolean("isFirstMove");

        this.clickedCell = config.getInt("clickedBoardCell");
        this.selectedCell = config.getInt("selectedBoardCell");

        this.targets.clear();
        // Targets and move cells are optional and left empty or null when absent.
        if (config.has("targets")) {
            JSONArray targets = config.getJSONArray("targets");
            for (int i = 0; i < targets.length(); i++) {
                this.targets.add(new Marker(targets.getJSONObject(i)));
            }
        }

        if (config.has("lastMoveCells")) {
            this.lastMoveCells = new app.move.Move(config.getJSONObject("lastMoveCells"));
        }
        if (config.has("nextMoveCells")) {
            this.nextMoveCells = new app.move.Move(config.getJSONObject("nextMoveCells"));
        }
        if (config.has("hintCells")) {
            this.hintCells = new app.move.Move(config.getJSONObject("hintCells"));
        }
        if (config.has("hintType")) {
            this.hintType = MatchMode.fromValue(config.getString("hintType"));
        }

        this.boardFlipped = config.getBoolean("boardFlipped");
        if (config.has("comment")) {
            this.comment = config.getString("comment");
        }

        // The values array must be at least as long as the keys array, or getDouble throws
        // JSONException.
        synchronized (gameLock) {
            if (config.has("recordedMaterialScores_keys")) {
                JSONArray materialKeys = config.getJSONArray("recordedMaterialScores_keys");
                JSONArray materialValues = config.getJSONArray("recordedMaterialScores_values");
                for (int i = 0; i < materialKeys.length(); i++) {
                    materialScores.put(materialKeys.getInt(i),
                            (float) materialValues.getDouble(i));
                }
            }
        }
    }

    private void applyEngineLevel(EngineRole engine, int level) {
        EnginePlayer enginePlayer = getEngine(engine);
        // A level is applied only to a clocked engine and only between getHashSizeMb and
        // getThreadCount inclusive, the same bounds the min and max level getters report; other
        // values are ignored.
        if ((enginePlayer != null)
                && (enginePlayer.usesClock()
                && (level >= enginePlayer.getHashSizeMb())
                && (level <= enginePlayer.getThreadCount()))) {
            enginePlayer.setDifficulty(level);
        }
    }

    @Override
    public void onBoardEvent(Board board, BoardEvent event, Object data, Object extra) {
        // Only reset, change and invalidation are forwarded; other board events are ignored.
        switch (event) {
            case BOARD_RESET:
                onBoardReset();
                break;
            case BOARD_CHANGED:
                onBoardChanged();
                break;
            case BOARD_INVALIDATED:
                onBoardInvalidated();
                break;
            default:
                break;
        }
    }

    private void onBoardChanged() {
        notifyBoardChange(GameEvent.BOARD_CHANGED);
    }

    private void onBoardReset() {
        notifyBoardChange(GameEvent.BOARD_RESET);
    }

    private void onBoardInvalidated() {
        notifyBoardChange(GameEvent.BOARD_INVALIDATED);
    }

    protected void onInfo(EnginePlayer engine, EngineInfoBuilder engineInfo, SearchMode searchMode) {
        // Scores are stored from White's side: mate scores are multiplied by 16384 and negated
        // when Black is to move. Example: Black to move with mate in 3 stores -49152 at the
        // current ply.
        if (engineInfo.getHasScore()) {
            synchronized (gameLock) {
                int baseScore;
                float materialScore;
                if (!engineInfo.isMate()) {
                    baseScore = engineInfo.getScore();
                } else {
                    // Mate scores are scaled far above any material score.
                    baseScore = engineInfo.getScore() * 16384;
                }
                if (game.getMode() != PieceColor.WHITE) {
                    materialScore = -baseScore;
                } else {
                    materialScore = baseScore;
                }
                materialScores.put(getGame().getPhase(), materialScore);
            }
            notifyListeners(GameEvent.MATERIAL_SCORE_CHANGED);
        }

        // Arrows are drawn only for thinking, pondering and analysis; each mode reads its own
        // preference, and a value that fails to parse leaves NONE, which draws nothing.
        if ((searchMode == SearchMode.THINK) || (searchMode == SearchMode.PONDER) || (searchMode == SearchMode.ANALYSE)) {
            PlayerTurn turn = PlayerTurn.NONE;
            try {
                switch (searchMode) {
                    case ANALYSE:
                        turn = PlayerTurn.fromString(Prefs.getString(context, StringIds.pref_analyse_arrows, "BOTH_PLAYERS"));
                        break;
                    case THINK:
                        turn = PlayerTurn.fromString(Prefs.getString(context, StringIds.pref_think_arrows, "NONE"));
                        break;
                    case PONDER:
                        turn = PlayerTurn.fromString(Prefs.getString(context, StringIds.pref_ponder_arrows, "NONE"));
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
            }
            if ((turn != PlayerTurn.NONE) && (engineInfo.getMoves().size() > 0)) {
                synchronized (arrowsLock) {
                    thinkingArrows.clear();
                    // Even plies belong to the thinking side (red), odd plies to its opponent (blue).
                    int ply = 0;
                    // Thinking starts at ply 0 (red); pondering and analysis start at ply 1 (blue)
                    // because the line begins with the opponent's move.
                    if (searchMode != SearchMode.THINK) {
                        ply++;
                    }

                    int color = (ply % 2 == 0) ? Color.argb(255, 255, 0, 0) : Color.argb(255, 0, 0, 255);
                    int transparency = 255;
                    // While pondering, the predicted opponent move is drawn first, then the line
                    // that follows it.
                    if (searchMode == SearchMode.PONDER && engine.getPonderMove() != null) {
                        Move ponderMove = engine.getPonderMove();
                        if (ponderMove != null && isArrowVisible(turn, ply)) {
                            thinkingArrows.add(new Arrow(new app.move.Move(ponderMove.getFrom(), ponderMove.getTo()), BorderStyle.ARROW, color));
                            transparency -= 60;
                        }

                        ply++;
                    }

                    for (Move move : engineInfo.getMoves()) {
                        // Only plies below 7 are drawn, and each drawn arrow fades by 60 alpha.
                        // Example for analysis: plies 1 to 6 get alpha 255, 195, 135, 75, 15 and
                        // 0.
                        if (move != null && isArrowVisible(turn, ply) && ply < 7) {
                            if (transparency < 0) {
                                transparency = 0;
                            }
                            if (ply % 2 == 0) {
                                color = Color.argb(transparency, 255, 0, 0);
                            } else {
                                color = Color.argb(transparency, 0, 0, 255);
                            }
                            transparency -= 60;

                            thinkingArrows.add(new Arrow(new app.move.Move(move.getFrom(), move.getTo()), BorderStyle.ARROW, color));
                        }

                        ply++;
                    }
                }
            }

            notifyListeners(GameEvent.THINKING_CELLS_CHANGED);
        }

        // After the game, an analyser's first hint move is compared with the move actually played:
        // MATCH or NOT_MATCH, or SUGGEST when there is no played move.
        if (isGameOver() && EngineRole.isAnalyser(engine.getRole()) && (searchMode == SearchMode.HINT)) {
            if (engineInfo.getMoves().size() > 0) {
                Move hint = engineInfo.getMoves().get(0);
                Move currentMove;
                synchronized (gameLock) {
                    currentMove = getGame().getCurrentPlayer();
                }
                MatchMode compareResult = MatchMode.SUGGEST;
                if (currentMove != null) {
                    if (currentMove.isSameMove(hint)) {
                        compareResult = MatchMode.MATCH;
                    } else {
                        compareResult = MatchMode.NOT_MATCH;
                    }
                }
                setHint(hint.getFrom(), hint.getTo(), compareResult);
            }
        }

        // Every info message, whether or not it had a score, is forwarded with the engine version
        // as extras.
        fireEvent(GameEvent.ANALYSIS_INFO_CHANGED, engineInfo.createInfo(getBoardPosition(), PieceColor.NONE, null), engine.getEngineVersion());
    }

    protected void onBestMove(EnginePlayer engine, String label, String nextLabel, SearchMode searchMode) {
        // Only thinking and hint results change the available actions here; subclasses may do
        // more.
        if ((searchMode == SearchMode.THINK) || (searchMode == SearchMode.HINT)) {
            notifyListeners(GameEvent.ACTIONS_CHANGED);
        }
    }

    @Override
    public void onPlayerEvent(EnginePlayer engine, MessageType messageType, SearchMode searchMode, Object data1, Object data2) {
        switch (messageType) {
            case INFO:
                onInfo(engine, (EngineInfoBuilder) data1, searchMode);
                break;
            case BEST_MOVE:
                // Best-move handling runs under gameLock, while onInfo takes the lock only around
                // its board reads.
                synchronized (gameLock) {
                    onBestMove(engine, (String) data1, (String) data2, searchMode);
                }
                break;
            default:
                break;
        }
    }

    private void startAnalysis(boolean forceStart) {
        if (canRunAnalysis(forceStart)) {
            boolean restartInfo = isQuickAnalyserRunning();
            if (restartInfo) {
                pauseQuickAnalysis(false);
            }

            synchronized (gameLock) {
                // Steps the board with confirm(true) and then refreshes derived state the way
                // undoAll does.
                getGame().confirm(true);
            }

            updateMoveCells();

            updateThreats();
            refreshOpeningBook();

            updateOpeningName();

            clearThinking();

            clearTargets();

            updateCommentFromMove();

            startTurn(System.currentTimeMillis());

            if (restartInfo) {
                resumeQuickAnalysis(false);
            }
            notifyListenersWithData(GameEvent.ANALYSIS_INFO_CHANGED, null);

            notifyListeners(GameEvent.ACTIONS_CHANGED);
        }
    }

    /**
     * Steps through the game while analysis runs, pausing between steps for the configured delay.
     */
    private void runAnalysisLoop() {
        // The flag is checked again before each step because stopAnalysisThread may clear it
        // during a sleep.
        while (analysisRunning) {
            if (getGame().isValid()) {
                if (analysisRunning) {
                    startAnalysis(true);
                }

                if (getGame().isValid()) {
                    try {
                        // The delay preference is in seconds with at least 1 s: "3" sleeps 3000 ms
                        // and "0" sleeps 1000 ms.
                        long analysisDuration = Long.parseLong(Prefs.getString(context, StringIds.pref_auto_analysis_delay, "3")) * 1000L;
                        Thread.sleep(Math.max(1000L, analysisDuration));
                    } catch (InterruptedException e) {
                        // Interrupted by stopAnalysisThread().
                    }
                }
            } else {
                // An invalid board ends auto-analysis and updates the available actions.
                analysisRunning = false;

                notifyListeners(GameEvent.ACTIONS_CHANGED);
            }
        }
    }

    /**
     * Updates the running clock every 250 ms and forfeits the side to move when its time runs out.
     */
    protected void tickClock() {
        long now = System.currentTimeMillis();
        if (getGame() != null) {
            synchronized (gameLock) {
                if (!isGameOver()) {
                    PieceColor mode = getGame().getMode();
                    // Without a side to move the method returns before reposting, so the clock
                    // stops ticking.
                    if (mode == null) {
                        return;
                    }
                    // The clock does not run before the first move.
                    if (!firstMove) {
                        currentMoveMillis = now - currentStartTime;
                        // When live time exceeds the remaining time of a timed game, the side to
                        // move forfeits, and endGame scores the opponent as winner.
                        if (timedGame && getClockState(mode).getSecond() - currentMoveMillis < 0L) {
                            endGame(GameEndReason.FORFEIT_TIME, mode);
                        }
                    }
                }
            }
            // Sent every tick while a board exists, so clock displays refresh about four times a
            // second.
            notifyListeners(GameEvent.PLAYER_TIMES_CHANGED);
        }
        Handler handler = this.handler;
        if (handler != null) {
            // The local copy of handler keeps a concurrent releaseResources from nulling it
            // between the check and the post.
            handler.postDelayed(refreshRunnable, 250L);
        }
    }

    private boolean isArrowVisible(PlayerTurn turn, int ply) {
        // && binds tighter than ||: BOTH_PLAYERS shows every ply, THINKING_PLAYER only even plies
        // and OPPONENT_PLAYER only odd plies.
        return (turn == PlayerTurn.BOTH_PLAYERS)
                || (turn == PlayerTurn.THINKING_PLAYER) && (ply % 2 == 0)
                || (turn == PlayerTurn.OPPONENT_PLAYER) && (ply % 2 == 1);
    }

    private static int compareEngines(EngineRole a, EngineRole b) {
        // Subtracting indices sorts roles in ascending index order.
        return a.getIndex() - b.getIndex();
    }
}
