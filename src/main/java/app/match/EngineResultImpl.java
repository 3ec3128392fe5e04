package app.match;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import chess.GameResult;

/**
 * Result of the tournament engine.
 */
public class EngineResultImpl implements EngineResult {

  private final EngineConfig engine;
  private final float score;
  private final float gameCount;
  private final List<GameResult> games;
  private final int wins;

  /**
   * Constructor.
   * @param engine Engine config.
   * @param score Engine score.
   * @param gameCount Number of scored games.
   * @param wins Win count.
   * @param games Game results.
   */
  public EngineResultImpl(
      final EngineConfig engine,
      final float score,
      final float gameCount,
      final int wins,
      final Collection<GameResult> games) {

    this.engine = engine;
    this.score = score;
    this.gameCount = gameCount;
    this.wins = wins;
    // Copies the games, so later changes to the caller's collection do not reach this result.
    this.games = new ArrayList<>(games);
  }

  @Override
  public float getScore() {
    return this.score;
  }

  @Override
  public float getGameCount() {
    return this.gameCount;
  }

  @Override
  public EngineConfig getEngine() {
    return this.engine;
  }

  @Override
  public Collection<GameResult> getGames() {
    // Returns a new list on each call, so changes to it leave the stored games untouched.
    return new ArrayList<>(this.games);
  }
}
