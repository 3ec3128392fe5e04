/*
 * Plays one tournament match as a local game with hints, editing and the in-progress state turned
 * off. The constructor takes the blitz flag and time control from the tournament settings. When
 * the game ends, the game record and both scores are reported to the tournament. toJson stores the
 * tournament name and match id, which the JSON constructor uses to find both again through
 * TournamentRegistry.
 */
package app.chess.game;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import chess.PieceColor;
import chess.GameEndReason;

import app.match.Tournament;
import app.match.TournamentLevel;
import app.match.TournamentMatch;
import app.match.TournamentRegistry;

public class TournamentChessGame extends LocalChessGame {

    private final Tournament tournament;
    private final TournamentMatch tournamentMatch;

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public boolean isInProgress() {
        return false;
    }

    @Override
    public boolean canHint() {
        return false;
    }

    @Override
    public boolean canRequestHints() {
        return false;
    }

    public TournamentChessGame(Context context, Tournament tournament, TournamentMatch tournamentMatch, Iterable<EnginePlayer> enginePlayers) {
        // The blitz flag is true only when the tournament mode equals BLITZ.
        super(context, null, enginePlayers, false, tournament.getSettings().getMode().equals(TournamentLevel.BLITZ), false, tournament.getSettings().getInitialTimeMin(), tournament.getSettings().getIncrementTimeSec());
        this.tournament = tournament;
        this.tournamentMatch = tournamentMatch;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject data = super.toJson();
        data.put("class", "TournamentChessGame");
        data.put("tournamentId", tournament.getName());
        data.put("tournamentMatchId", tournamentMatch.getId());
        return data;
    }


    @Override
    protected String getEventName() {
        return tournament.getSettings().getName();
    }


    @Override
    protected void endGame(GameEndReason reason, PieceColor winner) {
        super.endGame(reason, winner);
        // Reports after the base class has ended the game, passing its current whiteScore and
        // blackScore.
        tournament.recordResult(tournamentMatch, createGameRecord(), whiteScore, blackScore);

    }

    @Override
    protected String getRoundName() {
        return Integer.toString(tournamentMatch.getRound());
    }

    public TournamentMatch getTournamentMatch() {
        return tournamentMatch;
    }

    public Tournament getTournament() {
        return tournament;
    }

    public TournamentChessGame(Context context, JSONObject data) throws JSONException {
        super(context, data);
        // The stored tournamentId holds the tournament name, so the lookup is by name.
        tournament = TournamentRegistry.findByName(context, data.getString("tournamentId"));
        tournamentMatch = tournament.getMatch(data.getString("tournamentMatchId"));
    }

}
