package app.match;

import java.util.Collection;

import chess.GameResult;

/**
 * Collection of engine statistics for the tournament.
 */
public interface EngineResult {

  /**
   * Returns the specified opponent's engine configuration.
   * @return The specified opponent's engine configuration.
   */
  EngineConfig getEngine();

  /**
   * Returns the match's engine score achieved over this opponent.
   * @return The match's engine score achieved over this opponent.
   */
  float getScore();

  /**
   * Returns the number of games scored against this opponent.
   * @return The number of games scored against this opponent.
   */
  float getGameCount();

  /**
   * Returns the games played in this encounter with the opponent.
   * @return The games played in this encounter with the opponent.
   */
  Collection<GameResult> getGames();
}
