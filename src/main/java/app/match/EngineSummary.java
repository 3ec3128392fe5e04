package app.match;

import java.util.Collection;

/**
 * Collection of engine statistics for the tournament or division.
 */
public interface EngineSummary {

  /**
   * Returns the tournament engine.
   * @return The tournament engine.
   */
  EngineConfig getEngine();

  /**
   * Returns the tournament engine's total scored points for all rounds played.
   * @return The tournament engine's total scored points for all rounds played.
   */
  float getScore();

  /**
   * Returns the number of games the tournament engine has scored in all rounds played.
   * @return The number of games the tournament engine has scored in all rounds played.
   */
  float getGameCount();

  /**
   * Returns the recorded results per opponent.
   * @return The recorded results per opponent.
   */
  Collection<EngineResult> getResults();
}
