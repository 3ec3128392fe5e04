/*
 * Base Android Service for a chess server connection. It keeps the connected, logged-in and guest
 * flags, sends server events to registered listeners, and posts system notifications when no
 * listener is registered. Public ChessServer calls such as sendMove or acceptSeek go straight to
 * protected do-prefixed hooks that a concrete service supplies. connect, login, guestLogin,
 * changeUsername and disconnect also update the flags and send CONNECTED, AUTHENTICATED,
 * USERNAME_CHANGED or DISCONNECTED. Subclasses report incoming traffic through the notify methods,
 * which all pass through notifyListeners, and connect must succeed before login or guestLogin,
 * which otherwise throw LocalizedException.
 */
package app.chess.server;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import app.chess.AnalyticsTracker;
import app.chess.DrawableIds;
import app.chess.ErrorCode;
import app.chess.LabelText;
import app.chess.LocalizedException;
import app.chess.StringIds;

import app.bundle.ChallengeBundler;

import app.chess.main.BaseChessActivity;

import chess.PieceColor;
import chess.Move;
import chess.TimeControl;

import model.Challenge;
import model.Fen;
import model.Game;
import model.GameEndEvent;
import model.GameType;
import model.PlayerListType;
import model.Seek;
import model.TakebackMessage;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class BaseChessService extends Service implements ChessServer {
    private static final String TAG = BaseChessService.class.getSimpleName();

    /**
     * Guarded by listenersLock in addListener, removeListener and notifyListeners, and holds each
     * listener once, compared with equals.
     */
    protected List<ServerEventListener> listeners = new ArrayList<>();
    protected Object listenersLock = new Object();
    protected boolean connected = false;
    protected boolean loggedIn = false;
    /**
     * Set by guestLogin from the same result as loggedIn and cleared by a successful disconnect.
     */
    protected boolean guest = false;
    /**
     * Empty until a login. guestLogin resets it to empty before its attempt, and login sets it
     * before the credentials are checked, so a failed login leaves the attempted name here.
     */
    protected String username = "";
    protected Object stateLock = new Object();
    protected List<String> messageQueue = new ArrayList<>();
    /**
     * Starts at 0 and is returned as is by getLastSeen.
     */
    protected long lastSeen = 0;

    /**
     * The base refuses by throwing, so changeUsername can only succeed in a subclass that
     * overrides this and returns true.
     */
    protected boolean canChangeUsername(String username) {
        throw new LocalizedException(ErrorCode.CHANGE_USERNAME_NOT_SUPPORTED);
    }

    @Override public String getUsername() {
        return username;
    }

    /**
     * guestLogin reaches this only after canGuestLogin holds, the service is connected and no one
     * is logged in. In the base it then throws its not-supported error.
     */
    protected boolean doGuestLogin() {
        throw new LocalizedException(ErrorCode.GUEST_LOGIN_NOT_SUPPORTED);
    }

    protected abstract boolean doCheckUsername(String username);

    protected abstract boolean doDisconnect();

    protected abstract boolean doConnect();

    /**
     * Throws here, so in a subclass that does not override it, login fails with this error once
     * connected.
     */
    protected boolean doCredentialLogin(String username, String password) {
        throw new LocalizedException(ErrorCode.CREDENTIAL_LOGIN_NOT_SUPPORTED);
    }

    protected abstract void processChallenge(Challenge challenge);

    protected abstract void doRespondToChallenge(long id, int response);

    protected abstract void doCancelChallenge(long id);

    protected abstract void doStopObserving(long observationId);

    protected abstract void doRejectChallenge(Challenge challenge);

    protected abstract void doAcceptChallenge(Challenge challenge);

    protected abstract void doEndGame(long gameId);

    protected abstract void doSetGameOptions(PieceColor playerColor, boolean displayCoordinates, boolean highlightMoves, boolean promptPromotion, int improvementThreshold, int clockAlertThresholdByPercent, int highlightBackgroundColor, int highlightSquareColor);

    protected abstract void doSeek(String seekId, boolean autoColor, boolean ratedGame, boolean limitRating, int startTime, int increment, PieceColor color);

    protected abstract void doSendChat(String text);

    protected abstract void doSendMove(long gameId, Move move, long expectedId);

    protected abstract void doDeclineSeek(Seek seek);

    protected abstract void doAcceptSeek(Seek seek);

    protected abstract void doCloseConnection();

    protected abstract void doAbortGame(long gameId);

    protected abstract boolean doCheckOnline(String username);

    protected abstract void doCancelSeek(long id);

    protected abstract void doRequestPositions(long directGameId, int watermark, GameListCallback<Game> callback);

    protected abstract void doRequestGameList(TimeControl gameType, GameListCallback<Iterable<Game>> callback);

    protected abstract void doRequestPlayers(PlayerListType listName, GameListCallback<Iterable<Fen>> callback);

    protected abstract void doRequestGames(GameListCallback<Iterable<Game>> callback);

    protected abstract void doRequestSeeks(GameListCallback<Iterable<Seek>> callback);

    protected abstract void doRequestChallenges(GameListCallback<Iterable<Challenge>> callback);

    protected abstract void doRequestGame(long gameId);

    protected abstract void doRequestChallengeList();

    protected void notifyTakebackAccepted(TakebackMessage message) {
        notifyStateWith(ServerEvent2.TAKEBACK_ACCEPTED, message);
    }

    /**
     * Listeners take priority: the notification is built only when notifyListeners reports that no
     * listener was registered, so nothing is shown while one is attached. Tapping it reopens the
     * main activity with the game id under the GAME key, and the game id also serves as the
     * notification id.
     */
    protected void notifyGameReceived(Game game, boolean isModified) {
        boolean handled = notifyListeners(ServerEvent2.GAME_RECEIVED, game, isModified);
        if(!handled) {
            String myName = game.getOpponentName(username);

            int messageFmt = StringIds.GAME_MESSAGE;
            int titleFmt = StringIds.GAME_TITLE;
            int headerFmt = StringIds.GAME_TEXT;

            String text = getString(messageFmt, myName);
            String title = getString(titleFmt);
            String subText = getString(headerFmt, myName);
            String description = LabelText.describeGameState(getApplicationContext(), game);
            showGameNotification(game.getId(), text, title, subText, description, "GAME", game.getId(), game.getDate());
        }
    }

    protected void notifyChallengeIssued(Challenge challenge) {
        notifyStateWith(ServerEvent2.CHALLENGE_ISSUED, challenge);

    }

    protected void notifyGameCompleted(GameEndEvent completionEvent) {
        notifyStateWith(ServerEvent2.GAME_COMPLETED, completionEvent);
    }

    protected void notifyConnected() {
        notifyState(ServerEvent2.CONNECTED);
    }

    @Override public long getLastSeen() {
        return lastSeen;
    }

    /**
     * As with games, a notification appears only when no listener is registered. It also needs the
     * user to be on turn and the position to carry a last move, and otherwise the update is
     * dropped without notice.
     */
    protected void notifyPositionReceived(Game game, boolean isModified) {
        boolean handled = notifyListeners(ServerEvent2.POSITION_RECEIVED, game, isModified);
        if(!handled) {
            if (game.isTurnOf(username)) {
                if(game.getPosition() != null) {
                    if (game.getPosition().getLastMove() != null) {
                        // Uses the SAN text of the last move and falls back to its UCI form when
                        // SAN is null.
                        String move = game.getPosition().getLastMove().getSan();
                        if (move == null) {
                            move = game.getPosition().getLastMove().toUci();
                        }
                        String actor = game.getOpponentName(username);
                        int messageId = StringIds.POSITION_MESSAGE;
                        int titleId = StringIds.POSITION_TITLE;
                        int headerId = StringIds.POSITION_TEXT;
                        int bodyId = StringIds.POSITION_ACTION;
                        String text = getString(messageId, actor, move);
                        String title = getString(titleId);
                        String subText = getString(headerId, actor, move);
                        String description = getString(bodyId);

                        // The time shown is the position's date, not the game's, and a null date
                        // becomes the current time in showNotification.
                        showGameNotification(game.getId(), text, title, subText, description, "GAME", game.getId(), game.getPosition().getDate());
                    }
                }
            }
        }
    }

    /**
     * notifyState and notifyStateWith fill the unused event parameters with null.
     */
    protected boolean notifyState(ServerEvent2 event) {
        return notifyListeners(event, null, null);
    }

    // Returns true when at least one listener received the event.
    protected boolean notifyListeners(ServerEvent2 event, Object param1, Object param2) {
        // The lock is held for the whole dispatch, so addListener or removeListener on another
        // thread waits until every listener has returned. Listeners run on the caller's thread in
        // the order they were added. A null or empty list yields false, which the notify methods
        // treat as unhandled.
        synchronized (listenersLock) {
            if(listeners != null && listeners.size() > 0) {
                for (ServerEventListener listener : listeners) {
                    listener.onServerEvent(this, event, param1, param2);
                }
                return true;
            }
            return false;
        }
    }

    protected void notifyIssuedChallengeAccepted(Challenge challenge) {
        notifyStateWith(ServerEvent2.ISSUED_CHALLENGE_ACCEPTED, challenge);
        // The challenge id matches the notification id that notifyChallengeReceived posted, so
        // this removes that notification.
        cancelNotification(challenge.getId());
    }

    protected void cancelNotification(long notificationId) {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification ids are int, so the cast keeps only the low 32 bits of the long id:
        // 4294967297 becomes 1, the same as id 1.
        nm.cancel((int) notificationId);
    }

    protected void notifyGameObservationRejected(String reason) {
        notifyStateWith(ServerEvent2.GAME_OBSERVATION_REJECTED, reason);
    }

    protected void notifyChallengeReceived(Challenge challenge) {
        boolean handled = notifyStateWith(ServerEvent2.CHALLENGE_RECEIVED, challenge);
        if(!handled) {
            String name = challenge.getChallenger();
            int messageId = StringIds.CHALLENGE_MESSAGE;
            int titleId = StringIds.CHALLENGE_HEADER;
            int headerText = StringIds.CHALLENGE_TEXT;
            String text = getString(messageId, name);
            String title = getString(titleId);
            String subText = getString(headerText, name);
            String description = LabelText.describeGame(getApplicationContext(), challenge);
            // The challenge id becomes the notification id, so later accept, decline or withdrawal
            // handlers can cancel it. The full challenge travels under the CHALLENGE key as a
            // Bundle made by ChallengeBundler.
            long id = challenge.getId();
            showObservationNotification(id, text, title, subText, description, "CHALLENGE", ChallengeBundler.toBundle(challenge), challenge.getDate());
        }
    }

    protected void notifySeekIssued(Seek seek) {
        notifyStateWith(ServerEvent2.SEEK_ISSUED, seek);
    }

    protected void notifySeekCancelled(Seek seek) {
        notifyStateWith(ServerEvent2.SEEK_CANCELLED, seek);
    }

    protected boolean notifyStateWith(ServerEvent2 event, Object param1) {
        return notifyListeners(event, param1, null);
    }

    protected void notifyGameObservationStarted(long id) {
        notifyStateWith(ServerEvent2.GAME_OBSERVATION_STARTED, id);

    }

    protected void notifyChallengeWithdrawn(Challenge challenge) {
        notifyStateWith(ServerEvent2.RECEIVED_CHALLENGE_WITHDRAWN, challenge);
        cancelNotification(challenge.getId());
    }

    protected void notifyAuthenticated() {
        notifyState(ServerEvent2.AUTHENTICATED);
    }

    protected void notifyTakebackUpdated(TakebackMessage message) {
        notifyStateWith(ServerEvent2.TAKEBACK_UPDATED, message);
    }

    protected void notifyTakebackRequested(TakebackMessage message) {
        notifyStateWith(ServerEvent2.TAKEBACK_REQUESTED, message);
    }

    protected void notifyTakebackSent(TakebackMessage message) {
        notifyStateWith(ServerEvent2.TAKEBACK_SENT, message);
    }

    protected void notifyResponseReceived(String line) {
        notifyStateWith(ServerEvent2.RESPONSE_RECEIVED, line);
    }

    protected void notifyChallengeAccepted(Challenge challenge) {
        notifyStateWith(ServerEvent2.RECEIVED_CHALLENGE_ACCEPTED, challenge);
    }

    protected void notifyChallengeDeclined(Challenge challenge) {
        notifyStateWith(ServerEvent2.RECEIVED_CHALLENGE_DECLINED, challenge);
    }

    // The user's own challenge, once the user's withdrawal of it is sent.
    protected void notifyChallengeConfirmed(Challenge challenge) {
        // Sends the same event as notifyIssuedChallengeWithdrawn, so listeners cannot tell the two
        // apart.
        notifyStateWith(ServerEvent2.ISSUED_CHALLENGE_WITHDRAWN, challenge);
    }

    protected void notifyIssuedChallengeWithdrawn(Challenge challenge) {
        notifyStateWith(ServerEvent2.ISSUED_CHALLENGE_WITHDRAWN, challenge);
    }

    protected void notifySeekRemoved(Seek seek) {
        notifyStateWith(ServerEvent2.SEEK_WITHDRAWN, seek);
    }

    @Override public void onGameUpdate(PieceColor playerColor, boolean displayCoordinates, boolean highlightMoves, boolean promptPromotion, int improvementThreshold, int clockAlertThresholdByPercent, int highlightBackgroundColor, int highlightSquareColor) {
        doSetGameOptions(playerColor, displayCoordinates, highlightMoves, promptPromotion, improvementThreshold, clockAlertThresholdByPercent, highlightBackgroundColor, highlightSquareColor);
    }

    @Override public boolean isGuest() {
        return guest;
    }

    @Override public boolean changeUsername(String username) {
        // There are three outcomes. It throws unless the service is authenticated, connected and
        // logged in. It returns false and keeps the old name when canChangeUsername refuses.
        // Otherwise it stores the name and sends USERNAME_CHANGED.
        if(isAuthenticated() && connected && loggedIn) {
            boolean ok = canChangeUsername(username);
            if(ok) {
                this.username = username;
                notifyUsernameChanged();
                return true;
            }
            return false;
        }
        throw new LocalizedException(ErrorCode.CANNOT_CHANGE_USERNAME);
    }

    @Override public boolean isBusy() {
        return false;
    }

    protected void notifyTakebackDeclined(TakebackMessage message) {
        notifyStateWith(ServerEvent2.TAKEBACK_DECLINED, message);
    }

    @Override public boolean isLoggedIn() {
        // Both flags must hold, and connect stores false in connected when it fails, which alone
        // makes this false.
        return connected && loggedIn;
    }

    protected void notifySeekAccepted(Seek seek) {
        notifyStateWith(ServerEvent2.SEEK_ACCEPTED, seek);
    }

    @Override public void notifyAttached() {
        notifyState(ServerEvent2.ATTACHED);
    }

    protected void notifyIssuedChallengeNotMet(Challenge challenge) {
        notifyStateWith(ServerEvent2.ISSUED_CHALLENGE_NOT_MET_CRITERIA, challenge);
    }

    @Override public boolean guestLogin() {
        if(canGuestLogin() && connected && !loggedIn) {
            // The username is cleared first and guest copies the login result. A failed attempt
            // therefore leaves loggedIn and guest false and the username empty.
            this.username = "";
            loggedIn = doGuestLogin();
            guest = loggedIn;
            if(loggedIn) {
                notifyAuthenticated();
            }
            return loggedIn;
        }
        throw new LocalizedException(ErrorCode.GUEST_LOGIN_FAILED);
    }

    protected void notifyDisconnected() {
        notifyState(ServerEvent2.DISCONNECTED);
    }

    // Uses the main activity of whichever app variant is present, falling back to the base activity.
    private Class<? extends BaseChessActivity> getMainActivityClass() {
        // Each name is tried in turn, and a ClassNotFoundException moves on to the next one,
        // ending at BaseChessActivity when none is found. The casts are unchecked.
        try {
            return (Class<? extends BaseChessActivity>)Class.forName("com.calvelix.chess.paid.activities.PaidMainActivity");
        } catch (ClassNotFoundException e1) {
            try {
                return (Class<? extends BaseChessActivity>)Class.forName("com.calvelix.chess.free.activities.FreeMainActivity");
            } catch (ClassNotFoundException e) {
                try {
                    return (Class<? extends BaseChessActivity>)Class.forName("com.calvelix.chess.test.activities.TestMainActivity");
                } catch (ClassNotFoundException e2) {
                    return BaseChessActivity.class;
                }
            }
        }
    }

    /**
     * Runs on the thread started by autoLoginInBackground. It connects, then logs in with the
     * saved credentials only when a non-empty password is stored. Any exception, including the
     * LocalizedException that login throws when already logged in, goes to AnalyticsTracker and is
     * not rethrown.
     */
    private void autoLogin() {
        try {
            if(connect()) {
                String password = getSavedPassword();
                if(password != null && !password.equals("")) {
                    login(getSavedUsername(), password);
                }
            }
        }catch(Exception autoLoginError) {
            AnalyticsTracker.reportError(TAG, "Error performing auto-login", autoLoginError);
        }
    }

    protected void notifyUsernameChanged() {
        notifyState(ServerEvent2.USERNAME_CHANGED);
    }

    private PendingIntent createPendingIntent(Intent intent, int requestCode) {
        // Extras do not count when Android matches PendingIntents. Each notification passes its own
        // id as the request code, so its PendingIntent keeps its own extras, and FLAG_UPDATE_CURRENT
        // only refreshes the extras of a notification with the same id.
        return PendingIntent.getActivity(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    protected void notifySeekReceived(Seek seek) {
        notifyStateWith(ServerEvent2.SEEK_RECEIVED, seek);
    }

    /**
     * extras is the key under which id is stored, such as GAME in notifyGameReceived. nid is both
     * the notification id and the PendingIntent request code.
     */
    protected void showGameNotification(long nid, String title, String text, String subText, String description, String extras, long id, Date timestamp) {
        Intent launchIntent = createLaunchIntent().putExtra(extras, id);
        showNotification(nid, title, text, subText, description, timestamp, launchIntent);
    }

    @Override public void removeListener(ServerEventListener listener) {
        synchronized (listenersLock) {
            // Removes one equal entry, and a listener that was never added is ignored.
            listeners.remove(listener);
        }
    }

    /**
     * Works like showGameNotification but stores a Bundle under the key, as
     * notifyChallengeReceived does with CHALLENGE.
     */
    protected void showObservationNotification(long nid, String title, String text, String subText, String description, String extras, Bundle bundle, Date timestamp) {
        Intent launchIntent = createLaunchIntent().putExtra(extras, bundle);
        showNotification(nid, title, text, subText, description, timestamp, launchIntent);
    }

    protected void notifyIssuedChallengeDeclined(Challenge challenge) {
        notifyStateWith(ServerEvent2.ISSUED_CHALLENGE_DECLINED, challenge);
        cancelNotification(challenge.getId());
    }

    private Intent createLaunchIntent() {
        // CLEAR_TOP with SINGLE_TOP makes a running instance of the activity receive the intent
        // instead of a new copy being stacked. SERVER_NAME carries the concrete service's full
        // class name, so the activity can tell which service raised the notification.
        return new Intent(this, getMainActivityClass()).setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("SERVER_NAME", getClass().getName());
    }

    @Override public void onConnectionLost() {
        // Only closes the connection through the hook. Unlike disconnect, it leaves the flags as
        // they are and sends no DISCONNECTED event.
        doCloseConnection();
    }

    @Override public Iterable<GameType> getChallengeList() {
        // Returns a new empty list on each call.
        return new ArrayList<GameType>();
    }

    @Override public void onChallengeReceived(Challenge challenge) {
        processChallenge(challenge);
    }

    /**
     * The base service ignores reconnection notices, and also the plain messages and errors passed
     * to onMessage and onError.
     */
    @Override public void onReconnecting(boolean b) {

    }

    private void showNotification(long nid, String title, String text, String subText, String description, Date timestamp, Intent launchIntent) {
        NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent pendingIntent = createPendingIntent(launchIntent, (int) nid);
        // The content title is the app name, a space, then text. setWhen uses the timestamp's
        // milliseconds, or the current time when it is null, and setAutoCancel removes the
        // notification once tapped.
        Notification n = new NotificationCompat.Builder(this).setSmallIcon(DrawableIds.SMALL_ICON).setLargeIcon(BitmapFactory.decodeResource(getResources(), DrawableIds.LARGE_ICON)).setTicker(title).setContentTitle(String.format("%s %s", getString(StringIds.APP_NAME), text)).setContentText(subText).setSubText(description).setAutoCancel(true).setWhen(timestamp != null ? timestamp.getTime() : System.currentTimeMillis()).setContentIntent(pendingIntent).build();
        // Posting with an id already in use replaces that notification, so a newer position in the
        // same game overwrites the earlier one.
        nm.notify((int)nid, n);
    }

    @Override
    public void abortGame(long gameId) {
        doAbortGame(gameId);
    }

    @Override public boolean isGameAllowed(Fen fen) {
        // The base allows nothing: isGameAllowed, isChallengeAllowed, isSeekAllowed and
        // isPlayerAllowed all return false unless overridden.
        return false;
    }

    @Override public void stopObserving(long observationId) {
        doStopObserving(observationId);
    }

    @Override public void acceptChallenge(Challenge challenge) {
        doAcceptChallenge(challenge);
    }

    @Override public void requestGameList(TimeControl gameType, GameListCallback<Iterable<Game>> callback) {
        doRequestGameList(gameType, callback);
    }

    @Override public boolean isChallengeAllowed(Fen fen) {
        return false;
    }

    @Override public void requestPlayers(PlayerListType listName, GameListCallback<Iterable<Fen>> callback) {
        doRequestPlayers(listName, callback);
    }

    @Override public void onMessage(String message) {

    }

    @Override public void requestSeeks(GameListCallback<Iterable<Seek>> callback) {
        doRequestSeeks(callback);
    }

    @Override public boolean isSeekAllowed(Fen fen) {
        return false;
    }

    @Override public void cancelSeek(long id) {
        doCancelSeek(id);
    }

    @Override public boolean canAutoLogin() {
        return false;
    }

    @Override public boolean autoLoginInBackground(Activity activity) {
        // The base canAutoLogin returns false, so no thread starts unless a subclass overrides it.
        // Each qualifying call starts a new thread, and true only means a thread was started, not
        // that login succeeded.
        if (canAutoLogin() && !isLoggedIn()) {
            new Thread(() -> autoLogin()).start();
            return true;
        }else {
            return false;
        }
    }

    @Override public void requestGames(GameListCallback<Iterable<Game>> callback) {
        doRequestGames(callback);
    }

    @Override public void sendChat(String text) {
        doSendChat(text);
    }

    @Override public void sendMove(long gameId, Move move, long expectedId) {
        doSendMove(gameId, move, expectedId);
    }

    @Override
    public String getSavedPassword() {
        // With no saved password in the base, autoLogin never attempts a login.
        return null;
    }

    @Override public void respondToChallenge(long id, int response) {
        doRespondToChallenge(id, response);
    }

    @Override public void requestPositions(long directGameId, int watermark, GameListCallback<Game> callback) {
        doRequestPositions(directGameId, watermark, callback);
    }

    @Override public boolean login(String username, String password) {
        // Requires a connection and no current login, and throws otherwise. username is set before
        // doCredentialLogin runs, loggedIn takes its result, and AUTHENTICATED is sent only on
        // success.
        if(connected && !loggedIn) {
            this.username = username;
            loggedIn = doCredentialLogin(username, password);
            if(loggedIn) {
                notifyAuthenticated();
            }
            return loggedIn;
        }
        throw new LocalizedException(ErrorCode.CREDENTIAL_LOGIN_FAILED);
    }

    @Override public boolean isUserOnline(String username) {
        return doCheckOnline(username);
    }

    @Override public boolean checkUsername(String username) {
        return doCheckUsername(username);
    }

    @Override public void addListener(ServerEventListener listener) {
        synchronized(listenersLock) {
            // contains compares with equals, so adding the same listener twice registers it once.
            if(!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    @Override public void onSeekListed(String seekId, boolean autoColor, boolean ratedGame, boolean limitRating, int startTime, int increment, PieceColor color) {
        doSeek(seekId, autoColor, ratedGame, limitRating, startTime, increment, color);
    }

    @Override
    public void onError(String errorMessage) {
    }

    @Override public boolean isPlayerAllowed(Fen fen) {
        return false;
    }

    @Override public void cancelChallenge(long id) {
        doCancelChallenge(id);
    }

    @Override public void rejectChallenge(Challenge challenge) {
        doRejectChallenge(challenge);
    }

    @Override public void requestGame(long gameId) {
        doRequestGame(gameId);
    }

    @Override public boolean connect() {
        // connected takes the hook's result, so a failed connect clears an earlier true value, and
        // CONNECTED is sent only on success.
        connected = doConnect();
        if(connected) {
            notifyConnected();
        }
        return connected;
    }

    @Override public boolean isConnected() {
        return connected;
    }

    @Override public void endGame(long gameId) {
        doEndGame(gameId);
    }

    @Override public void acceptSeek(Seek seek) {
        doAcceptSeek(seek);
    }

    @Override public void requestChallengeList() {
        doRequestChallengeList();
    }

    @Override public void requestChallenges(GameListCallback<Iterable<Challenge>> callback) {
        doRequestChallenges(callback);
    }

    @Override public void disconnect() {
        // The subclass closes its own connection. If it reports false, the flags are left as they
        // are and no DISCONNECTED event is sent.
        if(doDisconnect()) {
            // guest is cleared as well, so a later credential login does not report a guest.
            connected = false;
            loggedIn = false;
            guest = false;
            notifyDisconnected();
        }
    }

    @Override public String getSavedUsername() {
        return null;
    }

    @Override public void declineSeek(Seek seek) {
        doDeclineSeek(seek);
    }
}
