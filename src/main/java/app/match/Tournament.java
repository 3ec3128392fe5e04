package app.match;

import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

import app.pgn.GameRecord;
import chess.GameResult;

/**
 * Defines the current state of a tournament.
 */
public interface Tournament {

  /**
   * Returns the current match of the tournament, if any, otherwise null.
   * @return The current match of the tournament.
   */
  TournamentMatch getCurrentPlayer();

  /**
   * Returns the tournament's current round.
   * @return The tournament's current round.
   */
  int getCurrentRound();

  /**
   * Returns the engines participating in this tournament.
   * @return The engines participating in this tournament.
   */
  Collection<EngineSummary> getEngines();

  /**
   * Returns the tournament's user-defined name.
   * @return The tournament's user-defined name.
   */
  String getName();

  /**
   * Returns the players waiting or participating in matches.
   * @return The players waiting or participating in matches.
   */
  Collection<TournamentMatch> getPlayers();

  /**
   * Returns the recorded round count for this tournament.
   * @return The recorded round count for this tournament.
   */
  int getRoundCount();

  /**
   * Returns the tournament's current running status.
   * @return The tournament's current running status.
   */
  TournamentStatus getRules();

  /**
   * Returns the tournament's configuration settings.
   * @return The tournament's configuration settings.
   */
  MatchSettings getSettings();

  /**
   * Adds a listener for tournament and match status changes.
   * @param listener The listener being added.
   */
  boolean addListener(final MatchListener listener);

  /**
   * Removes a listener for tournament and match status changes.
   * @param listener The listener being removed.
   */
  boolean removeListener(final MatchListener listener);

  /**
   * Returns a representation of the tournament's settings and state as a JSON object.
   */
  JSONObject toJson() throws JSONException;

  /**
   * Returns true if the tournament is allowed to run the specified action with its current match
   * state; otherwise false.
   * @param action Action to apply to the tournament.
   * @return True if the tournament is allowed to run the specified action; otherwise false.
   */
  boolean isAllowed(final TournamentAction action);

  /**
   * Runs the specified action on the tournament.
   * @param action Action to apply to the tournament.
   */
  void execute(final TournamentAction action);

  /**
   * Records the result of a single match.
   * @param tournamentMatch Record of the match being recorded.
   * @param gameRecord PGN record from a tournament match game.
   * @param whiteResult Recorded result from the point of view of the white engine.
   * @param blackResult Recorded result from the point of view of the black engine.
   */
  void recordResult(
      final TournamentMatch tournamentMatch,
      final GameRecord gameRecord,
      final GameResult whiteResult,
      final GameResult blackResult);

  /**
   * Returns the tournament match with the specified ID; if no match is found, returns null.
   * @return The match with the specified ID if found; otherwise null.
   */
  TournamentMatch getMatch(final String matchId);

  /**
   * Returns the games being played per match.
   * @return The games being played per match.
   */
  int getGamesPerMatch();

  /**
   * Returns the count of total matches scheduled to run in this tournament.
   * @return The count of total matches scheduled to run in this tournament.
   */
  int getMatchCount();

  /**
   * Returns the count of matches played so far, the running one included.
   * @return The count of matches played so far.
   */
  int getPlayedCount();

  /**
   * Returns the count of matches scheduled, played ones included.
   * @return The count of matches scheduled.
   */
  int getTotalCount();

  /**
   * Returns the count of games played so far, the running one included.
   * @return The count of games played so far.
   */
  int getPlayedGameCount();

  /**
   * Returns the count of games scheduled, played ones included.
   * @return The count of games scheduled.
   */
  int getTotalGameCount();

  /**
   * Returns the tournament's unique ID, under which the registry finds it.
   * @return The tournament's unique ID.
   */
  String getId();

  /**
   * Returns the count of matches started so far, the running one included.
   * @return The count of matches started so far.
   */
  int getPlayedMatchCount();
}
