package app.bundle;

import android.os.Bundle;

import chess.GameSnapshot;

/**
 * Round-trips a snapshot through a Bundle; the getType name is what BoardBundlerFactory.ofName
 * looks up.
 */
public interface BoardBundler {
    /**
     * @return a bundled version of the provided board
     */
    Bundle toBundle(GameSnapshot snapshot);

    /**
     * Recreates the board from the provided bundle
     */
    GameSnapshot fromBundle(Bundle bundle);

    /**
     * Returns the name of the bundler
     */
    String getType();
}
