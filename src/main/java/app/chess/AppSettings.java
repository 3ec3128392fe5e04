/*
 * Declares the central game controller that screens, dialogs and tournaments call. It groups the
 * game lifecycle (listeners, the active game, starting, opening and closing games), state kept in
 * a Bundle together with the activity lifecycle hooks, the board renderer choice between GL and
 * canvas, a feature gate, and chess-server connections for seeking, observing and offers. Callers
 * depend only on these signatures.
 */
package app.chess;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import app.chess.game.BaseGame;
import app.chess.game.EnginePlayer;
import app.chess.server.ChessServer;
import app.chess.server.ServerEventListener;
import app.chess.server.ServerManager;
import app.match.Tournament;
import app.match.TournamentMatch;
import app.pgn.GameRecord;
import chess.PieceColor;
import model.Fen;
import model.Game;

/**
 * The game controller as the screens, dialogs and tournaments see it: the open games, new games of
 * every kind, the board view style, the feature gate and the server connections.
 */
public interface AppSettings {

    void addListener(GameControlListener listener);

    void removeListener(GameControlListener listener);

    BaseGame getActiveGame();

    boolean hasActiveGame();

    void setActiveGame(BaseGame game);

    Iterable<BaseGame> getGames();

    /**
     * Pairs with restoreGames: the Bundle returned here is the form restoreGames takes back.
     */
    Bundle saveState();

    void restoreGames(Bundle bundle);

    void onPause();

    void onResume();

    void onDestroy();

    void attachActivity(Activity activity);

    void detachActivity(Activity activity);

    void setError(boolean error);

    boolean checkFeatureAllowed(Context context, GameAction feature, boolean showDialog);

    /**
     * The time control is given as initial minutes and increment seconds, as the parameter names
     * state, and each side is passed as an EnginePlayer.
     */
    void startLocalGame(String fen, EnginePlayer white, EnginePlayer black, boolean randomizeColor, boolean timedGame, boolean trainingMode, int initialTimeMin, int incrementTimeSec);

    void startAnalysisGame(BaseGame originGame, Iterable<EnginePlayer> enginePlayers, int maxPlies);

    void openPgnGame(GameRecord pgn);

    BaseGame findTournamentGame(Tournament tournament, TournamentMatch tournamentMatch);

    void startTournamentGame(Tournament tournament, TournamentMatch tournamentMatch, EnginePlayer whitePlayer, EnginePlayer blackPlayer);

    boolean requestCloseActiveGame();

    boolean requestCloseGame(BaseGame game);

    boolean isGlMode();

    boolean isCanvasMode();

    void showGlView();

    void showCanvas();

    ServerManager getConnectionManager();

    boolean isConnected();

    void refreshConnections();

    void addObserver(ServerEventListener listener);

    void removeObserver(ServerEventListener listener);

    /**
     * Like startLocalGame, the clock is given as initial minutes plus an increment in seconds,
     * while the rating range is given by minRating and maxRating.
     */
    void startSeekGame(ChessServer connection, PieceColor color, boolean rated, boolean synchronous, boolean takeback, int minRating, int maxRating, int initialTimeMinutes, int incrementSeconds);

    void sendSeekRequest(ChessServer server, Fen fen, boolean rated, boolean synchronous, boolean takeback, int minRating, int maxRating, PieceColor color);

    void observeGame(ChessServer connection, Game game);

    void cancelOffer(ChessServer connection, Game game);
}
