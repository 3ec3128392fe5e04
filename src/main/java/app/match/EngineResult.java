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
   * Returns the match's draw rate achieved over this opponent.
   * @return The match's draw rate achieved over this opponent.
   */
  float getDrawRate();

  /**
   * Returns the games played in this encounter with the opponent.
   * @return The games played in this encounter with the opponent.
   */
  Collection<GameResult> getGames();
}
