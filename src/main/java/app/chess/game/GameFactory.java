/*
 * Builds the BaseGame variants, either fresh from players and settings or from a saved JSON
 * object. The JSON path dispatches on the "class" string and gives remote games the ServerManager
 * passed at construction. GameStorage uses that path to rebuild each saved game.
 */
package app.chess.game;

import android.content.Context;

import app.chess.server.ChessServer;
import app.chess.server.ServerManager;
import app.match.Tournament;
import app.match.TournamentMatch;
import app.pgn.GameRecord;

import model.Game;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GameFactory {

    private final ServerManager remoteSource;

    public GameFactory(ServerManager remoteSource) {

        this.remoteSource = remoteSource;
    }

    public BaseGame createRemoteGame(Context context, ChessServer chessServer, Game game, boolean localTools) {

        return new RemoteChessGame(context, chessServer, game, localTools);
    }

    /**
     * Null players are left out rather than stored, so the list holds zero, one or two entries,
     * with white before black.
     */
    public BaseGame createLocalGame(Context context, String location, EnginePlayer white, EnginePlayer black,
                                    boolean flipWhenBlackToMove, boolean useOpeningBooks, boolean autoPonder,
                                    int maxVariations, int annotatedVariationCount) {

        List<EnginePlayer> players = new ArrayList<>();

        if (white != null) {
            players.add(white);
        }

        if (black != null) {
            players.add(black);
        }

        return new LocalChessGame(context, location, players, flipWhenBlackToMove, useOpeningBooks, autoPonder, maxVariations, annotatedVariationCount);
    }

    public BaseGame createLibraryGame(Context context, GameRecord gameRecord) {

        return new LibraryChessGame(context, gameRecord);
    }

    public BaseGame createAnalysisGame(Context context, BaseGame baseGame, Iterable<EnginePlayer> whitePlayers, int maxVariations) {

        return new AnalysisChessGame(context, baseGame, whitePlayers, maxVariations);
    }

    /**
     * Builds the player list the same way as createLocalGame.
     */
    public BaseGame createTournamentGame(Context context, Tournament tournament, TournamentMatch match, EnginePlayer white, EnginePlayer black) {

        List<EnginePlayer> players = new ArrayList<>();

        if (white != null) {
            players.add(white);
        }

        if (black != null) {
            players.add(black);
        }

        return new TournamentChessGame(context, tournament, match, players);
    }

    /**
     * The "class" value must name one of the five game classes; a missing key throws JSONException
     * and any other name throws a plain Exception.
     */
    public BaseGame createGameFromJson(Context context, JSONObject json) throws Exception {

        String gameType = json.getString("class");
        switch (gameType) {

            case "RemoteChessGame":

                return new RemoteChessGame(context, remoteSource, json);

            case "LocalChessGame":

                return new LocalChessGame(context, json);

            case "TournamentChessGame":

                return new TournamentChessGame(context, json);

            case "LibraryChessGame":

                return new LibraryChessGame(context, json);

            case "AnalysisChessGame":

                return new AnalysisChessGame(context, json);
        }

        throw new Exception("Unsupported game type in JSON. Class: " + gameType);
    }
}
