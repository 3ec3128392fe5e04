/*
 * Runs a telnet client for the FreeChess.org server as a bound Android service, turning the
 * server's text lines into app objects and app actions into text commands. Each handle…Line
 * override matches one line against one or more of the precompiled patterns and passes Game,
 * Challenge, Seek, TakebackMessage, GameEndEvent or game-state records to the inherited callbacks.
 * Outgoing actions are formatted strings sent through sendCommandAsync. Host, port, list limits
 * and flags live in Prefs, while the saved username and the busy flag are kept in
 * SecurePreferences. The inherited username and myGame fields are shared by the parsers to decide
 * which side of an offer or takeback the user is on, and onLoginSucceeded switches the server to
 * the style 12 board lines that handlePlayerLine reads.
 */
package com.calvelix.chess.servers.freechess;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import app.chess.StringIds;
import app.chess.SecurePreferences;
import app.chess.Prefs;
import app.chess.AnalyticsTracker;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.chess.telnet.AbstractChessClient;
import app.chess.telnet.TelnetConnection;
import app.chess.telnet.TelnetListener;

import chess.PieceColor;
import chess.GameEndReason;
import chess.TimeControl;
import chess.Piece;
import chess.PlayerStatus;
import chess.PlayerType;

import model.Challenge;
import model.Game;
import model.GameConfig;
import model.GameResult;
import model.BoardState;
import model.TakebackMessage;
import model.Fen;
import model.Seek;
import model.Square;
import model.GameType;
import model.GameEndEvent;

import app.game.GameState;
import app.game.TimesealConnection;

import app.chess.server.ChessServer;
import app.chess.server.ServerBinder;

@SuppressLint("DefaultLocale")
public class FreeChessServer extends AbstractChessClient {

	/**
	 * Tag passed to AnalyticsTracker.reportError when a rating or player-type field in a listing
	 * fails to parse.
	 */
	private static final String TAG = FreeChessServer.class.getSimpleName();

	/**
	 * Any line containing this text makes handleBoardLine call onResponseReceived.
	 */
	protected final Pattern invalidPassword = Pattern.compile("Invalid password");

	/**
	 * Group 1 captures the session name, but handleBoardLine only tests for a match before calling
	 * onLoginConfirmed.
	 */
	protected final Pattern sessionStart = Pattern.compile("Starting FICS session as (\\w+)");

	/**
	 * Group 1 is the quoted account name, which handleNameLine copies into username.
	 */
	protected final Pattern pressReturnPrompt = Pattern
			.compile("Press return to enter the server as \"(\\w+)\":");

	/**
	 * Groups: 1 a three- or four-digit rating or a ---- or ++++ placeholder, 2 one status
	 * character, 3 the name, 4 an optional type code in parentheses; for example "1823.alice(C)"
	 * gives 1823, '.', alice and C.
	 */
	protected final Pattern playerListing = Pattern.compile("(\\d\\d\\d\\d?|----|\\+\\+\\+\\+)( |\\^|\\.|#|~|&|:)(\\w+)(?:\\((\\*|B|C|T|U|TD|TM)\\))?");

	/**
	 * Footer of the who listing; a match makes handleWhoLine call notifyPlayersListReceived.
	 */
	protected final Pattern playersDisplayed = Pattern.compile("(\\d+) players displayed \\(of (\\d+)");

	/**
	 * Nine groups: 1 game number, 2 and 3 the two names, 4 and 5 rated flag and speed (set only on
	 * the creation form), 6 and 7 a player and what they did, 8 a whole-sentence ending, 9 an
	 * optional score such as "1-0", "1/2-1/2" or "*".
	 */
	protected final Pattern gameEnd = Pattern.compile("\\{Game (\\d+) \\((\\w+) vs. (\\w+)\\) (?:Creating (rated|unrated) (blitz|lightning|standard) match\\.|(\\w+) (resigns|checkmated|forfeits on time|forfeits by disconnection)|(Game aborted on move (?:\\d+)|Game aborted by mutual agreement|Game lost connection; game adjourned|Neither player has mating material|Game drawn by repetition|Game drawn by mutual agreement|Game drawn by stalemate))\\}(?: (\\*|(?:1|0)-(?:1|0)|1/2-1/2))?");

	/**
	 * Sixteen groups: 1 id, 2 and 3 White's rating and name, 4 and 5 Black's, 6 an optional
	 * private mark, 7 speed letter, 8 rated letter, 9 and 10 minutes and increment, 11 and 12 the
	 * two clocks, 13 and 14 the parenthesised pair, 15 side to move, 16 move number.
	 */
	protected final Pattern gameListing = Pattern.compile("(?: *)(\\d+)(?: *)(----|\\d+|\\+\\+\\+\\+)(?: *)(\\w+)(?: *)(\\d+|\\+\\+\\+\\+)(?: *)(\\w+)(?: *)\\[(?: *)(p)?(s|b|l)(r|u)(?: *)(\\d+)(?: *)(\\d+)\\](?: *)((?:\\d?\\d:)?\\d?\\d:\\d\\d)(?: *)-(?: *)((?:\\d?\\d:)?\\d?\\d:\\d\\d)(?: *)\\((\\d?\\d)-(\\d?\\d)\\)(?: *)(W|B):(?: *)(\\d+)");

	/**
	 * Footer of the games listing; a match makes handleGamesListLine call notifyGamesListReceived.
	 */
	protected final Pattern gamesDisplayed = Pattern.compile("(\\d+) games displayed");

	/**
	 * Thirty-five groups: 1–8 the eight ranks as eight characters each with '-' for empty, 9 B or
	 * W, 10 -1 or 0–7, 11–14 four 1/0 flags, 15–16 two numbers, 17–18 two words, 19 a code from -3
	 * to 2, 20–26 seven numbers, then either 27 "none", 28 a castling notation, or 29–32 piece,
	 * from square, to square and optional promotion, followed by 33 a minutes:seconds time, 34 the
	 * move text and 35 a final 1/0 flag.
	 */
	protected final Pattern style12 = Pattern
			.compile("<12> ([-pnbrqkPNBRQK]{8}) ([-pnbrqkPNBRQK]{8}) ([-pnbrqkPNBRQK]{8}) ([-pnbrqkPNBRQK]{8}) ([-pnbrqkPNBRQK]{8}) ([-pnbrqkPNBRQK]{8}) ([-pnbrqkPNBRQK]{8}) ([-pnbrqkPNBRQK]{8}) (B|W) (-1|[0-7]) (1|0) (1|0) (1|0) (1|0) (\\d+) (\\d+) (\\w+) (\\w+) (-3|-2|-1|0|1|2) (\\d+) (\\d+) (\\d+) (\\d+) (\\d+) (\\d+) (\\d+) (?:(none)|([O]-[O](?:-[O])?|[o]-[o](?:-[o])?)|(?:([pnbrqkPNBRQK])/(?:([a-h][1-8])-([a-h][1-8])(?:=([nbrqNBRQ]))?))) \\((\\d+\\:\\d+)\\) (\\w(?:[\\w\\d]*(?:=[nbrqNBRQ])?(?:\\+|#)?)|O-O(?:-O)?) (1|0)");

	/**
	 * Ten groups: for each of the two players a name, rating and optional bracketed colour, then
	 * rated flag, speed, minutes and increment; handleGameInfoLine only tests for a match.
	 */
	protected final Pattern issuingMatch = Pattern.compile(
			"Issuing: (\\w+) \\((?: *)(\\d\\d\\d\\d?|----)\\)(?: \\[(white|black)\\])? (\\w+) \\((?: *)(\\d\\d\\d\\d?|----)\\)(?: \\[(white|black)\\])? (unrated|rated) (blitz|lightning|standard) (\\d+) (\\d+)\\.");

	/**
	 * Same ten-group layout as issuingMatch, with a different prefix; handleChallengeIssuedLine
	 * only tests for a match.
	 */
	protected final Pattern challengeIssued = Pattern.compile(
			"Challenge: (\\w+) \\((?: *)(\\d\\d\\d\\d?|----)\\)(?: \\[(white|black)\\])? (\\w+) \\((?: *)(\\d\\d\\d\\d?|----)\\)(?: \\[(white|black)\\])? (unrated|rated) (blitz|lightning|standard) (\\d+) (\\d+)\\.");

	/**
	 * Twelve groups: 1 offer number, 2 the offering player, then the ten-group challenge layout;
	 * parseMatchOffer depends on this numbering.
	 */
	protected final Pattern offeringChallenge = Pattern
			.compile("(?: *)(\\d+): (\\w+) is offering a challenge: (\\w+) \\((?: *)(\\d\\d\\d\\d?|----)\\)(?: \\[(white|black)\\])? (\\w+) \\((?: *)(\\d\\d\\d\\d?|----)\\)(?: \\[(white|black)\\])? (unrated|rated) (blitz|lightning|standard) (\\d+) (\\d+)\\.");

	/**
	 * Same twelve-group layout as offeringChallenge, except that group 2 is the player the user is
	 * offering to.
	 */
	protected final Pattern offeringOwnChallenge = Pattern
			.compile("(?: *)(\\d+): You are offering (\\w+) a challenge: (\\w+) \\((?: *)(\\d\\d\\d\\d?|----)\\)(?: \\[(white|black)\\])? (\\w+) \\((?: *)(\\d\\d\\d\\d?|----)\\)(?: \\[(white|black)\\])? (unrated|rated) (blitz|lightning|standard) (\\d+) (\\d+)\\.");

	/**
	 * Groups: 1 name, 2 rating or placeholder, 3 and 4 minutes and increment, 5 rated flag, 6
	 * optional speed, 7 optional colour, 8 and 9 optional " m" and " f" markers, 10 the play
	 * number with 11 repeating it; eleven in all.
	 */
	protected final Pattern seekAd = Pattern.compile("(\\w+) (?:\\((?: *)(----|\\+\\+\\+\\+|\\d+)\\)) seeking (\\d+) (\\d+) (unrated|rated)(?: (blitz|lightning|standard))?(?: \\[(white|black)\\])?( m)?( f)? \\(\"play ((\\d+))\" to respond\\)");

	protected final Pattern seekAccepted = Pattern.compile("(\\w+) accepts your seek\\.");

	protected final Pattern matchAccepted = Pattern.compile("(\\w+) accepts the match offer\\.");

	protected final Pattern matchDeclined = Pattern.compile("(\\w+) declines the match offer\\.");

	protected final Pattern matchCounterOffer = Pattern.compile("(\\w+) declines your match and offers a match with these parameters:");

	protected final Pattern matchWithdrawn = Pattern.compile("(\\w+) withdraws the match offer\\.");

	protected final Pattern matchFormulaRejected = Pattern.compile("Match request does not fit formula for (\\w+):");

	protected final Pattern offerAcceptedByYou = Pattern.compile("You accept the match offer from (\\w+)\\.");

	protected final Pattern offerDeclinedByYou = Pattern.compile("You decline the match offer from (\\w+)\\.");

	protected final Pattern matchChoiceHint = Pattern.compile("You can \"accept\" or \"decline\", or propose different parameters\\.");

	protected final Pattern declineAndCounter = Pattern.compile("Declining offer from (\\w+) and offering new match parameters\\.");

	protected final Pattern withdrawOwnOffer = Pattern.compile("You withdraw the match offer to (\\w+)\\.");

	/**
	 * Eight groups: first name and rating, second name and rating, rated flag, speed, minutes,
	 * increment; handleTakebackLine takes the first player as White.
	 */
	protected final Pattern creatingMatch = Pattern.compile(
			"Creating: (\\w+) \\((?: *)(\\d\\d\\d\\d?|\\+\\+\\+\\+|----)\\) (\\w+) \\((?: *)(\\d\\d\\d\\d?|\\+\\+\\+\\+|----)\\) (unrated|rated) (blitz|lightning|standard) (\\d+) (\\d+)");

	/**
	 * Five groups: game number, the two names in the order shown, rated flag and speed;
	 * handleMoveLine checks the names against myGame.
	 */
	protected final Pattern gameCreated = Pattern.compile("\\{Game (\\d+) \\((\\w+) vs\\. (\\w+)\\) Creating (rated|unrated) (blitz|lightning|standard) match\\.\\}");

	protected final Pattern takebackSent = Pattern.compile("Takeback request sent\\.");

	/**
	 * Two groups, name and half-move count; handleClockLine reads only the name.
	 */
	protected final Pattern takebackRequest = Pattern.compile("(\\w+) would like to take back (\\d+) half move\\(s\\)\\.");

	/**
	 * Three groups: offer number, offering player, half-move count, read by parseTakeback with
	 * ourTurn set to true.
	 */
	protected final Pattern takebackOffer = Pattern.compile("(?: *)(\\d+): (\\w+) is offering to takeback the last (\\d+) half move\\(s\\)\\.");

	/**
	 * Same three-group layout, read by parseTakeback with ourTurn set to false, where group 2 is
	 * the player being offered the takeback.
	 */
	protected final Pattern takebackOfferByYou = Pattern.compile("(?: *)(\\d+): You are offering (\\w+) to takeback the last (\\d+) half move\\(s\\)\\.");

	protected final Pattern noMovesInGame = Pattern
			.compile("(?:There are no moves in your game\\.|There are only (\\d+) half moves in your game\\.)");

	/**
	 * Each alternative has its own name group, so exactly one of groups 1 and 2 is set on a match.
	 */
	protected final Pattern takebackAccepted = Pattern.compile("(?:You accept the takeback request from (\\w+)\\.|(\\w+) accepts the takeback request\\.)");

	protected final Pattern takebackDeclined = Pattern.compile("(?:You decline the takeback request from (\\w+)\\.|(\\w+) declines the takeback request\\.)");

	/**
	 * Groups: game number and the new half-move count, passed as they are to onTakebackUpdated.
	 */
	protected final Pattern takebackUpdated = Pattern.compile("Game (\\d+)\\: Updating the takeback offer to (\\d+) half-moves\\.");

	/**
	 * Group 1 is the game number handed to onGameAdded.
	 */
	protected final Pattern observingGame = Pattern.compile("You are now observing game (\\d+)\\.");

	protected final Pattern privateGame = Pattern.compile("Sorry, game (\\d+) is a private game.");

	protected final Pattern notPlaying = Pattern.compile("(\\w+) is not playing a game.");

	/**
	 * Nine groups: game number, White's name and rating, Black's name and rating, rated flag,
	 * speed, minutes, increment; handleErrorLine reads all but the two ratings.
	 */
	protected final Pattern gameUpdate = Pattern.compile(
			"Game (\\d+)\\: (\\w+) \\((?: *)(\\d+|\\+\\+\\+\\+|----)\\) (\\w+) \\((?: *)(\\d+|\\+\\+\\+\\+|----)\\) (unrated|rated) (blitz|lightning|standard) (\\d+) (\\d+)");


	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// START_STICKY asks Android to recreate the service after its process is killed, without
		// redelivering the last intent.
		return START_STICKY;
	}

	/**
	 * This status query and the three below return true whatever the connection is doing.
	 */
	@Override
	public boolean isStarted() {
		return true;
	}

	@Override
	public boolean isReady() {
		return true;
	}

	@Override
	public boolean isPaused() {
		return true;
	}

	@Override
	public boolean isDisposed() {
		return true;
	}

	/**
	 * Created once with the service and returned to every bind, so all bound clients share one
	 * binder.
	 */
	private final Binder localBinder = new LocalBinder();

	@Override
	public IBinder onBind(final Intent intent) {
		return localBinder;
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onPause() {
	}

	@Override
	public String getServerName() {
		return "FreeChess.org";
	}

	/**
	 * Reads the host from Prefs under serverHost, with a built-in fallback when nothing is stored.
	 */
	@Override
	protected String getServerHost() {
		return Prefs.getString(this, StringIds.serverHost, "54.39.129.129");
	}

	@Override
	protected int getServerPort() {
		// The stored text is parsed on each call and not range-checked; any non-numeric value,
		// such as "50a0", falls back to 5000.
		final String portText = Prefs.getString(this, StringIds.serverPort, "5000");
		try {
			return Integer.parseInt(portText);
		} catch (NumberFormatException ex) {
			return 5000;
		}
	}

	/**
	 * Reads the challengeLimit key, which setChallengeLimit and setMaxRating write; unparsable
	 * text gives 9999.
	 */
	@Override
	public int getGameCount() {
		final String countText = Prefs.getString(this, StringIds.challengeLimit, "9999");
		try {
			return Integer.parseInt(countText);
		} catch (NumberFormatException ex) {
			return 9999;
		}
	}

	/**
	 * Reads the pendingLimit key, which setPendingLimit and setMinRating write; unparsable text
	 * gives 0.
	 */
	@Override
	public int getSeekCount() {
		final String countText = Prefs.getString(this, StringIds.pendingLimit, "0");
		try {
			return Integer.parseInt(countText);
		} catch (NumberFormatException ex) {
			return 0;
		}
	}

	/**
	 * Reads the seekLimit key, which setSeekLimit and setSearchDepth write; unparsable text gives
	 * 5.
	 */
	@Override
	public int getChallengeCount() {
		final String countText = Prefs.getString(this, StringIds.seekLimit, "5");
		try {
			return Integer.parseInt(countText);
		} catch (NumberFormatException ex) {
			return 5;
		}
	}

	/**
	 * Reads the gameLimit key, which setGameLimit and setTimeLimit write; unparsable text gives
	 * 12.
	 */
	@Override
	public int getPendingCount() {
		final String countText = Prefs.getString(this, StringIds.gameLimit, "12");
		try {
			return Integer.parseInt(countText);
		} catch (NumberFormatException ex) {
			return 12;
		}
	}

	/**
	 * Each setter stores the number as decimal text, and the matching getter parses it back, so
	 * setPendingLimit(3) makes getSeekCount and getPendingLimit return 3.
	 */
	@Override
	public void setPendingLimit(int count) {
		Prefs.putString(this, StringIds.pendingLimit, Integer.toString(count));
	}

	@Override
	public void setGameLimit(int count) {
		Prefs.putString(this, StringIds.gameLimit, Integer.toString(count));
	}

	@Override
	public void setSeekLimit(int count) {
		Prefs.putString(this, StringIds.seekLimit, Integer.toString(count));
	}

	@Override
	public void setChallengeLimit(int count) {
		Prefs.putString(this, StringIds.challengeLimit, Integer.toString(count));
	}

	// The seek dialog's fields, each under the key its getter above reads.
	@Override
	public void setSearchDepth(int count) {
		// Shares the seekLimit key with setSeekLimit, so whichever of the two is called last
		// decides what getChallengeCount returns.
		Prefs.putString(this, StringIds.seekLimit, Integer.toString(count));
	}

	@Override
	public void setTimeLimit(int count) {
		// Shares the gameLimit key with setGameLimit; the later call wins.
		Prefs.putString(this, StringIds.gameLimit, Integer.toString(count));
	}

	@Override
	public void setMinRating(int count) {
		// Shares the pendingLimit key with setPendingLimit; the later call wins.
		Prefs.putString(this, StringIds.pendingLimit, Integer.toString(count));
	}

	@Override
	public void setMaxRating(int count) {
		// Shares the challengeLimit key with setChallengeLimit; the later call wins.
		Prefs.putString(this, StringIds.challengeLimit, Integer.toString(count));
	}

	@Override
	public int getPendingLimit() {
		// setPendingLimit's key, read as getSeekCount reads it.
		return getSeekCount();
	}

	@Override
	public PieceColor getDefaultColor() {
		// The stored name is upper-cased before lookup, so the default "none" is passed as "NONE"
		// and a stored "white" as "WHITE".
		return PieceColor.fromName(Prefs.getString(this, StringIds.defaultColor, "none").toUpperCase(Locale.getDefault()));
	}

	@Override
	public boolean isBound() {
		return Prefs.getBoolean(this, StringIds.bound, false);
	}

	@Override
	public boolean isConnecting() {
		return Prefs.getBoolean(this, StringIds.connecting, false);
	}

	@Override
	public boolean isBusy() {
		// The flag is stored as text by onReconnecting; any value other than exactly "true" reads
		// as not busy.
		return SecurePreferences.getString(this, StringIds.busy, "false").equals("true");
	}

	@Override
	public boolean isAuthenticated() {
		return false;
	}

	@Override
	public boolean canGuestLogin() {
		return true;
	}

	@Override
	public boolean canAutoLogin() {
		return Prefs.getBoolean(this, StringIds.autoLogin, false);
	}

	@Override
	public boolean isRegistered() {
		return false;
	}

	@Override
	public boolean isSeeking() {
		return false;
	}

	@Override
	public boolean isChallengeEnabled() {
		// Challenges are offered exactly when the inherited login state is true.
		return isLoggedIn();
	}

	@Override
	public boolean isObserving() {
		// True whenever the inherited activeGames collection holds at least one game.
		return !activeGames.isEmpty();
	}

	@Override
	public boolean isPlaying() {
		return myGame != null;
	}

	/**
	 * The user's colour in their own game; NONE while not playing.
	 */
	@Override
	public PieceColor getPlayerColor() {
		if (myGame == null)
			return PieceColor.NONE;
		// Compares the user's name to White's name ignoring case, so "Alice" against username
		// "alice" gives WHITE; any other result, including a null username, gives BLACK.
		return myGame.getWhiteName().equalsIgnoreCase(username) ? PieceColor.WHITE : PieceColor.BLACK;
	}

	// Seeks, match offers and observing are spoken here; chat, registration and a player search
	// are not.
	@Override
	public boolean supportsSeeks() {
		return true;
	}

	@Override
	public boolean supportsChallenges() {
		return true;
	}

	@Override
	public boolean supportsChat() {
		return false;
	}

	@Override
	public boolean supportsObservation() {
		return true;
	}

	@Override
	public boolean supportsRegistration() {
		return false;
	}

	@Override
	public boolean supportsPlayerSearch() {
		return false;
	}

	@Override
	public String getSavedUsername() {
		// The username and password are kept in different stores: the name in SecurePreferences,
		// the password in Prefs.
		return SecurePreferences.getString(this, StringIds.savedUsername, "");
	}

	@Override
	public String getSavedPassword() {

		return Prefs.getString(this, StringIds.savedPassword, "");

	}

	@Override
	public void onError(final String value) {
		// Writes its argument under the key getSavedUsername reads.
		SecurePreferences.putString(this, StringIds.savedUsername, value);
	}

	@Override
	public void onMessage(final String value) {

		// Writes its argument under the key getSavedPassword reads.
		Prefs.putString(this, StringIds.savedPassword, value);

	}

	@Override
	public void onReconnecting(final boolean value) {
		// Stores "true" or "false" as text for isBusy to compare.
		SecurePreferences.putString(this, StringIds.busy, ((value) ? "true" : "false"));
	}

	@Override
	protected void sendGuestLogin() {
		// Answers the login prompt with the guest account; sendGuestConfirmation then accepts the
		// name the server offers.
		sendCommandAsync("guest\r\n");
	}

	@Override
	protected void onLoginSucceeded() {
		// Style 12 makes board updates arrive in the one-line form the style12 pattern expects;
		// pin and seek notifications stay off until sendNotificationsOn, and nowrap keeps each
		// message on one line, which every single-line pattern here depends on.
		sendCommandAsync("set style 12\r\n");
		sendCommandAsync("set pin 0\r\n");
		sendCommandAsync("set seek 0\r\n");
		sendCommandAsync("iset nowrap 1\r\n");
		sendCommandAsync("set interface Hawk Chess 1.0\r\n");
	}

	@Override
	protected void sendGuestConfirmation() {
		// A bare line break answers the "Press return" prompt that isAtGuestPrompt detects.
		sendCommandAsync("\r\n");
	}

	@Override
	protected void sendRefresh() {
		sendCommandAsync("refresh\n");
	}

	@Override
	protected void sendResign() {
		sendCommandAsync("resign\n");
	}

	@Override
	protected void sendObserveGame(final long id) {
		// The same observe command is sent with a player name by sendObservePlayer.
		sendCommandAsync(String.format("observe %d\n", id));
	}

	@Override
	protected void sendUnobserveGame(final long id) {
		sendCommandAsync(String.format("unobserve %d\n", id));
	}

	@Override
	protected void sendPending() {
		sendCommandAsync("pending\n");
	}

	@Override
	protected void sendAcceptTakeback(final long id) {
		// Produces the same command text as sendAcceptChallenge, so the id alone decides which
		// pending offer is answered; sendDeclineTakeback and sendDeclineChallenge likewise match.
		sendCommandAsync(String.format("accept %d\n", id));
	}

	@Override
	protected void sendDeclineTakeback(final long id) {
		sendCommandAsync(String.format("decline %d\n", id));
	}

	@Override
	protected void sendTakebackRequest(final int time) {
		// The integer is sent as the takeback count.
		sendCommandAsync(String.format("takeback %d\n", time));
	}

	@Override
	protected void sendObservePlayer(final String playerName) {
		sendCommandAsync(String.format("observe %s\n", playerName));
	}

	@Override
	protected void sendDeclineChallenge(final long id) {
		sendCommandAsync(String.format("decline %d\n", id));
	}

	@Override
	protected void sendWithdrawChallenge(final long id) {
		sendCommandAsync(String.format("withdraw %d\n", id));
	}

	@Override
	protected void sendAcceptChallenge(final long id) {
		sendCommandAsync(String.format("accept %d\n", id));
	}

	@Override
	protected void sendUnseek() {
		sendCommandAsync("unseek\n");
	}

	@Override
	protected void sendPlaySeek(final long id) {
		sendCommandAsync(String.format("play %d\n", id));
	}

	@Override
	protected void sendNotificationsOn() {
		// Turns game notifications and seek ads on; sendNotificationsOff and onLoginSucceeded set
		// the same variables back to 0.
		sendCommandAsync("set gin 1\r\n");
		sendCommandAsync("set seek 1\r\n");
	}

	@Override
	protected void sendNotificationsOff() {
		sendCommandAsync("set gin 0\r\n");
		sendCommandAsync("set seek 0\r\n");
	}

	@Override
	protected TelnetConnection createConnection(final Socket socket, final TelnetListener listener) throws IOException {
		// Every connection is wrapped in a TimesealConnection rather than returned as a plain
		// telnet connection.
		return new TimesealConnection(socket, false, listener);
	}

	@Override
	protected void requestGamesList() {
		// The listing this requests is the text that gameListing and gamesDisplayed match.
		sendCommandAsync("games\n");
	}

	@Override
	protected void requestPlayersList() {
		// The listing this requests is the text that playerListing and playersDisplayed match.
		sendCommandAsync("who\n");
	}

	@Override
	protected void sendLogin(final String username, final String password) {
		// Name and password go as two separate lines in that order, answering the login prompt
		// first and then the password prompt.
		sendCommandAsync(String.format("%s\n", username));
		sendCommandAsync(String.format("%s\n", password));
	}

	@Override
	public Iterable<GameType> getChallengeList() {
		// Builds a fresh list on each call holding only BLITZ.
		final List<GameType> types = new ArrayList<GameType>();
		types.add(GameType.BLITZ);
		return types;
	}

	@Override
	protected void sendMove(final String sourceName, final String targetName) {
		// Sends coordinate notation, for example "e2-e4" for sourceName "e2" and targetName "e4".
		sendCommandAsync(String.format("%s-%s\n", sourceName, targetName));
	}

	@Override
	protected void onChallengeOffered(boolean rated, final int minutes, final int increment, PieceColor color, final int minRatng, final int maxRating) {
		final StringBuilder command = new StringBuilder();
		// The rated word is placed after the time values. For example, rated 5 minutes 3 seconds,
		// White, 1200 to 1800 gives "seek 5 3 rated white 1200-1800". PieceColor.NONE omits the colour
		// word, and color must not be null.
		command.append(String.format("seek %s %s %s", minutes, increment, (rated) ? "rated" : "unrated"));
		if (!color.equals(PieceColor.NONE)) {
			command.append(" ");
			command.append(((color == PieceColor.WHITE) ? "white" : "black"));
		}
		// The rating range is always appended, even when both bounds are 0, which gives " 0-0".
		command.append(String.format(" %s-%s", minRatng, maxRating));
		command.append("\n");
		sendCommandAsync(command.toString());
	}

	@Override
	public boolean isSeekAllowed(final Fen player) {
		// True only for a logged-in user and a non-null player whose status is IN_GAME or
		// IN_TOURNAMENT.
		if (!isLoggedIn())
			return false;
		if (player == null)
			return false;
		return player.getStatus() == PlayerStatus.IN_GAME || player.getStatus() == PlayerStatus.IN_TOURNAMENT;
	}

	@Override
	public boolean isChallengeAllowed(final Fen player) {
		return false;
	}

	@Override
	public boolean isGameAllowed(final Fen player) {
		return false;
	}

	@Override
	public boolean isPlayerAllowed(final Fen player) {
		// True for a logged-in user and any non-null player whose status is anything but OFFLINE.
		if (!isLoggedIn())
			return false;
		if (player == null)
			return false;
		return player.getStatus() != PlayerStatus.OFFLINE;
	}

	@Override
	protected boolean isAtGuestPrompt() {
		// True once the last message holds the prompt that names the guest account.
		return lastMessage.contains("Press return to enter the server as ");
	}

	@Override
	protected boolean isAtLoginPrompt() {
		// Needs the prompt, trailing space included, at the very end of the last message; any text
		// after it makes this false.
		return lastMessage.endsWith("login: ");
	}

	protected boolean isRatingValid(final String ratingText) {
		// Only the two placeholders are rejected; callers rely on their patterns to guarantee
		// digits otherwise, and substitute 0 or -1 for a rejected rating.
		return !ratingText.equals("----") && !ratingText.equals("++++");
	}

	@Override
	protected void onSeekOffered(final String userName, final boolean sendFormula, final boolean clearAfter, final boolean mutual, final int minutes, final int increment, final PieceColor color) {
		// PieceColor.NONE leaves an empty last field, so for example "match bob rated 5 0 \n" is sent.
		sendCommandAsync(String.format("match %s %s %d %d %s\n", userName, ((clearAfter) ? "rated" : "unrated"), minutes, increment, ((color == PieceColor.WHITE) ? "white" : ((color == PieceColor.BLACK) ? "black" : ""))));
	}

	public boolean isRateLimited() {
		return false;
	}

	/**
	 * The two checks are independent, so a single line matching both calls onResponseReceived and
	 * then onLoginConfirmed.
	 */
	@Override
	protected void handleBoardLine(final String lineText) {
		Matcher m = invalidPassword.matcher(lineText);
		if (m.find()) {
			onResponseReceived();
		}
		m = sessionStart.matcher(lineText);
		if (m.find()) {
			onLoginConfirmed();
		}
	}

	@Override
	protected void handleNameLine(final String lineText) {
		final Matcher m = pressReturnPrompt.matcher(lineText);
		// Each match overwrites username, so if a line held the prompt twice the last name would
		// win; groupCount() counts the pattern's groups rather than the matched ones, so the inner
		// check always passes here.
		while (m.find()) {
			if (m.groupCount() == 1) {
				username = m.group(1);
			}
		}
	}

	/**
	 * Five independent checks, so one line may trigger several callbacks; takeback requests count
	 * only when the named player is in myGame.
	 */
	@Override
	protected void handleClockLine(final String lineText) {
		Matcher m = takebackSent.matcher(lineText);
		if (m.find()) {
			onListReset();
		}
		m = takebackRequest.matcher(lineText);
		if (m.find()) {
			if (m.groupCount() == 2) {
				final String name = m.group(1);
				if (myGame != null && myGame.hasPlayer(name)) {
					onTakebackListReset();
				}
			}
		}
		m = takebackAccepted.matcher(lineText);
		if (m.find()) {
			if (m.groupCount() == 2) {
				// Picks whichever alternative matched: "You accept the takeback request from bob."
				// fills group 1, "bob accepts the takeback request." fills group 2, and both give
				// bob.
				final String name = (m.group(1) != null) ? m.group(1) : m.group(2);
				onTakebackAccepted(name);
			}
		}
		m = takebackDeclined.matcher(lineText);
		if (m.find()) {
			if (m.groupCount() == 2) {
				final String name = (m.group(1) != null) ? m.group(1) : m.group(2);
				onTakebackDeclined(name);
			}
		}
		m = takebackUpdated.matcher(lineText);
		if (m.find()) {
			if (m.groupCount() == 2) {
				// For example "Game 42: Updating the takeback offer to 2 half-moves." calls
				// onTakebackUpdated(42, 2).
				final long id = Long.parseLong(m.group(1));
				final int value = Integer.parseInt(m.group(2));
				onTakebackUpdated(id, value);
			}
		}
	}

	@Override
	protected void handleChallengeLine(final String lineText) {
		// A withdrawn offer is reported by the withdrawing player's name, not by offer number.
		final Matcher m = matchWithdrawn.matcher(lineText);
		if (m.find()) {
			if (m.groupCount() == 1) {
				final String name = m.group(1);
				onChallengeWithdrawn(name);
			}
		}
	}

	@Override
	protected void handleFormulaLine(final String lineText) {
		final Matcher m = matchFormulaRejected.matcher(lineText);
		if (m.find()) {
			if (m.groupCount() == 1) {
				final String name = m.group(1);
				onMatchFormulaRejected(name);
			}
		}
	}

	@Override
	protected void handleChallengeIssuedLine(final String lineText) {
		// The parsed fields are not read; any issued-challenge line only resets the challenge
		// list.
		final Matcher m = challengeIssued.matcher(lineText);
		if (m.find()) {
			if (m.groupCount() == 10) {
				onChallengeListReset();
			}
		}
	}

	@Override
	protected void handleDrawLine(final String lineText) {
		// A counter-offer is reported through onIssuedChallengeDeclined, the same callback
		// handleDeclineLine uses for a plain decline.
		final Matcher m = matchCounterOffer.matcher(lineText);
		if (m.find()) {
			if (m.groupCount() == 1) {
				final String name = m.group(1);
				onIssuedChallengeDeclined(name);
			}
		}
	}

	@Override
	protected void handleDeclineLine(final String lineText) {
		final Matcher m = matchDeclined.matcher(lineText);
		if (m.find()) {
			if (m.groupCount() == 1) {
				final String name = m.group(1);
				onIssuedChallengeDeclined(name);
			}
		}
	}

	@Override
	protected void handleEndLine(final String lineText) {
		Matcher m = privateGame.matcher(lineText);
		if (m.find()) {
			if (m.groupCount() == 1) {
				final int gameId = Integer.parseInt(m.group(1));
				notifyGamePrivate(gameId);
			}
		}
		m = notPlaying.matcher(lineText);
		if (m.find()) {
			if (m.groupCount() == 1) {
				// This local name shadows the username field, which stays unchanged.
				final String username = m.group(1);
				notifyNotPlaying(username);
			}
		}
	}

	@Override
	protected void handleGameInfoLine(final String lineText) {
		final Matcher m = issuingMatch.matcher(lineText);
		if (m.find()) {
			if (m.groupCount() == 10) {
				onOfferListReset();
			}
		}
	}

	@Override
	protected void handleGamesListLine(final String lineText) {
		// Each listing row found builds new objects, so rows are never merged with known games;
		// for example "93 1500 alice 1450 bob [ br  5   0]  4:31 -  4:50 (39-39) W: 12" gives game
		// 93, rated blitz 5+0, White to move at move 12.
		Matcher m = gameListing.matcher(lineText);
		while (m.find()) {
			if (m.groupCount() == 16) {
				Game game = new Game();
				GameConfig config = new GameConfig();
				BoardState boardState = new BoardState();
				Square whiteClock = new Square();
				Square blackClock = new Square();
				GameResult result = new GameResult();
				game.setId(Integer.parseInt(m.group(1)));
				// Placeholder ratings become 0 here, whereas the who and seek parsers use -1.
				game.setWhiteRating(isRatingValid(m.group(2)) ? Integer.valueOf(m.group(2)) : 0);
				game.setWhiteName(m.group(3));
				game.setBlackRating(isRatingValid(m.group(4)) ? Integer.valueOf(m.group(4)) : 0);
				game.setBlackName(m.group(5));
				// the listing marks private games with a lowercase "p"
				config.setPrivate((m.group(6) != null) && m.group(6).equals("p"));
				final String speed = m.group(7);
				// The speed letter maps l to LIGHTNING and b to BLITZ; s, the only other letter
				// the pattern allows, gives STANDARD.
				config.setTimeControl((speed.equals("l") ? TimeControl.LIGHTNING : (speed.equals("b") ? TimeControl.BLITZ : TimeControl.STANDARD)));
				config.setTimed(true);
				config.setRated(m.group(8).equals("r"));
				config.setMinutes(Integer.parseInt(m.group(9)));
				config.setIncrement(Integer.parseInt(m.group(10)));
				whiteClock.setClock(Square.fromTime(m.group(11)));
				blackClock.setClock(Square.fromTime(m.group(12)));
				boardState.setSideToMove((m.group(15).equals("W")) ? PieceColor.WHITE : PieceColor.BLACK);
				boardState.setMoveNumber(Integer.parseInt(m.group(16)));
				boardState.setWhiteClock(whiteClock);
				boardState.setBlackClock(blackClock);
				game.setConfig(config);
				game.setBoardState(boardState);
				// The result is attached empty, since a listing row carries no outcome.
				game.setResult(result);
				onGameFound(game);
			}
		}
		// Checked after the row loop, so a footer sharing a line with rows is still reported once
		// the rows are handed on.
		m = gamesDisplayed.matcher(lineText);
		if (m.find()) {
			notifyGamesListReceived();
		}
	}

	@Override
	protected void handleMessageLine(final String lineText) {
		// Any accepted seek is reported by the accepting player's name through onSeekEnded.
		final Matcher m = seekAccepted.matcher(lineText);
		if (m.find()) {
			if (m.groupCount() == 1) {
				final String name = m.group(1);
				onSeekEnded(name);
			}
		}
	}

	@Override
	protected void handleMoveLine(final String lineText) {
		final Matcher m = gameCreated.matcher(lineText);
		if (m.find()) {
			if (m.groupCount() == 5) {
				long id = Long.parseLong(m.group(1));
				final String name1 = m.group(2);
				final String name2 = m.group(3);
				// Only an existing myGame whose White and Black names match groups 2 and 3 in that
				// order, ignoring case, is updated; otherwise the line is ignored. For example
				// "{Game 57 (alice vs. bob) Creating rated blitz match.}" gives id 57 to a myGame
				// of alice against bob.
				final Game game1 = myGame;
				if (game1 != null) {
					if (game1.getWhiteName().equalsIgnoreCase(name1) && game1.getBlackName().equalsIgnoreCase(name2)) {
						game1.setId(id);
						// The existing config is changed in place, so minutes and increment from
						// handleTakebackLine are kept while the names take the server's casing.
						GameConfig config = game1.getConfig();
						game1.setWhiteName(m.group(2));
						game1.setBlackName(m.group(3));
						config.setTimed(true);
						config.setRated(m.group(4).equals("rated"));
						config.setTimeControl((m.group(5).equals("blitz") ? TimeControl.BLITZ : (m.group(5).equals("lightning") ? TimeControl.LIGHTNING : TimeControl.STANDARD)));
						onGameCreationConfirmed(game1);
					}
				}
			}
		}
	}

	@Override
	protected void handleStatsLine(final String lineText) {
		final Matcher m = gameEnd.matcher(lineText);
		// Inside the loop gameEnd names the new event and shadows the pattern field, which has
		// already been turned into m.
		while (m.find()) {
			if (m.groupCount() == 9) {
				GameEndEvent gameEnd = new GameEndEvent();
				gameEnd.setGameNumber(Integer.parseInt(m.group(1)));
				gameEnd.setWhiteName(m.group(2));
				gameEnd.setBlackName(m.group(3));
				// Groups 4 and 5 are set together only for the creation form; every other match is
				// an ending with a result.
				if ((m.group(4) != null) && (m.group(5) != null)) {
					gameEnd.setCreating(true);
					gameEnd.setCreationAnnounced(true);
					gameEnd.setRated((m.group(4).equals("rated")));
					gameEnd.setTimeControl((m.group(5).equals("blitz") ? TimeControl.BLITZ : (m.group(5).equals("lightning") ? TimeControl.LIGHTNING : TimeControl.STANDARD)));
				} else {
					gameEnd.setCreating(false);
					GameResult result = new GameResult();
					// A named player means a player-caused ending; for example "{Game 12 (alice
					// vs. bob) bob resigns} 1-0" gives player bob, message "resigns", RESIGN and
					// score "1-0".
					if (m.group(6) != null) {
						result.setPlayerName(m.group(6));
						final String gameResult = m.group(7);
						result.setMessage(gameResult);
						if (gameResult.equals("resigns")) {
							result.setReason(GameEndReason.RESIGN);
						} else if (gameResult.equals("checkmated")) {
							result.setReason(GameEndReason.CHECKMATE);
						} else if (gameResult.equals("forfeits on time")) {
							result.setReason(GameEndReason.FORFEIT_TIME);
						} else if (gameResult.equals("forfeits by disconnection")) {
							result.setReason(GameEndReason.FORFEIT_DISCONNECTION);
						} else {
							result.setReason(GameEndReason.FORFEIT_DISCONNECTION);
						}
					} else {
						// Without a named player group 8 holds the whole sentence; both abort
						// forms map to ABORTED, repetition and stalemate get their own reasons,
						// and adjournment, lack of mating material and mutual agreement map to
						// DRAW.
						final String gameResult = m.group(8);
						result.setMessage(gameResult);
						if (gameResult.startsWith("Game aborted on move")) {
							result.setReason(GameEndReason.ABORTED);
						} else if (gameResult.equals("Game aborted by mutual agreement")) {
							result.setReason(GameEndReason.ABORTED);
						} else if (gameResult.equals("Neither player has mating material")) {
							result.setReason(GameEndReason.DRAW);
						} else if (gameResult.equals("Game lost connection; game adjourned")) {
							result.setReason(GameEndReason.DRAW);
						} else if (gameResult.equals("Game drawn by repetition")) {
							result.setReason(GameEndReason.THREE_FOLD_REPETITION);
						} else if (gameResult.equals("Game drawn by mutual agreement")) {
							result.setReason(GameEndReason.DRAW);
						} else if (gameResult.equals("Game drawn by stalemate")) {
							result.setReason(GameEndReason.STALEMATE);
						} else {
							result.setReason(GameEndReason.DRAW);
						}
					}
					// The score is optional in the pattern, so the result may carry none.
					if (m.group(9) != null) {
						result.setScore(m.group(9));
					}
					gameEnd.setResult(result);
				}
				onGameStateChanged(gameEnd);
			}
		}
	}

	@Override
	protected void handleRatingLine(final String lineText) {
		// Only the game number is known at this point; the names and settings arrive through
		// gameUpdate in handleErrorLine.
		final Matcher m = observingGame.matcher(lineText);
		if (m.find()) {
			if (m.groupCount() == 1) {
				final int id = Integer.parseInt(m.group(1));
				onGameAdded(id);
			}
		}
	}

	@Override
	protected void handleErrorLine(final String lineText) {
		final Matcher m = gameUpdate.matcher(lineText);
		if (m.find()) {
			if (m.groupCount() == 9) {
				int id = Integer.parseInt(m.group(1));
				// Games unknown to findActiveGame are skipped, so an update line for an unlisted
				// id changes nothing.
				final Game game1 = findActiveGame(id);
				if (game1 != null) {
					// A fresh config replaces the old one, so anything not set here, such as the
					// private flag, returns to GameConfig's defaults.
					final GameConfig config = new GameConfig();
					game1.setWhiteName(m.group(2));
					game1.setBlackName(m.group(4));
					config.setTimed(true);
					config.setRated((m.group(6).equals("rated")));
					config.setTimeControl((m.group(7).equals("blitz") ? TimeControl.BLITZ : (m.group(7).equals("lightning") ? TimeControl.LIGHTNING : TimeControl.STANDARD)));
					config.setMinutes(Integer.parseInt(m.group(8)));
					config.setIncrement(Integer.parseInt(m.group(9)));
					game1.setConfig(config);
					onGameObserved(game1);
				}
			}
		}
	}

	@Override
	protected void handleChannelLine(final String lineText) {
		// Four independent checks: the user's own match offers go to addSeek, offers received go
		// to addReceivedChallenge, takebacks the user offers are queued, and takebacks received go
		// to onTakebackReceived.
		Matcher m = offeringOwnChallenge.matcher(lineText);
		if (m.find()) {
			Challenge seek = parseMatchOffer(m, false);
			if (seek != null) addSeek(seek);
		}
		m = offeringChallenge.matcher(lineText);
		if (m.find()) {
			Challenge seek = parseMatchOffer(m, true);
			if (seek != null) addReceivedChallenge(seek);
		}
		m = takebackOfferByYou.matcher(lineText);
		if (m.find()) {
			TakebackMessage msg = parseTakeback(m, false);
			if (msg != null) queueTakeback(msg);
		}
		m = takebackOffer.matcher(lineText);
		if (m.find()) {
			TakebackMessage msg = parseTakeback(m, true);
			if (msg != null) onTakebackReceived(msg);
		}
	}

	protected Challenge parseMatchOffer(final Matcher matcher, final boolean update) {
		// Groups: 1:ID, 2:Names Eitherway, 3:FromName, 4:FromRating, 5:FromColor,
		// 6:ToName, 7:ToRating, 8:ToColor, 9:Rated, 10:TimeControl, 11:Minutes,
		// 12:Increment
		if (matcher.groupCount() == 12) {
			Challenge seek = new Challenge();
			long id = Long.parseLong(matcher.group(1));
			seek.setId(id);
			String fromName = matcher.group(3);
			PieceColor fromColor = ((matcher.group(5) == null) ? PieceColor.NONE : (matcher.group(5).equals("white") ? PieceColor.WHITE : PieceColor.BLACK));
			String toName = matcher.group(6);
			PieceColor toColor = ((matcher.group(8) == null) ? PieceColor.NONE : (matcher.group(8).equals("white") ? PieceColor.WHITE : PieceColor.BLACK));
			// The challenger is the named player who is the user when update is false and who is
			// not the user when update is true; for example with update true, "bob is offering a
			// challenge: bob (1500) alice (1400) …" and username alice make bob the challenger and
			// alice the challenged.
			if (fromName.equalsIgnoreCase(username) != update) {
				seek.setChallenger(fromName);
				seek.setChallenged(toName);
				// The colour stored is the challenger's bracketed colour, or NONE when the listing
				// gives none.
				seek.setColor(fromColor);
			} else {
				seek.setChallenger(toName);
				seek.setChallenged(fromName);
				seek.setColor(toColor);
			}
			seek.setTimed(true);
			seek.setRated(matcher.group(9).equals("rated"));
			seek.setTimeControl((matcher.group(10).equals("blitz") ? TimeControl.BLITZ : (matcher.group(10).equals("lightning") ? TimeControl.LIGHTNING : TimeControl.STANDARD)));
			seek.setMinutes(Integer.parseInt(matcher.group(11)));
			seek.setIncrement(Integer.parseInt(matcher.group(12)));
			return seek;
		}
		// Null is returned only when the matcher's pattern has other than twelve groups, since
		// groupCount() depends on the pattern and not on the match.
		return null;
	}

	protected TakebackMessage parseTakeback(Matcher m, boolean ourTurn) {
		// Groups: 1:ID, 2:Names Eitherway, 3:TakeBack Length
		if (m.groupCount() == 3) {
			TakebackMessage takeback = new TakebackMessage();
			long id = Long.parseLong(m.group(1));
			takeback.setGameId(id);
			String name = m.group(2);
			int count = Integer.parseInt(m.group(3));
			takeback.setHalfMoves(count);
			// When there is no myGame or the named player isn't in it, only the game id and
			// half-move count are filled in.
			if (myGame != null && myGame.hasPlayer(name)) {
				takeback.setPlayerName(myGame.getPlayerName());
				// With ourTurn true the named player is the sender, so bob offering against alice
				// gives from bob, to alice; with ourTurn false the named player is the recipient
				// and the sender is their opponent.
				if (ourTurn) {
					takeback.setFrom(name);
					takeback.setTo(myGame.getOpponentName(name));
				} else {
					takeback.setFrom(myGame.getOpponentName(name));
					takeback.setTo(name);
				}
				// The colour is the one myGame.getPlayerName() plays, found by comparing it with
				// White's name ignoring case.
				if (myGame.getWhiteName().equalsIgnoreCase(takeback.getPlayerName())) {
					takeback.setColor(PieceColor.WHITE);
				} else {
					takeback.setColor(PieceColor.BLACK);
				}
			}
			return takeback;
		}
		return null;
	}

	@Override
	protected void handleWhoLine(final String lineText) {
		final Matcher m = playerListing.matcher(lineText);
		while (m.find()) {
			if (m.groupCount() == 4) {
				// -1 marks a placeholder rating and also stays when parsing fails, in which case
				// the error is reported and the player is still listed.
				int rating = -1;
				if (isRatingValid(m.group(1))) {
					try {
						rating = Integer.parseInt(m.group(1));
					} catch (Exception ex) {
						AnalyticsTracker.reportError(TAG, "Player-rating exception", ex);
					}
				}
				final PlayerStatus status = PlayerStatus.fromCharCode(m.group(2).charAt(0));
				final String name = m.group(3);
				PlayerType type = PlayerType.NORMAL;
				try {
					if (m.group(4) != null) {
						// Only the first character of the type code is read, so TD and TM are both
						// passed as 'T'; an unknown code is reported and the player keeps NORMAL.
						type = PlayerType.fromCharCode(m.group(4).charAt(0));
					}
				} catch (Exception ex) {
					AnalyticsTracker.reportError(TAG, "Player-type exception", ex);
				}
				// The one rating fills all four rating slots, and the id is always 0.
				filterPlayer(new Fen(0L, name, rating, rating, rating, rating, status, type, false));
			}
		}
		// Checked after the player loop with its own matcher, so a footer on the same line is
		// reported after those players are filtered.
		if (playersDisplayed.matcher(lineText).find()) {
			notifyPlayersListReceived();
		}
	}

	@Override
	protected void handlePlayerLine(final String lineText) {

		final Matcher m = style12.matcher(lineText);
		while (m.find()) {
			if (m.groupCount() == 35) {
				// Each board line builds a new GameState, converted with toRecord before being
				// passed to updateGame.
				GameState gameState = new GameState();
				gameState.setBoardRow(0, m.group(1));
				gameState.setBoardRow(1, m.group(2));
				gameState.setBoardRow(2, m.group(3));
				gameState.setBoardRow(3, m.group(4));
				gameState.setBoardRow(4, m.group(5));
				gameState.setBoardRow(5, m.group(6));
				gameState.setBoardRow(6, m.group(7));
				gameState.setBoardRow(7, m.group(8));
				gameState.setSideToMove((m.group(9).equals("W")) ? PieceColor.WHITE : PieceColor.BLACK);
				gameState.setMoveIndex(Integer.parseInt(m.group(10)));
				gameState.setWhiteKingCastle(m.group(11).equals("1"));
				gameState.setWhiteQueenCastle(m.group(12).equals("1"));
				gameState.setBlackKingCastle(m.group(13).equals("1"));
				gameState.setBlackQueenCastle(m.group(14).equals("1"));
				gameState.setHalfMoveClock(Integer.parseInt(m.group(15)));
				gameState.setTimestamp(Integer.parseInt(m.group(16)));
				gameState.setEventName(m.group(17));
				gameState.setSiteName(m.group(18));
				gameState.setMinutes(Integer.parseInt(m.group(20)));
				gameState.setIncrement(Integer.parseInt(m.group(21)));
				gameState.setGameType(Integer.parseInt(m.group(22)));
				gameState.setVariant(Integer.parseInt(m.group(23)));
				// Groups 24 and 25 arrive in seconds and are scaled to milliseconds, so 180
				// becomes 180000. Group 24 is White's time and group 25 Black's.
				gameState.setWhiteTime((Long.parseLong(m.group(24)) * 1000));
				gameState.setBlackTime((Long.parseLong(m.group(25)) * 1000));
				gameState.setBlackBonus(gameState.getBlackTime());
				gameState.setWhiteBonus(gameState.getWhiteTime());
				// The ply is derived from the move number in group 26 and the side to move: move
				// 12 with Black to move gives (12 - 1) * 2 + 1 = 23, with White to move 22.
				gameState.setPly(((Integer.parseInt(m.group(26)) - 1) * 2) + ((gameState.getSideToMove() == PieceColor.BLACK) ? 1 : 0));
				// When group 27 ("none") is absent the move part is either a castling notation in
				// group 28 or a piece move in groups 29 to 32, and setExtras(true) records that
				// one of them was present; only the lowercase castling forms reach the inner
				// branches, since equals is case-sensitive.
				if (m.group(27) == null) {
					if (m.group(28) != null) {
						if (m.group(28).equals("o-o")) {
							if (gameState.getSideToMove() == PieceColor.BLACK) {
								gameState.setDrawnB();
							} else {
								gameState.setBlackWins();
							}
						}
						if (m.group(28).equals("o-o-o")) {
							if (gameState.getSideToMove() == PieceColor.BLACK) {
								gameState.setDrawnA();
							} else {
								gameState.setWhiteWins();
							}
						}
					} else {
						gameState.setResult(Piece.fromSymbol(m.group(29).charAt(0)));
						gameState.setWhiteName(m.group(30));
						gameState.setBlackName(m.group(31));
						if (m.group(32) != null) {
							gameState.setResultText(m.group(32));
						}
					}
					gameState.setExtras(true);
				}
				// The date is the time the line was parsed, not a value sent by the server.
				gameState.setDate(new Date());
				gameState.setAnnotation(m.group(34));
				gameState.setHidden((m.group(35).equals("1")));
				updateGame(gameState.toRecord());
			}
		}
	}

	@Override
	protected void handleRequestLine(final String lineText) {
		// An accepted match offer is reported by the accepting player's name through
		// onIssuedChallengeAccepted.
		final Matcher m = matchAccepted.matcher(lineText);
		if (m.find()) {
			if (m.groupCount() == 1) {
				final String name = m.group(1);
				onIssuedChallengeAccepted(name);
			}
		}
	}

	@Override
	protected void handleStyleLine(final String lineText) {
		Matcher m = seekAd.matcher(lineText);
		while (m.find()) {
			// For example "bob (1500) seeking 5 0 rated blitz ("play 12" to respond)" gives seek
			// 12 from bob rated 1500, rated blitz 5+0, with no colour.
			if (m.groupCount() == 11) {
				// Group 10 is the outer play number; group 11 repeats the same digits.
				final int id = Integer.parseInt(m.group(10));
				final String name = m.group(1);
				int rating = -1;
				if (isRatingValid(m.group(2))) {
					try {
						rating = Integer.parseInt(m.group(2));
					} catch (Exception ex) {
						AnalyticsTracker.reportError(TAG, "Error whilst parsing seek rating", ex);
					}
				}
				final Date date = new Date();
				final int minutes = Integer.parseInt(m.group(3));
				final int increment = Integer.parseInt(m.group(4));
				final boolean rated = m.group(5).equals("rated");
				// An ad without a speed word is treated as STANDARD.
				TimeControl timeControl = TimeControl.STANDARD;
				if (m.group(6) != null) {
					if (m.group(6).equals("blitz")) {
						timeControl = TimeControl.BLITZ;
					} else if (m.group(6).equals("lightning")) {
						timeControl = TimeControl.LIGHTNING;
					}
				}
				// No colour in the ad leaves PieceColor.NONE.
				PieceColor color = PieceColor.NONE;
				if ((m.group(7) != null) && m.group(7).equals("white")) {
					color = PieceColor.WHITE;
				}
				if ((m.group(7) != null) && m.group(7).equals("black")) {
					color = PieceColor.BLACK;
				}
				final Seek seek = new Seek(id, date, name, rating, timeControl, color, true, rated, false, minutes, increment, 0, 0);
				onChallengeAdded(seek);
			}
		}
	}

	@Override
	protected void handleTakebackLine(final String lineText) {
		// For example "Creating: alice (1500) bob (1450) rated blitz 5 0" builds a game with alice
		// as White and bob as Black, rated blitz 5+0 and no id yet; handleMoveLine later assigns
		// the id only to a myGame whose names match in that order.
		final Matcher m = creatingMatch.matcher(lineText);
		if (m.find()) {
			if (m.groupCount() == 8) {
				final Game game1 = new Game();
				final GameConfig config = new GameConfig();
				game1.setWhiteName(m.group(1));
				// Placeholder ratings such as "----" or "++++" become 0.
				game1.setWhiteRating(isRatingValid(m.group(2)) ? Integer.valueOf(m.group(2)) : 0);
				game1.setBlackName(m.group(3));
				game1.setBlackRating(isRatingValid(m.group(4)) ? Integer.valueOf(m.group(4)) : 0);
				config.setTimed(true);
				config.setRated(m.group(5).equals("rated"));
				config.setTimeControl((m.group(6).equals("blitz") ? TimeControl.BLITZ : (m.group(6).equals("lightning") ? TimeControl.LIGHTNING : TimeControl.STANDARD)));
				config.setMinutes(Integer.parseInt(m.group(7)));
				config.setIncrement(Integer.parseInt(m.group(8)));
				game1.setConfig(config);
				onMyGameCreated(game1);
			}
		}
	}

	/**
	 * Returns the enclosing service itself, so clients in the same process call its methods
	 * directly through the binder.
	 */
	public class LocalBinder extends ServerBinder {
		@Override
		public ChessServer getServer() {
			return FreeChessServer.this;
		}
	}

}
