package app.eco;

import com.calvelix.chess.eco.ECOPosition;

/**
 * Represents a position in a tree of possible opening moves.
 */
public interface OpeningPosition extends ECOPosition {

  /**
   * Returns the white value recorded for this position, if present.
   * @return The white value recorded for this position, if present.
   */
  String getWhite();

  /**
   * Returns the ECO opening code recorded for this position, if present.
   * @return The ECO opening code recorded for this position, if present.
   */
  String getCode();

  /**
   * Returns the black value recorded for this position, if present.
   * @return The black value recorded for this position, if present.
   */
  String getBlack();
}
