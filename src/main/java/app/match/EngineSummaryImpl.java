package app.match;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Engine result summary for the tournament.
 */
public class EngineSummaryImpl implements EngineSummary {

  private final EngineConfig engine;
  private final float score;
  private final float gameCount;
  private final List<EngineResult> results;

  /**
   * Constructor.
   * @param engine Engine config.
   * @param score Engine score.
   * @param gameCount Number of scored games.
   * @param results Engine results.
   */
  public EngineSummaryImpl(
      final EngineConfig engine,
      final float score,
      final float gameCount,
      final Collection<EngineResult> results) {

    this.engine = engine;
    this.score = score;
    this.gameCount = gameCount;
    // Copies the opponent results at construction, so later changes to the source collection are
    // not seen.
    this.results = new ArrayList<>(results);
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
  public Collection<EngineResult> getResults() {
    // Each call returns a new list, so changing it does not affect this summary.
    return new ArrayList<>(this.results);
  }

  @Override
  public EngineConfig getEngine() {
    return this.engine;
  }
}
