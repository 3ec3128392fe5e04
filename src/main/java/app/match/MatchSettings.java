package app.match;

import android.net.Uri;
import android.os.Bundle;

import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Defines the settings used to configure a match.
 */
public interface MatchSettings {

  /**
   * Returns a bundle with the settings.
   * @return A bundle with the settings.
   */
  Bundle toBundle();

  /**
   * Returns true if the configuration contains the specified engine configuration; otherwise false.
   * @param engine Engine configuration being checked.
   * @return True if the configuration contains the specified engine configuration; otherwise false.
   */
  boolean hasEngine(final EngineConfig engine);

  /**
   * Returns a collection of engine configurations associated with this Match.
   * @return A collection of engine configurations associated with this Match.
   */
  Collection<EngineConfig> getEngines();

  /**
   * Returns the configured maximum depth a search is allowed to search for in this match.
   * @return The configured maximum depth a search is allowed to search for in this match.
   */
  int getMaxDepth();

  /**
   * Returns the configured maximum nodes a search is allowed to analyse in this match.
   * @return The configured maximum nodes a search is allowed to analyse in this match.
   */
  int getMaxNodes();

  /**
   * Returns the configured maximum think time a search is allowed to spend searching a move in
   * this match.
   * @return The configured maximum think time per move in this match.
   */
  int getMaxThinkTime();

  /**
   * Returns the level the match is played at.
   * @return The level the match is played at.
   */
  TournamentLevel getMode();

  /**
   * Returns the name assigned to the settings.
   * @return The name assigned to the settings.
   */
  String getName();

  /**
   * Returns the initial game time in minutes.
   * @return The initial game time in minutes.
   */
  int getInitialTimeMin();

  /**
   * Returns the time increment in seconds.
   * @return The time increment in seconds.
   */
  int getIncrementTimeSec();

  /**
   * Returns the number of rounds to play in this match.
   * @return The number of rounds to play in this match.
   */
  int getRounds();

  /**
   * Returns true if ponder is enabled for the engines in the current match.
   * @return True if ponder is enabled for the engines in the current match.
   */
  boolean isPonder();

  /**
   * Returns the move count used to adjudicate drawn games.
   * @return The move count used to adjudicate drawn games.
   */
  int getAdjudicateDrawMoves();

  /**
   * Returns the score used to adjudicate lost games.
   * @return The score used to adjudicate lost games.
   */
  int getAdjudicateLossScore();

  /**
   * Returns true if endgame tables are to be used.
   * @return True if endgame tables are to be used.
   */
  boolean isUseEndGameTables();

  /**
   * Returns the URI of the PGN file games are saved to.
   * @return The URI of the PGN file games are saved to.
   */
  Uri getPgnUri();

  /**
   * Returns a JSON representation of these match settings.
   */
  JSONObject toJson() throws JSONException;

  /**
   * Returns the mode in which the rounds are played.
   * @return The mode in which the rounds are played.
   */
  TournamentMode getRoundType();
}
