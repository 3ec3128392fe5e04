/*
 * Stores a GameSnapshot as a Bundle holding its started flag, its ply count and a nested position
 * bundle built by PositionBundler, and rebuilds it from the same keys.
 */
package app.bundle;

import android.os.Bundle;

import chess.GameSnapshot;

public class ChessBoardBundler implements BoardBundler {
    @Override
    public Bundle toBundle(GameSnapshot snapshot) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("initialised", snapshot.isStarted());
        bundle.putBundle("basePosition", PositionBundler.positionToBundle(snapshot.getPosition()));
        bundle.putInt("currentPositionIndex", snapshot.getPlyCount());

        return bundle;
    }

    @Override
    public GameSnapshot fromBundle(Bundle bundle) {
        if (bundle == null) return null;

        GameSnapshot snapshot = new GameSnapshot();
        snapshot.setStarted(bundle.getBoolean("initialised"));
        // positionFromBundle returns null when the nested bundle is missing, leaving the snapshot
        // without a position.
        snapshot.setPosition(PositionBundler.positionFromBundle(bundle.getBundle("basePosition")));
        snapshot.setPlyCount(bundle.getInt("currentPositionIndex"));

        return snapshot;
    }

    @Override
    public String getType() {
        return "ChessBoard";
    }
}
