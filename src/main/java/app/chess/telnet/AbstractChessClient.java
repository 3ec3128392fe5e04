/*
 * Connects to a telnet chess server and tracks the session's seeks, takebacks, challenges and
 * games, while subclasses supply the wire commands and line parsing through the abstract send,
 * handle and request methods. doConnect opens a socket and starts a reader thread on the
 * subclass's connection. Each line that connection reports goes through the listener's onLine to
 * dispatchServerLine, which hands it to every handler in turn. The handlers call back into the on*
 * methods here, which update the shared lists and report changes through the base service's notify
 * methods. A login must follow doConnect: it polls for the server's prompts, sends credentials and
 * then blocks on lock until onLoginConfirmed wakes it or five seconds pass.
 */
package app.chess.telnet;

import android.os.AsyncTask;

import app.chess.AnalyticsTracker;
import app.chess.ErrorCode;
import app.chess.LocalizedException;

import chess.ChessNotation;
import chess.PieceColor;
import chess.Move;
import chess.PlayerStatus;
import chess.PlayerType;
import chess.TimeControl;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import model.Challenge;
import model.Fen;
import model.Game;
import model.GameEndEvent;
import model.PlayerListType;
import model.Seek;
import model.TakebackMessage;

import app.chess.server.BaseChessService;
import app.chess.server.GameListCallback;

public abstract class AbstractChessClient extends BaseChessService {
    private static final String TAG = AbstractChessClient.class.getSimpleName();

    /**
     * Overwritten by every line the listener receives, so it always holds the latest one.
     */
    protected String lastMessage = "";

    /**
     * filterPlayer switches on this value, so it has to be set before any who line is filtered.
     * doRequestPlayers sets it together with pendingPlayersRequest, and dispatchServerLine routes
     * who lines only while that request is set.
     */
    protected PlayerListType playerFilter = null;

    /**
     * onGameFound keeps a game only when its time control is this same instance, compared with ==.
     * The value stays null until doRequestGameList runs.
     */
    protected TimeControl gameFilter = null;

    /**
     * Games being observed. onGameAdded adds each one with only its id set, and onGameStateChanged
     * moves it to finishedGames when a final end event arrives.
     */
    protected List<Game> activeGames = new ArrayList<>();

    /**
     * Ended games stay here until doEndGame removes them. doRequestGames lists them after the
     * active ones.
     */
    protected List<Game> finishedGames = new ArrayList<>();

    /**
     * Snapshot of seeks taken by commitPendingLists. addSeek and addReceivedChallenge skip the
     * notification for an id found here, so an entry the server lists again after a reset is not
     * announced twice.
     */
    protected List<Challenge> previousSeeks = new ArrayList<>();

    /**
     * Snapshot of takebacks, matched by game id, that keeps re-listed takebacks from being
     * announced twice.
     */
    protected List<TakebackMessage> previousTakebacks = new ArrayList<>();

    /**
     * Current challenges, both sent and received, looked up by id or by either player's name.
     * commitPendingLists empties it.
     */
    protected List<Challenge> seeks = new ArrayList<>();

    /**
     * Current takeback messages. Each game id appears at most once, because containsTakeback
     * guards every add.
     */
    protected List<TakebackMessage> takebacks = new ArrayList<>();

    /**
     * The game in which username plays white or black. onMyGameCreated sets it, and a final end
     * event moves it to finishedGames and clears it.
     */
    protected Game myGame = null;

    /**
     * Monitor that awaitResponse waits on. onLoginConfirmed and onResponseReceived notify it.
     */
    protected Object lock = new Object();

    protected boolean responseReceived = false;

    /**
     * Decides what awaitResponse returns. Each login resets it to false, so a confirmation left
     * over from an earlier attempt does not count.
     */
    protected boolean loginConfirmed = false;

    protected Socket socket;

    /**
     * Built by createConnection from socket. readerThread runs it, and sendCommand writes to it.
     */
    protected TelnetConnection connection;

    protected Thread readerThread;

    /**
     * Bridges the connection's callbacks into this class. The callbacks run on whatever thread the
     * connection calls them from.
     */
    protected TelnetListener connectionListener = new TelnetListener() {
        @Override
        public void onClosed() {
            onConnectionClosed();
        }

        @Override
        public void onLine(String line) {
            lastMessage = line;

            // Keep only the most recent server lines
            synchronized(stateLock) {
                // The cap is 1024 lines. For example, the 1025th line raises the size to 1025, and
                // one removal at index 0 drops the oldest line to bring it back to 1024.
                messageQueue.add(line);

                while(messageQueue.size() > 1024)
                    messageQueue.remove(0);
            }

            // This is reported before dispatch, so it happens even for lines that no handler
            // recognises.
            notifyResponseReceived(line);

            new StringBuilder().append(">> ").append(line);

            dispatchServerLine(line);
        }

        @Override
        public void onError(Exception ex) {
            new StringBuilder().append("Connection error: ").append(ex.getMessage());

            // This clears connected and loggedIn, so later requests are refused until the client
            // reconnects.
            onConnectionError(ex);
        }
    };

    /**
     * Returns true only when loginConfirmed was set by the time the wait ended, and calls
     * onLoginSucceeded on the login thread first. The flag is read after the wait, so a
     * confirmation that came before the wait began is still seen once the timeout passes.
     */
    private boolean awaitResponse() {
        // Wait up to five seconds for the login confirmation
        synchronized(lock) {
            try {
                // Either onLoginConfirmed or onResponseReceived can end this wait early. After a
                // plain response, loginConfirmed may still be false and the login is reported as
                // failed.
                lock.wait(5000);
            }
            catch(InterruptedException ex) {
                // An interrupt only ends the wait early. The flag check below still decides the
                // result.
                ex.getMessage();
            }
        }

        if(loginConfirmed) {
            onLoginSucceeded();
            return true;
        }

        return false;
    }

    /**
     * Polls at most 10 times at 500 ms, about 5 s, and returns either way. Callers must check
     * isAtGuestPrompt themselves afterwards.
     */
    private void waitForLogin() {
        // The prompt is checked before each sleep, so the method returns at once if the prompt is
        // already showing. At worst it makes 10 sleeps of 500 ms.
        for(int attempts = 0; !isAtGuestPrompt() && (attempts < 10); ++attempts) {
            try {
                Thread.sleep(500);
            }
            catch(InterruptedException ex) {
                ex.getMessage();
            }
        }
    }

    /**
     * Same bound as waitForLogin: about 5 s, and the caller rechecks isAtLoginPrompt.
     */
    private void waitForConnection() {
        for(int attempts = 0; !isAtLoginPrompt() && (attempts < 10); ++attempts) {
            try {
                Thread.sleep(500);
            }
            catch(InterruptedException ex) {
                ex.getMessage();
            }
        }
    }

    /**
     * Filled by filterPlayer for the current request and emptied when a new one starts.
     * notifyPlayersListReceived passes this same list object to the callback.
     */
    protected List<Fen> players = new ArrayList<>();

    /**
     * Filled by onGameFound for the current game-list request and passed as-is to the callback by
     * notifyGamesListReceived.
     */
    protected List<Game> foundGames = new ArrayList<>();

    /**
     * Seeks announced by the server. They are pruned by poster name, by age (five minutes), or all
     * at once by removeFinishedChallenges, and each removal is notified.
     */
    protected List<Seek> foundChallenges = new ArrayList<>();

    /**
     * The one seek this client is offering. doRequestSeeks returns it, and onSeekEnded,
     * clearPendingChallenge and doDeclineSeek clear it.
     */
    protected Seek pendingChallenge;

    /**
     * Only one request of each kind is tracked. Starting a new request replaces the stored
     * callback without completing the old one.
     */
    protected GameListCallback<Iterable<Fen>> pendingPlayersRequest;

    protected GameListCallback<Iterable<Game>> pendingGamesRequest;

    protected GameListCallback<Game> pendingPositionsRequest;

    /**
     * Id of the game whose next position completes pendingPositionsRequest in updateGame.
     */
    protected long pendingPositionsGameId;

    protected void setPendingChallenge(Seek challenge) {
        pendingChallenge = challenge;

        notifySeekIssued(challenge);
    }

    /**
     * Any failure from the connection is rethrown as a LocalizedException with
     * CANNOT_SEND_COMMAND, keeping the cause.
     */
    private void sendCommand(final String command) {
        try {
            connection.send(command);

            String.format("<< %s", command);
        }
        catch(Exception ex) {
            throw new LocalizedException(ErrorCode.CANNOT_SEND_COMMAND, ex);
        }
    }

    /**
     * Runs on AsyncTask's shared executor. A LocalizedException from sendCommand is handled on that
     * worker thread as a connection error, not in the caller.
     */
    protected void sendCommandAsync(final String command) {
        AsyncTask.execute(() -> {
            try {
                sendCommand(command);
            }
            catch(LocalizedException ex) {
                onConnectionError(ex);
            }
        });
    }

    @Override
    protected boolean doConnect() {
        try {
            String host = getServerHost();
            int port = getServerPort();

            String.format("Opening socket %s:%d", host, port);

            socket = new Socket(host, port);

            connection = createConnection(socket, connectionListener);
            readerThread = new Thread(connection);
            readerThread.setPriority(Thread.currentThread().getPriority() + 1);

            readerThread.start();
        }
        catch(IOException ex) {
            AnalyticsTracker.reportError(TAG, "Unexpected exception whilst opening telnet connection", ex);
            return false;
        }

        return true;
    }

    @Override
    protected boolean doCredentialLogin(final String username, final String password) {
        responseReceived = false;
        loginConfirmed = false;

        waitForConnection();

        if(isAtLoginPrompt()) {
            sendLogin(username, password);
            return awaitResponse();
        }

        return false;
    }

    @Override
    protected boolean doGuestLogin() {
        boolean ok = false;

        responseReceived = false;
        loginConfirmed = false;

        waitForConnection();

        if(isAtLoginPrompt()) {
            sendGuestLogin();
            waitForLogin();

            if(isAtGuestPrompt()) {
                sendGuestConfirmation();
                ok = awaitResponse();
            }
        }

        return ok;
    }

    @Override
    protected boolean doDisconnect() {
        try {
            if(socket.isConnected())
                socket.close();
        }
        catch(IOException ex) {
            AnalyticsTracker.reportError(TAG, "Unexpected exception whilst closing telnet connection", ex);
        }

        return true;
    }

    @Override
    protected void doCloseConnection() {
        if(connected && loggedIn) {
            removeFinishedChallenges();
            sendNotificationsOn();
        }
    }

    @Override
    protected void doRequestChallengeList() {
        if(connected && loggedIn) {
            sendNotificationsOff();
            removeFinishedChallenges();
        }
    }

    @Override
    protected void doAbortGame(final long gameId) {
        if(!connected || !loggedIn)
            return;

        if(findActiveGame(gameId) != null)
            sendUnobserveGame(gameId);
    }

    @Override
    protected void doRequestPlayers(final PlayerListType type, final GameListCallback<Iterable<Fen>> callback) {
        if(!connected || !loggedIn) {
            callback.onUnavailable(this);
            return;
        }

        pendingPlayersRequest = callback;
        playerFilter = type;

        players.clear();

        callback.onStarted(this);

        try {
            requestPlayersList();
        }
        catch(Exception ex) {
            callback.onFailed(this, ex);
        }
    }

    @Override
    protected void doRequestGames(final GameListCallback<Iterable<Game>> callback) {
        if(!connected || !loggedIn) {
            callback.onUnavailable(this);
            return;
        }

        callback.onStarted(this);

        List<Game> result = new ArrayList<>();

        if(myGame != null)
            result.add(myGame);

        result.addAll(activeGames);
        result.addAll(finishedGames);

        callback.onCompleted(this, result);
    }

    @Override
    protected void doRequestGameList(final TimeControl timeControl, final GameListCallback<Iterable<Game>> callback) {
        if(!connected || !loggedIn) {
            callback.onUnavailable(this);
            return;
        }

        pendingGamesRequest = callback;
        gameFilter = timeControl;

        foundGames.clear();

        callback.onStarted(this);

        try {
            requestGamesList();
        }
        catch(Exception ex) {
            callback.onFailed(this, ex);
        }
    }

    @Override
    protected void doRequestPositions(final long gameId, final int count, final GameListCallback<Game> callback) {
        if(!connected || !loggedIn) {
            callback.onUnavailable(this);
            return;
        }

        pendingPositionsRequest = callback;
        pendingPositionsGameId = gameId;

        callback.onStarted(this);

        sendRefresh();
    }

    @Override
    protected void doRequestChallenges(final GameListCallback<Iterable<Challenge>> callback) {
        if(!connected || !loggedIn) {
            callback.onUnavailable(this);
            return;
        }

        callback.onStarted(this);

        List<Challenge> actualSeeks = new ArrayList<>();
        actualSeeks.addAll(seeks);

        callback.onCompleted(this, actualSeeks);
    }

    @Override
    protected void doRequestSeeks(final GameListCallback<Iterable<Seek>> callback) {
        if(!connected || !loggedIn) {
            callback.onUnavailable(this);
            return;
        }

        callback.onStarted(this);

        List<Seek> result = new ArrayList<>();

        if(pendingChallenge != null)
            result.add(pendingChallenge);

        callback.onCompleted(this, result);
    }

    @Override
    protected void doRespondToChallenge(final long modelId, final int response) {
        if(!connected || !loggedIn)
            return;

        if((myGame != null) && (myGame.getId() == modelId))
            sendTakebackRequest(response);
    }

    @Override
    protected void doAcceptChallenge(final Challenge challenge) {
        if(!connected || !loggedIn)
            return;

        Challenge actualSeek = findSeekById(challenge.getId());

        if(actualSeek != null) {
            sendAcceptChallenge(actualSeek.getId());

            seeks.remove(actualSeek);
            notifyChallengeAccepted(actualSeek);
            commitPendingLists();
        }
    }

    @Override
    protected void processChallenge(final Challenge challenge) {
        if(!connected || !loggedIn)
            return;

        Challenge actualSeek = findSeekById(challenge.getId());

        if(actualSeek != null) {
            sendWithdrawChallenge(actualSeek.getId());

            notifyChallengeConfirmed(actualSeek);
            commitPendingLists();
        }
    }

    @Override
    protected void doDeclineSeek(final Seek seek) {
        if(!connected || !loggedIn)
            return;

        sendUnseek();
        clearPendingChallenge();
    }

    @Override
    protected void doAcceptSeek(final Seek seek) {
        if(!connected || !loggedIn)
            return;

        sendPlaySeek(seek.getId());
    }

    @Override
    protected void doRejectChallenge(final Challenge challenge) {
        if(!connected || !loggedIn)
            return;

        Challenge actualSeek = findSeekById(challenge.getId());

        if(actualSeek != null) {
            sendDeclineChallenge(actualSeek.getId());

            seeks.remove(actualSeek);
            notifyChallengeDeclined(actualSeek);
            commitPendingLists();
        }
    }

    @Override
    protected boolean doCheckUsername(final String player) {
        return false;
    }

    @Override
    protected boolean doCheckOnline(final String player) {
        return false;
    }

    @Override
    protected void doSendChat(final String name) {
        if(!connected || !loggedIn)
            return;

        sendObservePlayer(name);
    }

    @Override
    protected void doCancelChallenge(final long modelId) {
        if(!connected || !loggedIn)
            return;

        if((myGame != null) && (myGame.getId() == modelId))
            sendResign();
    }

    @Override
    protected void doSetGameOptions(final PieceColor color, final boolean rated, final boolean manualTimeControl, final boolean useFormula, final int minutes, final int minutesPerMove, final int minRating, final int maxRating) {
        if(!connected || !loggedIn)
            return;

        Seek seek = new Seek();

        seek.setUsername(username);
        seek.setColor(color);
        seek.setRated(rated);
        seek.setManualTimeControl(manualTimeControl);
        seek.setUseFormula(useFormula);
        seek.setMinutes(minutes);
        seek.setIncrement(minutesPerMove);
        seek.setMinRating(minRating);
        seek.setMaxRating(maxRating);

        setPendingChallenge(seek);

        onChallengeOffered(rated, minutes, minutesPerMove, color, minRating, maxRating);
    }

    @Override
    protected void doRequestGame(final long gameId) {
        if(!connected || !loggedIn)
            return;

        sendObserveGame(gameId);
    }

    @Override
    protected void doSeek(final String adversary, final boolean rated, final boolean manualTimeControl, final boolean useFormula, final int minutes, final int minutesPerMove, final PieceColor color) {
        if(!connected || !loggedIn)
            return;

        Challenge challenge = new Challenge();

        challenge.setChallenger(username);
        challenge.setChallenged(adversary);
        challenge.setRated(rated);
        challenge.setManualTimeControl(manualTimeControl);
        challenge.setUseFormula(useFormula);
        challenge.setMinutes(minutes);
        challenge.setIncrement(minutesPerMove);
        challenge.setColor(color);

        addSeek(challenge);

        onSeekOffered(adversary, rated, manualTimeControl, useFormula, minutes, minutesPerMove, color);

        commitPendingLists();
    }

    @Override
    protected void doSendMove(final long gameId, final Move move, final long currentTime) {
        if(!connected || !loggedIn)
            return;

        if((myGame != null) && (myGame.getId() == gameId)) {
            String sourceName = ChessNotation.squareName(move.getFrom());
            String targetName = ChessNotation.squareName(move.getTo());

            sendMove(sourceName, targetName);
        }
    }

    @Override
    protected void doEndGame(final long gameId) {
        if(!connected || !loggedIn)
            return;

        Game game = findGameInFinished(gameId);

        if(game != null)
            finishedGames.remove(game);
    }

    @Override
    protected void doStopObserving(final long modelId) {
        if(!connected || !loggedIn)
            return;

        TakebackMessage takeback = findTakebackById(modelId);

        if(takeback != null)
            sendAcceptTakeback(takeback.getGameId());
    }

    @Override
    protected void doCancelSeek(final long modelId) {
        if(!connected || !loggedIn)
            return;

        TakebackMessage takeback = findTakebackById(modelId);

        if(takeback != null)
            sendDeclineTakeback(takeback.getGameId());
    }

    /**
     * Adds the takeback if no current entry has its game id. It notifies only when the snapshot
     * also lacks that id: after a commit has saved game 42's takeback, a repeat for game 42 is
     * stored again but not re-announced.
     */
    protected void onTakebackReceived(TakebackMessage takeback) {
        if(!containsTakeback(takeback)) {
            takebacks.add(takeback);

            if(!containsPreviousTakeback(takeback))
                notifyTakebackRequested(takeback);
        }
    }

    /**
     * Same dedupe as onTakebackReceived, but reports the takeback as sent rather than requested.
     */
    protected void queueTakeback(TakebackMessage takeback) {
        if(!containsTakeback(takeback)) {
            takebacks.add(takeback);

            if(!containsPreviousTakeback(takeback))
                notifyTakebackSent(takeback);
        }
    }

    protected void updateGame(Game game) {
        // Listeners are told about the position first. The position is then copied into the
        // tracked game, either myGame or an active game; finished games are not searched.
        notifyPositionReceived(game, true);

        Game existing = findGameById(game.getId());

        if(existing != null)
            existing.setPosition(game.getPosition());

        // The refresh of a position request is answered by the game's next position.
        GameListCallback<Game> callback = pendingPositionsRequest;

        if((callback != null) && (pendingPositionsGameId == game.getId())) {
            pendingPositionsRequest = null;
            callback.onCompleted(this, game);
        }
    }

    protected void onGameFound(Game game) {
        // Reference equality is used. A null gameFilter matches only games whose time control is
        // also null.
        if(game.getConfig().getTimeControl() == gameFilter)
            foundGames.add(game);

        String.format("Found game: %s vs. %s", game.getWhiteName(), game.getBlackName());
    }

    protected void notifyGamesListReceived() {
        GameListCallback<Iterable<Game>> callback = pendingGamesRequest;

        // The callback receives foundGames itself. The pending field is cleared only after
        // onCompleted returns.
        if(callback != null) {
            callback.onCompleted(this, foundGames);
            pendingGamesRequest = null;
        }
    }

    protected void onResponseReceived() {
        responseReceived = true;

        synchronized(lock) {
            // notify wakes only one thread waiting on lock.
            lock.notify();
        }
    }

    protected void filterPlayer(Fen player) {
        boolean matches;

        // INACTIVE and COMPUTER each test one property. BUSY accepts IN_GAME, IN_TOURNAMENT or
        // EXAMINING. FAVOURITES matches nobody. Any other type keeps AVAILABLE players only.
        switch(playerFilter) {
            case INACTIVE:
                matches = player.getStatus() == PlayerStatus.INACTIVE;
                break;
            case BUSY:
                matches = (player.getStatus() == PlayerStatus.IN_GAME) || (player.getStatus() == PlayerStatus.IN_TOURNAMENT) || (player.getStatus() == PlayerStatus.EXAMINING);
                break;
            case COMPUTER:
                matches = player.getType() == PlayerType.COMPUTER;
                break;
            case FAVOURITES:
                matches = false;
                break;
            default:
                matches = player.getStatus() == PlayerStatus.AVAILABLE;
                break;
        }

        if(matches) {
            players.add(player);

            String.format("Found player: %s Rating = [%s]", player.toString(), player.getStandardRating() > 0 ? Integer.valueOf(player.getStandardRating()) : "----");
        }
    }

    protected void notifyPlayersListReceived() {
        GameListCallback<Iterable<Fen>> callback = pendingPlayersRequest;

        if(callback != null) {
            callback.onCompleted(this, players);
            pendingPlayersRequest = null;
        }
    }

    protected void onGameStateChanged(GameEndEvent gameEndEvent) {
        // When the game does not involve this user, the seeks from both of its players are dropped
        // and expired seeks are pruned.
        if(!gameEndEvent.getWhiteName().equalsIgnoreCase(username) && !gameEndEvent.getBlackName().equalsIgnoreCase(username)) {
            removeChallengesFrom(gameEndEvent.getWhiteName());
            removeChallengesFrom(gameEndEvent.getBlackName());
            removeExpiredChallenges();
        }

        // Adjourned games and creation events stay where they are. A final end event for myGame
        // wins over a search of activeGames, and either match is moved to finishedGames with its
        // result set.
        if(!gameEndEvent.isAdjourned() && !gameEndEvent.isCreating()) {
            if((myGame != null) && (myGame.getId() == gameEndEvent.getGameId())) {
                notifyGameCompleted(gameEndEvent);
                myGame.setResult(gameEndEvent.getResult());
                finishedGames.add(myGame);
                myGame = null;
            }
            else {
                Game game = findActiveGame(gameEndEvent.getGameId());

                if(game != null) {
                    notifyGameCompleted(gameEndEvent);
                    game.setResult(gameEndEvent.getResult());
                    finishedGames.add(game);
                    activeGames.remove(game);
                }
            }
        }
    }

    protected void onChallengeAdded(Seek seek) {
        // removeChallengesFrom drops at most one earlier seek by the same user before the new one
        // is added.
        removeChallengesFrom(seek.getUsername());
        foundChallenges.add(seek);
        notifySeekReceived(seek);
    }

    protected void onLoginConfirmed() {
        // The flag is set before notify, so the woken awaitResponse sees true.
        loginConfirmed = true;

        synchronized(lock) {
            lock.notify();
        }
    }

    protected void onSeekEnded(String player) {
        // Clears whichever seek is pending and reports it accepted. Nothing happens when no seek
        // is pending.
        Seek seek = pendingChallenge;

        if(seek != null) {
            pendingChallenge = null;
            notifySeekAccepted(seek);
        }
    }

    protected void onIssuedChallengeAccepted(String player) {
        // Searches current seeks only, matching either side of a challenge by name,
        // case-insensitively.
        Challenge challenge = findSeekByName(player);

        if(challenge != null) {
            seeks.remove(challenge);
            notifyIssuedChallengeAccepted(challenge);
        }
    }

    protected void onIssuedChallengeDeclined(String player) {
        Challenge challenge = findSeekByName(player);

        if(challenge != null) {
            seeks.remove(challenge);
            notifyIssuedChallengeDeclined(challenge);
        }
    }

    protected void onMatchFormulaRejected(String player) {
        Challenge challenge = findSeekByName(player);

        if(challenge != null) {
            seeks.remove(challenge);
            notifyIssuedChallengeNotMet(challenge);
        }
    }

    protected void onListReset() {
        // A list reset from the server moves the current lists into the snapshots and calls
        // sendPending.
        commitPendingLists();
    }

    protected void onTakebackRequested(String player) {
    }

    protected void onTakebackAccepted(String player) {
        TakebackMessage takeback = findTakebackByPlayer(player);

        if(takeback != null) {
            String.format("Takeback accepted. Source: %s Target: %s Count: %d", takeback.getSource(), takeback.getTarget(), takeback.getCount());

            takebacks.remove(takeback);
            notifyTakebackAccepted(takeback);
        }
    }

    protected void onTakebackDeclined(String player) {
        TakebackMessage takeback = findTakebackByPlayer(player);

        if(takeback != null) {
            String.format("Takeback declined. Source: %s Target: %s Count: %d", takeback.getSource(), takeback.getTarget(), takeback.getCount());

            takebacks.remove(takeback);
            notifyTakebackDeclined(takeback);
        }
    }

    protected void onTakebackListReset() {
        commitPendingLists();
    }

    protected void onOfferListReset() {
        commitPendingLists();
    }

    protected boolean containsSeek(Challenge seek) {
        for(Challenge existing : seeks) {
            if(existing.getId() == seek.getId())
                return true;
        }

        return false;
    }

    /**
     * Sets the half-move count on the takeback whose game id is modelId, then notifies the update.
     */
    protected void onTakebackUpdated(long modelId, int numOfTakebacks) {
        TakebackMessage takeback = findTakebackById(modelId);

        if(takeback != null) {
            takeback.setHalfMoves(numOfTakebacks);
            String.format("Takeback updated. Source: %s Target: %s Count: %d", takeback.getSource(), takeback.getTarget(), takeback.getCount());

            notifyTakebackUpdated(takeback);
        }
    }

    protected boolean containsTakeback(TakebackMessage takeback) {
        for(TakebackMessage existing : takebacks) {
            if(existing.getGameId() == takeback.getGameId())
                return true;
        }

        return false;
    }

    // Moves the current lists into the "previous" lists so later updates only report new entries
    protected void commitPendingLists() {
        // The order matters: the old snapshot is replaced by the current lists before they are
        // emptied. Entries the server lists again after sendPending then go back into seeks and
        // takebacks without a second notification.
        previousSeeks.clear();
        previousTakebacks.clear();

        previousSeeks.addAll(seeks);
        previousTakebacks.addAll(takebacks);

        seeks.clear();
        takebacks.clear();

        sendPending();
    }

    protected boolean containsPreviousSeek(Challenge seek) {
        for(Challenge existing : previousSeeks) {
            if(existing.getId() == seek.getId())
                return true;
        }

        return false;
    }

    protected boolean containsPreviousTakeback(TakebackMessage takeback) {
        for(TakebackMessage existing : previousTakebacks) {
            if(existing.getGameId() == takeback.getGameId())
                return true;
        }

        return false;
    }

    protected Game findGameInFinished(long modelId) {
        for(Game game : finishedGames) {
            if(game.getId() == modelId)
                return game;
        }

        return null;
    }

    protected Game findGameById(long modelId) {
        // Checks myGame first, then activeGames. Finished games are never returned.
        if((myGame != null) && (myGame.getId() == modelId))
            return myGame;

        return findActiveGame(modelId);
    }

    protected Game findActiveGame(long modelId) {
        for(Game game : activeGames) {
            if(game.getId() == modelId)
                return game;
        }

        return null;
    }

    protected Challenge findSeekById(long modelId) {
        for(Challenge seek : seeks) {
            if(seek.getId() == modelId)
                return seek;
        }

        return null;
    }

    protected Challenge findSeekByName(String adversary) {
        // Returns the first seek where either the challenger or the challenged matches adversary,
        // ignoring case.
        for(Challenge seek : seeks) {
            if(seek.getChallenger().equalsIgnoreCase(adversary) || seek.getChallenged().equalsIgnoreCase(adversary))
                return seek;
        }

        return null;
    }

    protected TakebackMessage findTakebackById(long modelId) {
        for(TakebackMessage takeback : takebacks) {
            if(takeback.getGameId() == modelId)
                return takeback;
        }

        return null;
    }

    protected TakebackMessage findTakebackByPlayer(String player) {
        for(TakebackMessage takeback : takebacks) {
            if(takeback.getSource().equalsIgnoreCase(player) || takeback.getTarget().equalsIgnoreCase(player))
                return takeback;
        }

        return null;
    }

    /**
     * Same name match as findSeekByName, but in the snapshot taken by the last commit.
     */
    protected Challenge findPreviousSeekByName(String adversary) {
        for(Challenge seek : previousSeeks) {
            if(seek.getChallenger().equalsIgnoreCase(adversary) || seek.getChallenged().equalsIgnoreCase(adversary))
                return seek;
        }

        return null;
    }

    protected void onConnectionError(Exception ex) {
        // Both the error and the close path clear connected and loggedIn and notify the
        // disconnection.
        connected = false;
        loggedIn = false;

        notifyDisconnected();
    }

    protected void onConnectionClosed() {
        connected = false;
        loggedIn = false;

        notifyDisconnected();
    }

    protected void dispatchServerLine(String line) {
        // The name line is parsed only while username is empty. After that, every line goes to
        // every handler below in this fixed order.
        if(username.equals(""))
            handleNameLine(line);

        handlePlayerLine(line);
        handleMessageLine(line);
        handleBoardLine(line);
        handleErrorLine(line);
        handleMoveLine(line);
        handleEndLine(line);
        handleRequestLine(line);
        handleTakebackLine(line);
        handleDrawLine(line);
        handleDeclineLine(line);
        handleChallengeLine(line);
        handleFormulaLine(line);
        handleStyleLine(line);
        handleGameInfoLine(line);
        handleRatingLine(line);
        handleStatsLine(line);
        handleChannelLine(line);
        handleChallengeIssuedLine(line);
        handleClockLine(line);

        // Who lines and game-list lines are parsed only while a matching request is waiting.
        if(pendingPlayersRequest != null)
            handleWhoLine(line);

        if(pendingGamesRequest != null)
            handleGamesListLine(line);
    }

    protected void onChallengeWithdrawn(String player) {
        // Falls back to the snapshot, so a withdrawal still finds a challenge moved there by a
        // commit. In that case the removal from seeks has no effect, but the withdrawal is still
        // notified.
        Challenge challenge = findSeekByName(player);

        if(challenge == null)
            challenge = findPreviousSeekByName(player);

        if(challenge != null) {
            seeks.remove(challenge);
            notifyChallengeWithdrawn(challenge);
        }
    }

    protected void onChallengeListReset() {
        commitPendingLists();
    }

    protected void onIssuedChallengeWithdrawn(String player) {
        // Only challenges in current seeks are withdrawn and notified. The snapshot is not
        // searched.
        Challenge challenge = findSeekByName(player);

        if(challenge != null) {
            seeks.remove(challenge);
            notifyIssuedChallengeWithdrawn(challenge);
        }
    }

    protected void onGameObserved(Game game) {
        // The game is reported with false. onGameCreationConfirmed reports with true.
        String.format("Observing game: Id = %d White = %s Black = %s", game.getId(), game.getWhiteName(), game.getBlackName());

        notifyGameReceived(game, false);
    }

    protected void notifyNotPlaying(String player) {
        notifyGameObservationRejected(String.format("%s is not playing.", player));
    }

    protected void notifyGamePrivate(int gameId) {
        notifyGameObservationRejected(String.format(Locale.getDefault(), "Game %d is private.", gameId));
    }

    protected void onGameAdded(int gameId) {
        Game game = new Game();
        // The int server id is widened to the long model id. For example, 17 becomes 17L.
        long modelId = gameId;

        game.setId(modelId);
        activeGames.add(game);

        notifyGameObservationStarted(modelId);
    }

    protected void removeFinishedChallenges() {
        // Each found challenge is notified as removed before the list is emptied.
        for(Seek seek : foundChallenges)
            notifySeekRemoved(seek);

        foundChallenges.clear();
    }

    protected void onMyGameCreated(Game game) {
        // Only games where username is a player, ignoring case, become myGame. Other games leave
        // it unchanged.
        if(game.getWhiteName().equalsIgnoreCase(username) || game.getBlackName().equalsIgnoreCase(username)) {
            myGame = game;

            String.format("New game created: %s (%s) vs %s (%s) %d %d", game.getWhiteName(), game.getWhiteRating(), game.getBlackName(), game.getBlackRating(), game.getConfig().getMinutes(), game.getConfig().getIncrement());
        }
    }

    protected void removeChallengesFrom(String adversary) {
        List<Seek> matches = new ArrayList<>();

        for(Seek seek : foundChallenges) {
            // The name match is exact and case-sensitive, and the break stops at the first match,
            // so at most one seek is removed. Removing after the loop avoids changing the list
            // while iterating over it.
            if(seek.getUsername().compareTo(adversary) == 0) {
                matches.add(seek);
                break;
            }
        }

        if(matches.size() > 0) {
            for(Seek seek : matches) {
                foundChallenges.remove(seek);
                notifySeekRemoved(seek);
            }
        }
    }

    protected void onGameCreationConfirmed(Game game) {
        String.format("Received game creation confirmation. Id = %d White = %s Black = %s", game.getId(), game.getWhiteName(), game.getBlackName());

        notifyGameReceived(game, true);
    }

    // Drops seeks older than five minutes
    protected void removeExpiredChallenges() {
        List<Seek> expired = new ArrayList<>();

        for(Seek seek : foundChallenges) {
            // 300000 ms is five minutes. A seek created at time t is removed by the first check
            // after t plus 300 seconds.
            if(System.currentTimeMillis() - seek.getCreated().getTime() > 300000L)
                expired.add(seek);
        }

        if(expired.size() > 0) {
            for(Seek seek : expired) {
                foundChallenges.remove(seek);
                notifySeekRemoved(seek);
            }
        }
    }

    protected void addSeek(Challenge seek) {
        // Dedupes by id against seeks and announces only ids missing from previousSeeks.
        // addReceivedChallenge follows the same rule but reports a received challenge.
        if(!containsSeek(seek)) {
            seeks.add(seek);

            if(!containsPreviousSeek(seek))
                notifyChallengeIssued(seek);
        }
    }

    protected void addReceivedChallenge(Challenge seek) {
        if(!containsSeek(seek)) {
            seeks.add(seek);

            if(!containsPreviousSeek(seek))
                notifyChallengeReceived(seek);
        }
    }

    protected void clearPendingChallenge() {
        // The field is cleared before notifying. The cancellation is notified even when no seek
        // was pending.
        Seek seek = pendingChallenge;
        pendingChallenge = null;

        notifySeekCancelled(seek);
    }

    protected abstract void sendDeclineChallenge(long modelId);

    protected abstract void onLoginSucceeded();

    protected abstract void onChallengeOffered(boolean rated, int minutes, int minutesPerMove, PieceColor color, int minRating, int maxRating);

    protected abstract void sendLogin(String username, String password);

    protected abstract void sendGuestLogin();

    protected abstract void sendGuestConfirmation();

    protected abstract void sendObserveGame(long gameId);

    protected abstract void sendObservePlayer(String player);

    protected abstract void sendPending();

    protected abstract void sendPlaySeek(long modelId);

    protected abstract void sendRefresh();

    protected abstract void requestGamesList();

    protected abstract void requestPlayersList();

    protected abstract void sendResign();

    protected abstract void sendNotificationsOn();

    protected abstract void sendNotificationsOff();

    protected abstract void sendAcceptTakeback(long takebackId);

    /**
     * Receives the response value from doRespondToChallenge.
     */
    protected abstract void sendTakebackRequest(int clock);

    protected abstract void sendDeclineTakeback(long takebackId);

    /**
     * The returned connection is run on readerThread and reports its lines, errors and close to
     * listener.
     */
    protected abstract TelnetConnection createConnection(Socket socket, TelnetListener listener) throws IOException;

    protected abstract void sendUnobserveGame(long gameId);

    protected abstract void sendUnseek();

    protected abstract void sendWithdrawChallenge(long modelId);

    protected abstract void handleErrorLine(String line);

    protected abstract void handleMoveLine(String line);

    protected abstract void handleMessageLine(String line);

    protected abstract void handleEndLine(String line);

    protected abstract String getServerHost();

    protected abstract void handleFormulaLine(String line);

    protected abstract void handleChallengeIssuedLine(String line);

    protected abstract void handleGamesListLine(String line);

    protected abstract void handlePlayerLine(String line);

    protected abstract void handleStyleLine(String line);

    protected abstract void handleStatsLine(String line);

    protected abstract int getServerPort();

    protected abstract void handleRatingLine(String line);

    protected abstract void handleGameInfoLine(String line);

    protected abstract void handleRequestLine(String line);

    protected abstract void handleWhoLine(String line);

    /**
     * Polled every 500 ms during login, up to ten times.
     */
    protected abstract boolean isAtLoginPrompt();

    protected abstract void handleBoardLine(String line);

    protected abstract boolean isAtGuestPrompt();

    protected abstract void handleChallengeLine(String line);

    protected abstract void handleChannelLine(String line);

    protected abstract void handleTakebackLine(String line);

    protected abstract void handleDrawLine(String line);

    protected abstract void handleDeclineLine(String line);

    protected abstract void handleClockLine(String line);

    /**
     * Called only while username is still empty.
     */
    protected abstract void handleNameLine(String line);

    protected abstract void sendAcceptChallenge(long modelId);

    protected abstract void sendMove(String sourceName, String targetName);

    protected abstract void onSeekOffered(String adversary, boolean rated, boolean manualTimeControl, boolean useFormula, int minutes, int minutesPerMove, PieceColor color);
}
