/*
 * Drives one chess engine for a player or hint role, turning a position plus a move list into a
 * best move. think() tries an opening book, then endgame tablebases, then a search on an engine
 * taken from EngineRegistry. Book and tablebase answers are posted through a Handler and fed into
 * onMessage as if the engine had replied. onMessage records the suggested ponder move, stops the
 * player, runs any queued restart and forwards the message to the EnginePlayerListener. The state
 * field links these steps: a new search starts only from IDLE, and stop() returns to IDLE and
 * releases the engine.
 */
package app.chess.game;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;

import app.chess.AnalyticsTracker;
import app.chess.Prefs;
import app.chess.StringIds;
import app.engine.Engine;
import app.engine.EngineListener;
import app.engine.EngineLog;
import app.engine.EngineRegistry;
import app.engine.EngineRole;
import app.engine.EngineSearch;
import app.engine.MessageType;
import app.engine.SearchLimitsBuilder;
import app.engine.SearchMode;
import app.engine.options.EngineConfig;
import app.search.BookMove;
import app.search.OpeningBook;
import app.search.OpeningBookManager;

import chess.Board;
import chess.BoardFactory;
import chess.ChessNotation;
import chess.Move;

import com.calvelix.chess.engine.NativeEndGameTableResult;

import tablebase.TablebaseConfig;
import tablebase.TablebaseManager;

import java.io.IOException;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class EnginePlayer implements EngineListener {

    private static final String LOG_TAG = "l";

    private final Context context;
    /**
     * Fixed move time in ms when positive; -1 means the think-time preference decides; any other
     * value sets no move time.
     */
    private final long maxThinkTimeMillis;
    /**
     * Depth and node caps are applied only when positive; the JSON constructor uses 0 when they
     * are absent, which leaves them unset.
     */
    private final long maxDepth;
    private final long maxNodes;
    /**
     * Created on the constructing thread, so book and tablebase results are delivered on that
     * thread's Looper.
     */
    private final Handler handler;
    private EngineRole role;
    private EngineConfig executable;
    private OpeningBook openingBook;
    private SearchMode state;
    private int difficulty;
    private boolean useEndGameTables = true;
    /**
     * Ponder move from the second argument of the last BEST_MOVE; null if there was none or it
     * could not be parsed.
     */
    private Move ponderMove = null;
    /**
     * Move appended to the move list of the running ponder search; the opponent's actual move is
     * compared with it to detect a ponder hit.
     */
    private Move pendingPonderMove = null;
    /**
     * Restart queued when a ponder miss stops the engine; onMessage runs it once the stopped
     * engine reports its best move.
     */
    private Runnable pendingAction = null;
    private EngineSearch engine;
    private BaseGame game;
    private EnginePlayerListener listener;

    public EnginePlayer(Context context, EngineRole role, EngineConfig executable, OpeningBook openingBook) {
        // Starts idle, with difficulty -1 so the engine's own skill level is used and move time -1
        // so preferences decide, with no depth or node cap, and tablebases on.
        this(context, role, executable, openingBook, SearchMode.IDLE, -1, -1, 0, 0, true);
    }

    /**
     * Used only when tablebases are enabled here and the tablebase configuration lets the GUI make
     * moves. After replaying the moves, it compares the board's occupied count with the number of
     * probe results and gives up on a mismatch. Otherwise it takes the highest score, keeping the
     * first result on ties, then sets the state and posts the move text. The finally block logs
     * the elapsed time on every exit, including exceptions.
     */
    @SuppressLint("DefaultLocale")
    private boolean tryEndgameTables(String position, List<Move> moves, SearchMode state) {

        long timestamp = System.currentTimeMillis();

        try {

            TablebaseConfig info = TablebaseManager.getInfo(context);
            if (useEndGameTables && info != null && info.isGuiMakeMove()) {

                List<NativeEndGameTableResult> results = TablebaseManager.probeMoves(context, position, moves);

                NativeEndGameTableResult bestResult = null;
                int bestScore = Integer.MIN_VALUE;

                Board board = BoardFactory.createNamed(position, null, null);
                for (Move move : moves) {
                    board.assignSquare(move, null, false);
                }
                if (board.getOccupied().size() != results.size()) {

                    EngineLog.log(executable, "* Not using endgame tables as some valid moves were not found!");
                    return false;
                }

                for (NativeEndGameTableResult result : results) {

                    if (result.getScore() > bestScore) {

                        bestScore = result.getScore();
                        bestResult = result;
                    }
                }

                if (bestResult != null) {

                    EngineLog.log(executable, "* Found endgame tables move: " + bestResult.getMove());

                    this.state = state;
                    String bestMove = bestResult.getMove();
                    handler.post(() -> postBestMoveText(bestMove));

                    return true;
                }
            }

            EngineLog.log(executable, "* No endgame tables move found.");
            return false;

        } finally {
            EngineLog.log(executable, String.format("* Resolved endgame tables move in %d ms", System.currentTimeMillis() - timestamp));
        }
    }

    /**
     * Replays the moves on a board built from position and reads the book entries for its root; a
     * read failure counts as an empty book. The state is set before the move is posted, so the
     * later onMessage reports the requested mode.
     */
    @SuppressLint("DefaultLocale")
    private boolean tryOpeningBook(String position, List<Move> moves, SearchMode state) {

        long timestamp = System.currentTimeMillis();

        try {

            if (openingBook != null) {

                List<BookMove> bookMoves = null;

                Board board = BoardFactory.createNamed(position, null, null);
                for (Move move : moves) {
                    board.assignSquare(move, null, false);
                }

                try {
                    bookMoves = OpeningBookManager.readEntries(openingBook, board.getRoot());
                } catch (IOException exception) {
                    EngineLog.log(executable, "* Unable to resolve opening book entries: " + exception.getMessage());
                }
                if (bookMoves != null && bookMoves.size() > 0) {

                    Move bookMove = null;
                    double total = new Random().nextDouble();

                    // Weighted random choice among the book entries
                    int index = 0;
                    // The draw in [0,1) is reduced by each weight until it is no longer positive.
                    // For example, weights 0.5, 0.3, 0.2 and a draw of 0.6 give 0.1 after the
                    // first entry and -0.2 after the second, so the second entry is chosen. If the
                    // entries run out first, the last one is taken.
                    do {

                        bookMove = bookMoves.get(index).getMove();
                        total -= bookMoves.get(index).getWeight();
                        index++;

                    } while (total > 0 && index < bookMoves.size());

                    EngineLog.log(executable, "* Found opening book move: " + bookMove.getSan());

                    this.state = state;
                    Move finalBookMove = bookMove;
                    handler.post(() -> postBestMoveObject(finalBookMove));

                    return true;
                }

                EngineLog.log(executable, "* No opening book moves found.");
            }

            return false;

        } finally {
            EngineLog.log(executable, String.format("* Resolved opening book move in %d ms", System.currentTimeMillis() - timestamp));
        }
    }

    /**
     * Returns true only when it acquired an engine on this call; if one is already held, it
     * returns false and think starts no search. The listener is registered only when the acquired
     * search exposes an engine.
     */
    private boolean ensureEngine() {

        if (engine == null) {

            engine = EngineRegistry.acquireEngine(context, executable.getId(), getEngineName());

            Engine e = getEngine();
            if (e != null) {
                e.addListener(this);
            }

            return true;
        }

        return false;
    }

    /**
     * With a skill-level engine, the difficulty is used as a search depth. A fixed or
     * preference-based move time follows, then the positive depth and node caps; the maxDepth call
     * comes after the difficulty depth. Example: maxThinkTimeMillis -1 for a HINT_PROVIDER with
     * the default preference gives a moveTime of 2000.
     */
    private void applyLimits(SearchLimitsBuilder builder) {

        if (usesClock()) {
            builder.depth(difficulty);
        }

        if (maxThinkTimeMillis > 0) {
            builder.moveTime(maxThinkTimeMillis);
        } else if (maxThinkTimeMillis == -1) {
            builder.moveTime(getThinkTimeMillis());
        }

        if (maxDepth > 0) {
            builder.depth((int) maxDepth);
        }

        if (maxNodes > 0) {
            builder.nodes(maxNodes);
        }
    }

    /**
     * -1 selects the engine config's own skill level, so executable must be set before this runs.
     */
    public void setDifficulty(int difficulty) {

        this.difficulty = difficulty;
        if (difficulty == -1) {
            this.difficulty = executable.getSkillLevel();
        }
    }

    public void setGame(BaseGame game) {
        this.game = game;
    }

    public void setListener(EnginePlayerListener listener) {
        this.listener = listener;
    }

    /**
     * Returns true when a move will arrive through onMessage or the ponder state was updated, and
     * false when nothing was started. moves must be mutable because a ponder search appends to it.
     */
    public synchronized boolean think(String position, List<Move> moves, SearchLimitsBuilder builder, SearchMode state, boolean thinkNow) {

        if (EngineLog.isDebugEnabled()) {
            EngineLog.log(executable, String.format("* Start thinking. Name: %s Role: %s", executable.getName(), role));
        }

        // While pondering: a matching last move is a ponder hit, anything else restarts the search
        if (isPonder(this.state) && state == SearchMode.THINK && getEngine() != null) {

            Engine e = getEngine();
            if (e != null) {

                // A hit requires the last entry in moves to be the pondered move; the state then
                // becomes THINK and no new search is started.
                if (moves.size() > 0 && pendingPonderMove != null && pendingPonderMove.isSameMove(moves.get(moves.size() - 1))) {

                    pendingPonderMove = null;
                    this.state = SearchMode.THINK;

                    EngineLog.log(executable, String.format("* Sending ponder-hit command to engine. Name: %s Role: %s State: %s", executable.getName(), role, this.state));

                    e.isRunning();
                    return true;

                } else {

                    // The real search is queued and the state is set to IDLE before the engine is
                    // stopped. When the stopped engine's BEST_MOVE reaches onMessage, the queued
                    // think then passes the IDLE check.
                    pendingAction = () -> runThink(position, moves, builder, state, thinkNow);
                    pendingPonderMove = null;
                    this.state = SearchMode.IDLE;

                    EngineLog.log(executable, String.format("* Sending stop-think command to engine with think callback. Name: %s Role: %s State: %s", executable.getName(), role, this.state));

                    e.stop();

                    return true;
                }
            }
        }

        // Also rejects IDLE or any mode other than THINK, HINT, ANALYSE or PONDER.
        if (this.state != SearchMode.IDLE || !isThinkingState(state)) {
            return false;
        }

        boolean usePonder = isPonder(state);
        boolean foundPonderMove = true;

        // Pondering searches the position after the reply suggested with the previous best move;
        // with no such move there is nothing to ponder and think returns false.
        if (usePonder) {

            if (ponderMove != null) {

                moves.add(ponderMove);
                pendingPonderMove = ponderMove;

            } else {

                foundPonderMove = false;
                EngineLog.log(executable, "* Not able to ponder as no ponder move available.");
            }
        }

        if (usePonder && !foundPonderMove) {
            return false;
        }

        if (tryOpeningBook(position, moves, state)) {
            return true;
        }

        if (tryEndgameTables(position, moves, state)) {
            return true;
        }

        if (ensureEngine()) {

            Engine e = getEngine();
            if (e != null) {

                this.state = state;

                applyLimits(builder);

                EngineLog.log(executable, String.format("* Sending think command using moves to engine. Name: %s Role: %s", executable.getName(), role));

                return e.startSearch(position, moves, builder.build(), usePonder, thinkNow);
            }
        }

        return false;
    }

    private void runThink(String position, List moves, SearchLimitsBuilder builder, SearchMode state, boolean thinkNow) {

        think(position, moves, builder, state, thinkNow);
    }

    /**
     * The mode is read first because stop() resets this.state to IDLE, so the listener learns
     * which mode produced the message.
     */
    @Override
    public void onMessage(Engine engine, MessageType type, Object arg1, Object arg2) {

        SearchMode state = this.state;

        switch (type) {
            case BEST_MOVE: {

                if (arg2 instanceof String) {

                    try {
                        ponderMove = ChessNotation.parseSimpleAlgebraic((String) arg2);
                    } catch (Exception exception) {

                        AnalyticsTracker.reportError(LOG_TAG, "Unable to parse ponder move", exception);
                        ponderMove = null;
                    }

                } else {
                    ponderMove = null;
                }

                // Every best move ends the search. The engine is released before the queued
                // restart runs, which lets that restart acquire a new engine through ensureEngine.
                stop();

                if (pendingAction != null) {

                    pendingAction.run();
                    pendingAction = null;
                }

                break;
            }
        }

        if (listener != null) {
            listener.onPlayerEvent(this, type, state, arg1, arg2);
        }
    }

    /**
     * Sends stop to the engine only in a thinking mode, but releases the engine on every call, so
     * the next search acquires a fresh one.
     */
    public synchronized void stop() {

        if (isThinkingState(state)) {

            state = SearchMode.IDLE;

            Engine e = getEngine();
            if (e != null) {

                EngineLog.log(executable, String.format("* Sending stop-think command to engine. Name: %s Role: %s State: %s", executable.getName(), role, state));

                e.stop();
            }
        }

        releaseEngine();
    }

    /**
     * Unregisters this listener before the engine goes back to the registry; returns false when no
     * engine is exposed.
     */
    private boolean releaseEngine() {

        Engine e = getEngine();
        if (e != null) {

            e.removeListener(this);

            EngineRegistry.releaseEngine(engine);
            engine = null;

            return true;
        }

        return false;
    }

    /**
     * Clearing the listener after stop keeps results still queued on the handler from reaching it.
     */
    public void close() {

        stop();
        listener = null;
    }

    private Engine getEngine() {
        return engine != null ? engine.getEngine() : null;
    }

    private boolean isPonder(SearchMode state) {
        return state == SearchMode.PONDER;
    }

    private boolean isThinkingState(SearchMode state) {
        return state == SearchMode.THINK || state == SearchMode.HINT || state == SearchMode.ANALYSE || state == SearchMode.PONDER;
    }

    /**
     * Book and tablebase moves go through onMessage as a BEST_MOVE with no ponder argument, so
     * ponderMove becomes null; the engine argument is null when none is held.
     */
    private void postBestMoveText(String bestMove) {
        onMessage(getEngine(), MessageType.BEST_MOVE, bestMove, null);
    }

    private void postBestMoveObject(Move bestMove) {
        onMessage(getEngine(), MessageType.BEST_MOVE, bestMove.toUci(), null);
    }

    public boolean usesClock() {
        return executable.hasSkillLevel();
    }

    // Preference values are in seconds
    private long getThinkTimeMillis() {

        // The defaults are 2 seconds for the hint provider and 1 second otherwise; a non-numeric
        // preference makes parseLong throw.
        return 1000 * Long.parseLong(
                role == EngineRole.HINT_PROVIDER ?
                        Prefs.getString(context, StringIds.HINT_THINK_TIME_KEY, Long.toString(2)) :
                        Prefs.getString(context, StringIds.THINK_TIME_KEY, Long.toString(1)));
    }

    /**
     * Label given to EngineRegistry on acquire; it falls back to the role name until setGame is
     * called.
     */
    private String getEngineName() {

        return game != null ? String.format("%s (%s)", game.describe(), role) : role.name();
    }

    public void swapRole() {

        // Any role other than WHITE_PLAYER, including a hint role, becomes WHITE_PLAYER.
        role = role == EngineRole.WHITE_PLAYER ? EngineRole.BLACK_PLAYER : EngineRole.WHITE_PLAYER;
    }

    /**
     * An engine path that no longer resolves falls back to the default engine. An absent
     * maxThinkTime becomes -1, absent depth and node caps become 0, and an absent useEndGameTables
     * keeps true.
     */
    public EnginePlayer(Context context, JSONObject json) throws JSONException {

        this.context = context;
        role = EngineRole.valueOf(json.getString("role"));
        executable = EngineRegistry.findEngineByPath(context, json.getString("executableFilePath"));
        if (executable == null) {
            executable = EngineRegistry.getDefaultEngine(context);
        }
        if (json.has("openingBookFilePath")) {
            openingBook = OpeningBookManager.findBook(context, json.getString("openingBookFilePath"));
        }
        state = SearchMode.valueOf(json.getString("state"));
        setDifficulty(json.getInt("difficulty"));
        maxThinkTimeMillis = json.has("maxThinkTime") ? json.getLong("maxThinkTime") : -1;
        maxDepth = json.has("maxDepth") ? json.getLong("maxDepth") : 0;
        maxNodes = json.has("maxNodes") ? json.getLong("maxNodes") : 0;
        handler = new Handler();
        if (json.has("useEndGameTables")) {

            this.useEndGameTables = json.getBoolean("useEndGameTables");
        }
    }

    /**
     * Keys match the JSON constructor; the engine and the book are stored by path or file name and
     * looked up again on load.
     */
    public JSONObject toJson() throws JSONException {

        JSONObject json = new JSONObject();

        json.put("role", role.name());
        if (executable != null) {
            json.put("executableFilePath", executable.getExecutablePath());
        }
        if (openingBook != null) {
            json.put("openingBookFilePath", openingBook.getFileName());
        }
        json.put("state", state.name());
        json.put("difficulty", difficulty);
        json.put("maxThinkTime", maxThinkTimeMillis);
        json.put("maxDepth", maxDepth);
        json.put("maxNodes", maxNodes);
        json.put("useEndGameTables", useEndGameTables);

        return json;
    }

    public EnginePlayer(Context context, EngineRole role, EngineConfig engineConfig, OpeningBook openingBook,
                        int difficulty, long maxThinkTime, long maxDepth, long maxNodes, boolean useEndGameTables) {
        this(context, role, engineConfig, openingBook, SearchMode.IDLE, difficulty, maxThinkTime, maxDepth, maxNodes, useEndGameTables);

    }

    /**
     * The other non-JSON constructors delegate here; executable is assigned before setDifficulty,
     * which reads it for -1.
     */
    public EnginePlayer(Context context, EngineRole role, EngineConfig information, OpeningBook openingBook,
                        SearchMode state, int difficulty, long maxThinkTime, long maxDepth, long maxNodes, boolean useEndGameTables) {

        this.context = context;
        this.role = role;
        this.executable = information;
        this.openingBook = openingBook;
        this.state = state;
        setDifficulty(difficulty);
        this.maxThinkTimeMillis = maxThinkTime;
        this.maxDepth = maxDepth;
        this.maxNodes = maxNodes;
        this.useEndGameTables = useEndGameTables;
        handler = new Handler();
    }

    public OpeningBook getOpeningBook() {
        return openingBook;
    }

    /**
     * Returns the move being pondered, not the ponder move suggested last.
     */
    public Move getPonderMove() {
        return pendingPonderMove;
    }

    public int getDifficulty() {
        return difficulty;
    }

    public int getThreadCount() {
        return executable.getSkillLevelMax();
    }

    public int getHashSizeMb() {
        return executable.getSkillLevelMin();
    }

    public String getEngineVersion() {
        return executable != null ? executable.getDisplayName() : null;
    }

    public EngineRole getRole() {
        return role;
    }

    public boolean isRole(EngineRole role) {
        return this.role.equals(role);
    }

    public boolean isState(SearchMode state) {
        return this.state.equals(state);
    }
}
