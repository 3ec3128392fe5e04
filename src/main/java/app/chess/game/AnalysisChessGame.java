/*
 * Runs a background engine analysis over each position reached in a source game and lets the user
 * step through that game with the results. Building the game replays the board, records each move
 * and queues one AnalysisTask per engine role for each position. Tasks are then polled one at a
 * time, and each starts an engine search over the moves leading to its position. onInfo and
 * onBestMove fill the current AnalysisResult; a best move files it under its move index and role
 * and schedules the next task through a Handler. Navigation overrides refresh the shown info and
 * best-move cells, and the queue, results and cells all round-trip through toJson and the JSON
 * constructor.
 */
package app.chess.game;

import android.content.Context;
import android.os.Handler;

import app.chess.Prefs;
import app.chess.StringIds;
import app.engine.EngineInfo;
import app.engine.EngineInfoBuilder;
import app.engine.EngineRole;
import app.engine.SearchLimits;
import app.engine.SearchLimitsBuilder;
import app.engine.SearchMode;
import app.json.MoveJson;


import chess.Board;
import chess.CheckStatus;
import chess.ChessNotation;
import chess.Move;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import app.pgn.Variation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static chess.PieceColor.BLACK;
import static chess.PieceColor.WHITE;
import static chess.PlayerType.REMOTE;
import static app.engine.EngineRole.FULL_ANALYSER_1;
import static app.engine.EngineRole.fromName;
import static app.engine.SearchMode.ANALYSE;
import static app.chess.game.GameEvent.ACTIONS_CHANGED;
import static app.chess.game.GameEvent.ANALYSIS_CELLS_CHANGED;
import static app.chess.game.GameEvent.ANALYSIS_ENGINES_CHANGED;
import static app.chess.game.GameEvent.ANALYSIS_INFO_CHANGED;
import static app.chess.game.GameEvent.ANALYSIS_PROGRESS;
import static app.chess.game.GameEvent.APPLIED_MOVES_CHANGED;
import static app.chess.game.GameEvent.BOARD_FLIPPED_CHANGED;
import static app.chess.game.GameEvent.CAPTURES_CHANGED;
import static app.chess.game.GameEvent.CURRENT_PLAYER_CHANGED;

public class AnalysisChessGame extends BaseGame {
    /**
     * Created in setUpAnalysis on the building thread's looper; onBestMove posts the next task
     * through it, so the next search starts later on that thread rather than inside the engine
     * callback.
     */
    private       Handler                     analysisHandler;
    /**
     * Moves of the source game in play order; a task with move number n replays the first n of
     * them.
     */
    private       List<Move>                  gameMoves        = new ArrayList<>();
    /**
     * FIFO queue filled position by position, all roles of one position in a row, so every role
     * finishes a position before the next position starts.
     */
    private final Queue<AnalysisTask>         pendingTasks     = new LinkedList<>();
    /**
     * Task whose search is running; it and currentResult are both null between onBestMove and the
     * next processNextTask.
     */
    private       AnalysisTask                currentTask      = null;
    private       AnalysisResult              currentResult    = null;
    private final Object                      resultLock       = new Object();
    // Results per move index, keyed by engine role
    private final List<Map<EngineRole, AnalysisResult>> analysisResults = new ArrayList<>();
    /**
     * Best-move squares per role for the shown position, rebuilt by updateMoveCells and emptied by
     * clearNextMove.
     */
    private final Map<EngineRole, app.move.Move>           analysisCells   = new HashMap<>();
    /**
     * Role whose info notifyAnalysisChanged reports; changed through setCurrentRole.
     */
    private       EngineRole                            currentRole     = FULL_ANALYSER_1;
    private int                              analysisTimePerMove;
    /**
     * Fixed once the queue is built; with resultCount it gives progress, e.g. 62 tasks and 31 best
     * moves received is half done.
     */
    private int                              totalTasks;
    private int                              resultCount;

    public AnalysisChessGame(final Context context,
                             final BaseGame sourceGame,
                             final Iterable<EnginePlayer> enginePlayers,
                             final int analysisTime) {
        super(context, enginePlayers, false, sourceGame.getGame(), null, null);
        gameId = newRandomId();
        // The queue must be filled here before setUpAnalysis polls the first task.
        initFromGame(sourceGame, analysisTime);
        setUpAnalysis();
    } // AnalysisChessGame(Context, BaseGame, Iterable, int)

    /**
     * The result map is appended even if there are no roles, which keeps analysisResults aligned
     * with moveIndex; with two roles and 30 moves plus the final position, this makes 31 maps and
     * 62 tasks.
     */
    private void enqueueTask(final int moveIndex, final Move move, final String fen) {
        analysisResults.add(new HashMap<>());
        for (final EngineRole role : getEngineKeys()) {
            pendingTasks.add(new AnalysisTask(role, moveIndex, fen));
        }
    } // enqueueTask(int, Move, String)

    /**
     * Roles and moves go into parallel "keys" and "values" arrays; restoreAnalysisCells pairs them
     * back up by index.
     */
    private JSONObject analysisCellsToJson() throws JSONException {
        final JSONObject json = new JSONObject();
        final JSONArray objArray = new JSONArray();
        final JSONArray valueArray = new JSONArray();
        for (final Map.Entry<EngineRole, app.move.Move> e : analysisCells.entrySet()) {
            objArray.put(e.getKey().name());
            valueArray.put(e.getValue().toJson());
        }
        json.put("keys", objArray);
        json.put("values", valueArray);
        return json;
    } // analysisCellsToJson()

    /**
     * One keys/values object per position in move-index order, so restoring rebuilds the same
     * indexes.
     */
    private JSONArray analysisResultsToJson() throws JSONException {
        final JSONArray root = new JSONArray();
        for (int i = 0; i < analysisResults.size(); i++) {
            final Map<EngineRole, AnalysisResult> map = analysisResults.get(i);
            final JSONObject json = new JSONObject();
            final JSONArray objArray = new JSONArray();
            final JSONArray valueArray = new JSONArray();
            for (final Map.Entry<EngineRole, AnalysisResult> e : map.entrySet()) {
                objArray.put(e.getKey().name());
                valueArray.put(e.getValue().toJson());
            }
            json.put("keys", objArray);
            json.put("values", valueArray);
            root.put(json);
        }
        return root;
    } // analysisResultsToJson()

    private JSONArray pendingTasksToJson() throws JSONException {
        // Copying the queue keeps its poll order in the saved array.
        final List<AnalysisTask> list = new ArrayList<>(pendingTasks);
        final JSONArray json = new JSONArray();
        for (int i = 0; i < list.size(); i++) json.put(list.get(i).toJson());
        return json;
    } // pendingTasksToJson()

    /**
     * Uses the current phase as the position index; when that position or the current role has no
     * result yet, the event carries null info so listeners can clear their display.
     */
    private void notifyAnalysisChanged() {
        final Map<EngineRole, AnalysisResult> currentMap;
        synchronized (resultLock) {
            if (analysisResults != null && getGame().getPhase() < analysisResults.size())
             currentMap = analysisResults.get(getGame().getPhase());
            else
                currentMap = null;
        }
        if (currentMap == null || !currentMap.containsKey(getCurrentRole())) {
            fireEvent(ANALYSIS_INFO_CHANGED, null, null);
            return;
        }
        final AnalysisResult result = currentMap.get(getCurrentRole());
        if (result == null) return;
        final EngineInfo engineInfo = result.getInfo();
        fireEvent(ANALYSIS_INFO_CHANGED, engineInfo, getEngineName(getCurrentRole()));
    } // notifyAnalysisChanged()

    /**
     * Copies names and scores from the source game, marks both players remote and the game over,
     * then replays the board to build the move list and task queue.
     */
    private void initFromGame(final BaseGame sourceGame,
                              final int analysisTime) {
        whitePlayerName = sourceGame.getWhitePlayerName();
        blackPlayerName = sourceGame.getBlackPlayerName();
        blackPlayerType = whitePlayerType = REMOTE;
        gameOver = true;
        this.resetEngines();
        whiteScore = sourceGame.getWhiteScore();
        this.blackScore = sourceGame.getBlackScore();
        analysisTimePerMove = analysisTime;

        synchronized (gameLock) {
            synchronized (resultLock) {
                final Board board = getGame().clone();
                board.setPlayerActive(0, false);
                int moveIndex = 0;
                // The label is read before each move is confirmed, so the task at index n gets the
                // position after n moves.
                String fenString = board.getLabel();

                // Each true return yields one move and queues its starting position; a 3-move game
                // queues positions 0, 1 and 2 here and position 3 below.
                while (board.confirm(false)) {
                    Move m = board.getDefaultPlayer();
                    gameMoves.add(m);
                    enqueueTask(moveIndex, m, fenString);
                    moveIndex++;
                    fenString = board.getLabel();
                }
                // The final position is analysed too unless the game ended in checkmate or stalemate
                if (!(board.getSettings() == CheckStatus.CHECKMATE || board.getSettings() == CheckStatus.STALEMATE))
                    enqueueTask(moveIndex, null, fenString);
                // Set only here; the JSON constructor restores it instead of recounting.
                totalTasks = pendingTasks.size();
                resultCount = 0;
            }
            notifyListeners(ANALYSIS_PROGRESS);
        }
    } // initFromGame(BaseGame, int)

    /**
     * Needs currentTask set. Every start replaces currentResult with a fresh one, then asks the
     * role's engine to analyse for analysisTimePerMove after the first moveNumber game moves.
     */
    private void startCurrentTask() {
        synchronized (resultLock) {
            currentResult = new AnalysisResult();
            final EnginePlayer p = getEngine(currentTask.getRole());
            if (p == null) {
                // No engine available for the task's role
                String.format("No engine available. Role: %s", currentTask.getRole());
            } else {
                final SearchLimitsBuilder builder = SearchLimits.newBuilder();
                builder.moveTime(analysisTimePerMove);
                synchronized (gameLock) {
                    final List<Move> tempList = new ArrayList<>();
                    for (int i = 0; i < currentTask.getMoveNumber(); i++)
                        tempList.add(gameMoves.get(i));
                    // Parity of the replayed moves gives the side to move: 0 moves is white, 3
                    // moves is black.
                    currentResult.setColorToMove(tempList.size() % 2 == 0 ? WHITE : BLACK);
                    p.think(getGame().getName(), tempList, builder, ANALYSE, true);
                }
            }
        }
    } // startCurrentTask()

    /**
     * Takes one task off the queue; on an empty queue nothing starts and currentTask stays as it
     * was.
     */
    private void processNextTask() {
        synchronized (resultLock) {
            if (pendingTasks.size() > 0) {
                String.format("Processing next analysis task...%d pending", pendingTasks.size());
                currentTask = pendingTasks.poll();
                startCurrentTask();
            }
        }
    } // processNextTask()

    private void restoreAnalysisCells(final JSONObject root) throws JSONException {
        // Cleared first, so a null object leaves no cells behind.
        analysisCells.clear();
        if (root == null) return;
        final JSONArray keyArray = root.getJSONArray("keys");
        final JSONArray valueArray = root.getJSONArray("values");
        for (int i = 0; i < keyArray.length(); i++)
            analysisCells.put(fromName(keyArray.getString(i)),
                              new app.move.Move(valueArray.getJSONObject(i)));
    } // restoreAnalysisCells(JSONObject)

    private void restoreAnalysisResults(final JSONArray root) throws JSONException {
        // Cleared first, so a null array leaves no results; maps are re-added in saved order to
        // keep the move indexes.
        analysisResults.clear();
        if (root == null) return;
        for (int i = 0; i < root.length(); i++) {
            final Map<EngineRole, AnalysisResult> map = new HashMap<>();
            JSONObject json = root.getJSONObject(i);
            final JSONArray keyArray = json.getJSONArray("keys");
            final JSONArray valueArray = json.getJSONArray("values");
            for (int j = 0; j < keyArray.length(); j++)
                map.put(fromName(keyArray.getString(j)), new AnalysisResult(valueArray.getJSONObject(j)));
            analysisResults.add(map);
        }
    } // restoreAnalysisResults(JSONArray)

    private void restorePendingTasks(final JSONArray root) throws JSONException {
        pendingTasks.clear();
        if (root == null) return;
        for (int i = 0; i < root.length(); i++)
            pendingTasks.add(new AnalysisTask(root.getJSONObject(i)));
    } // restorePendingTasks(JSONArray)

    /**
     * Turns each role's best move into from/to squares; roles missing from results keep whatever
     * cell they already had.
     */
    private void applyCellsFromResults(final Map<EngineRole, AnalysisResult> results) {
        for (final Map.Entry<EngineRole, AnalysisResult> e : results.entrySet()) {
            final Move move = ChessNotation.parseSimpleAlgebraic(e.getValue().getBestMove());
            analysisCells.put(e.getKey(), new app.move.Move(move.getFrom(), move.getTo()));
        }
        notifyListeners(ANALYSIS_CELLS_CHANGED);
    } // applyCellsFromResults(Map)

    /**
     * Shared by both constructors; the Handler is made before any search starts so onBestMove can
     * post to it.
     */
    private void setUpAnalysis() {
        resetEngines();
        updateMoveCells();
        updateCommentFromMove();
        clearHint();
        clearTargets();

        notifyListeners(APPLIED_MOVES_CHANGED);
        notifyListeners(CAPTURES_CHANGED);
        notifyListeners(BOARD_FLIPPED_CHANGED);
        notifyListeners(CURRENT_PLAYER_CHANGED);
        notifyListeners(ACTIONS_CHANGED);

        analysisHandler = new Handler();
        // A task restored from JSON is searched again from scratch, since startCurrentTask
        // replaces its result.
        if (currentTask != null) startCurrentTask(); // Continue previously restored task
        else processNextTask(); // The next pending task will be set here
    } // setUpAnalysis()

    @Override
    public void refreshAll() {
        super.refreshAll();
        notifyListeners(ANALYSIS_PROGRESS);
        notifyListeners(ANALYSIS_ENGINES_CHANGED);
        notifyAnalysisChanged();
    } // refreshAll()

    @Override
    public JSONObject toJson() throws JSONException {
        // Analysis state is written under resultLock so the queue, current task and results are
        // saved as one snapshot.
        final JSONObject json = super.toJson();
        json.put("class", AnalysisChessGame.class.getSimpleName());
        json.put("gameMoves", MoveJson.toJsonArray(gameMoves));
        json.put("analysisTimePerMove", analysisTimePerMove);
        json.put("totalAnalysisTasks", totalTasks);
        synchronized (resultLock) {
            json.put("pendingAnalysisTasks", pendingTasksToJson());
            if (currentTask != null) json.put("currentAnalysisTask", currentTask.toJson());
            if (currentResult != null) json.put("currentAnalysisResult", currentResult.toJson());
            json.put("analysisResultCount", resultCount);
            json.put("analysisResults", analysisResultsToJson());
            json.put("analysisCells", analysisCellsToJson());
            json.put("currentAnalysisRole", currentRole.name());
        }
        return json;
    } // toJson()

    @Override
    protected void updateMoveCells() {
        super.updateMoveCells();
        int currentMoveIndex;
        synchronized (gameLock) {
            currentMoveIndex = getGame().getPhase();
        }
        synchronized (resultLock) {
            if (currentMoveIndex >= 0 && currentMoveIndex < analysisResults.size())
                applyCellsFromResults(analysisResults.get(currentMoveIndex));
        }
    } // updateMoveCells()

    @Override
    protected void clearNextMove() {
        super.clearNextMove();
        // Drops the engine best-move cells together with the base next-move state.
        analysisCells.clear();
    } // clearNextMove()

    @Override
    protected boolean isThreatsEnabled() {
        return Prefs.getBoolean(context, StringIds.pref_threats_after_game, true);
    } // isThreatsEnabled()

    @Override
    protected void onBestMove(final EnginePlayer player, final String uci, final String ponder,
                              final SearchMode mode) {
        synchronized (resultLock) {
            // Ignore output that doesn't belong to the current analysis task
            if (player.getRole() != currentTask.getRole() || mode != ANALYSE)
                return;
            currentResult.setBestMove(uci);
            analysisResults.get(currentTask.getMoveNumber()).put(currentTask.getRole(), currentResult);
            resultCount++;
            notifyListeners(ANALYSIS_PROGRESS);
            currentResult = null;
            currentTask   = null;
        }
        analysisHandler.postDelayed(this::processNextTask, 50);
    } // onBestMove(EnginePlayer, String, String, SearchMode)

    @Override
    protected void onInfo(final EnginePlayer player, final EngineInfoBuilder builder,
                          final SearchMode mode) {
        boolean notify = false;
        synchronized (resultLock) {
            if (player.getRole() != currentTask.getRole() || mode != ANALYSE)
                return;
            if (!builder.getHasScore()) return;
            // Scores are stored from white's point of view
            float whiteScore = builder.getScore() / 100f;
            if (currentResult.getColorToMove() == BLACK) whiteScore = -whiteScore;
            currentResult.setMate(builder.isMate());
            currentResult.setScore(whiteScore);
            // Info is built from the task's position with white as the reference side, sharing the
            // result's PGN variation.
            currentResult.setInfo(builder.createInfo(currentTask.getFenString(), WHITE, currentResult.getPgnVariation()));
            notify = true;
        }
        if (notify) notifyAnalysisChanged();
    } // onInfo(EnginePlayer, EngineInfoBuilder, SearchMode)

    // -------------------------------------------------------------------------
    public Map<EngineRole, app.move.Move> getAnalysisCells() {return analysisCells;}

    /**
     * Counts position maps, one per queued position, including positions not yet analysed.
     */
    public int getResultCount() {
        synchronized (resultLock) {return analysisResults.size();}
    }

    /**
     * One entry per position; positions without a result for the role stay 0, and mates come
     * through AnalysisResult.getScore.
     */
    public float[] getScores(final EngineRole role) {
        synchronized (resultLock) {
            final int size = analysisResults.size();
            float[] scores = new float[size];
            for (int i = 0; i < size; i++) {
                AnalysisResult move = analysisResults.get(i).get(role);
                if (move != null)
                    scores[i] = move.getScore();
            }
            return scores;
        }
    } // getScores(EngineRole)

    public EngineRole getCurrentRole() {return currentRole;}

    @Override
    protected boolean isEndgameTableEnabled() {return true;}

    @Override
    protected boolean shouldAddQuickAnalyser() {return false;}

    @Override
    protected boolean shouldAddHintProvider() {return false;}

    @Override
    protected boolean isOpeningBookEnabled() {return true;}

    @Override
    protected void fillRecord(final Variation gameRecord) {
        gameRecord.setInitialMoveNumber(getMoveCount());
        final List<app.pgn.Move> moves = gameRecord.getMoves();
        int i = 0;
        for (final Move gameMove : gameMoves) {
            final List<Variation> variations = new ArrayList<>();
            if (i < analysisResults.size())
                for (AnalysisResult result : analysisResults.get(i).values())
                    variations.add(result.getPgnVariation());
            moves.add(new app.pgn.Move(gameMove.getSan(), gameMove.getDescription(), variations));
            i++;
        }
    } // fillRecord(Variation)

    @Override
    public boolean canInteract() {return true;}

    @Override
    public void undoAll() {
        // Moving through the game changes the phase, so the shown engine info is refreshed
        // afterwards.
        super.undoAll();
        notifyAnalysisChanged();
    } // undoAll()

    @Override
    public void rewind() {
        super.rewind();
        notifyAnalysisChanged();
    } // rewind()

    @Override
    public void goToMove(final int moveIndex) {
        super.goToMove(moveIndex);
        notifyAnalysisChanged();
    } // goToMove(int)

    @Override
    public void startAnalysisNow() {
        super.startAnalysisNow();
        notifyAnalysisChanged();
    } // startAnalysisNow()

    public void setCurrentRole(final EngineRole role) {
        // refreshAll re-fires progress, engine and info events so the display switches to the new
        // role.
        currentRole = role;
        refreshAll();
    } // setCurrentRole(EngineRole)

    @Override
    public void redo() {
        super.redo();
        notifyAnalysisChanged();
    } // redo()

    /**
     * Reads the keys toJson writes; org.json throws JSONException for a missing required key.
     * setUpAnalysis runs last, so a restored current task resumes and the cells for the current
     * phase are rebuilt from results.
     */
    public AnalysisChessGame(final Context context, final JSONObject json)
    throws JSONException {
        super(context, json);
        gameMoves           = MoveJson.fromJsonArray(json.getJSONArray("gameMoves"));
        analysisTimePerMove = json.getInt("analysisTimePerMove");
        totalTasks          = json.getInt("totalAnalysisTasks");
        synchronized (resultLock) {
            restorePendingTasks(json.getJSONArray("pendingAnalysisTasks"));
            if (json.has("currentAnalysisTask"))
                currentTask = new AnalysisTask(json.getJSONObject("currentAnalysisTask"));
            if (json.has("currentAnalysisResult"))
                currentResult = new AnalysisResult(json.getJSONObject("currentAnalysisResult"));
            resultCount = json.getInt("analysisResultCount");
            restoreAnalysisResults(json.getJSONArray("analysisResults"));
            restoreAnalysisCells(json.getJSONObject("analysisCells"));
            currentRole = fromName(json.getString("currentAnalysisRole"));
        }
        setUpAnalysis();
    } // AnalysisChessGame(Context, JSONObject)
}
