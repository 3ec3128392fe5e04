package app.eco;

import android.util.SparseArray;

import com.calvelix.chess.eco.ECOPosition;

/**
 * Represents a move branch made on a tree of plausible openings with indexed move children.
 */
public interface Branch extends ECOPosition {

  /**
   * Returns the set of move mapped children that can be transitioned to.
   * @return Set of move mapped children that can be transitioned to.
   */
  SparseArray<ECOPosition> getChildren();
}
