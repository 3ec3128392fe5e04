/*
 * Declares what the app can ask of a chess server connection: connecting and logging in,
 * registering event listeners, queries answered through GameListCallback, actions on games, seeks
 * and challenges, capability and state flags, limits and settings, and pause and resume hooks.
 * BaseChessService implements part of it by forwarding actions to protected hooks and leaves the
 * rest to concrete services.
 */
package app.chess.server;

import android.app.Activity;

import model.Challenge;
import model.Fen;
import model.Game;
import model.GameType;
import model.PlayerListType;
import model.Seek;

import chess.PieceColor;
import chess.Move;
import chess.TimeControl;

public interface ChessServer {
    boolean canAutoLogin();

    /**
     * In BaseChessService this returns true only when a background attempt was started, which
     * needs canAutoLogin to be true and no one to be logged in.
     */
    boolean autoLoginInBackground(Activity activity);

    /**
     * BaseChessService ignores a listener that is already registered, compared with equals.
     */
    void addListener(ServerEventListener listener);

    int getChallengeCount();

    int getSeekCount();

    int getGameCount();

    /**
     * In BaseChessService, guestLogin and login throw LocalizedException unless the service is
     * connected and no one is logged in, so connect must succeed first.
     */
    boolean guestLogin();

    boolean isGuest();

    boolean changeUsername(String username);

    boolean isBusy();

    boolean login(String username, String password);

    boolean connect();

    void disconnect();

    boolean isConnected();

    void removeListener(ServerEventListener listener);

    void setPendingLimit(int pendingLimit);

    int getPendingLimit();

    boolean isRegistered();

    void onError(String message);

    void setSeekLimit(int seekLimit);

    void setGameLimit(int gameLimit);

    void setChallengeLimit(int challengeLimit);

    boolean isPlaying();

    void notifyAttached();

    String getServerName();

    /**
     * In BaseChessService this only closes the connection through its hook, while disconnect also
     * clears the flags and sends DISCONNECTED.
     */
    void onConnectionLost();

    boolean isConnecting();

    /**
     * In BaseChessService this needs both a connection and a login. changeUsername additionally
     * requires isAuthenticated.
     */
    boolean isLoggedIn();

    boolean isAuthenticated();

    boolean canGuestLogin();

    boolean supportsSeeks();

    boolean supportsChallenges();

    boolean supportsChat();

    boolean supportsObservation();

    boolean supportsRegistration();

    boolean supportsPlayerSearch();

    PieceColor getPlayerColor();

    void requestGame(long gameId);

    void requestChallenges(GameListCallback<Iterable<Challenge>> callback);

    void requestChallengeList();

    void requestGames(GameListCallback<Iterable<Game>> callback);

    void requestSeeks(GameListCallback<Iterable<Seek>> callback);

    void requestPlayers(PlayerListType playerList, GameListCallback<Iterable<Fen>> callback);

    /**
     * BaseChessService names these directGameId and watermark and forwards them unchanged to
     * doRequestPositions.
     */
    void requestPositions(long gameId, int startAt, GameListCallback<Game> callback);

    void requestGameList(TimeControl gameType, GameListCallback<Iterable<Game>> callback);

    boolean checkUsername(String username);

    boolean isUserOnline(String username);

    void onChallengeReceived(Challenge challenge);

    /**
     * BaseChessService names these autoColor, ratedGame, limitRating, startTime and increment and
     * passes them by position to doSeek, so only the order links the two.
     */
    void onSeekListed(String seekId, boolean fixedTimeControl, boolean fixedColor, boolean limitOpponent, int minutes, int secondsPerMove, PieceColor color);

    void onGameUpdate(PieceColor playerColor, boolean displayCoordinates, boolean highlightMoves, boolean promptPromotion, int improvementThreshold, int clockAlertThresholdByPercent, int highlightBackgroundColor, int highlightSquareColor);

    void sendMove(long gameId, Move move, long expectedId);

    void sendChat(String message);

    void respondToChallenge(long id, int action);

    void cancelSeek(long id);

    void cancelChallenge(long id);

    void rejectChallenge(Challenge challenge);

    void acceptChallenge(Challenge challenge);

    void acceptSeek(Seek seek);

    void declineSeek(Seek seek);

    void endGame(long gameId);

    void stopObserving(long gameId);

    void abortGame(long gameId);

    void onMessage(String message);

    boolean isSeekAllowed(Fen fen);

    boolean isChallengeAllowed(Fen fen);

    boolean isPlayerAllowed(Fen fen);

    boolean isGameAllowed(Fen fen);

    String getUsername();

    String getSavedUsername();

    String getSavedPassword();

    long getLastSeen();

    void onReconnecting(boolean isReconnecting);

    Iterable<GameType> getChallengeList();

    void onPause();

    boolean isStarted();

    boolean isReady();

    boolean isPaused();

    boolean isDisposed();

    boolean isBound();

    int getPendingCount();

    PieceColor getDefaultColor();

    boolean isSeeking();

    boolean isChallengeEnabled();

    boolean isObserving();

    void setSearchDepth(int searchDepth);

    void setTimeLimit(int timeLimit);

    void setMinRating(int minRating);

    void setMaxRating(int maxRating);

    void onResume();
}
