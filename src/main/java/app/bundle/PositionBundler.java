/*
 * Serialises a SearchNode tree into nested Bundles and back. positionToBundle writes the node's
 * scalar fields, its 64-square piece array, an optional move and two clock Triples, then recurses
 * into each child via childrenToBundles, so one call captures the whole subtree;
 * positionFromBundle mirrors this through childrenFromBundles. Board changes and clocks use small
 * helper bundles whose keys must match between the paired write and read methods.
 */
package app.bundle;

import android.os.Bundle;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import chess.BoardChange;
import chess.ChangeType;
import chess.PieceColor;
import chess.Piece;
import chess.SearchNode;
import chess.Triple;

public class PositionBundler {
    public static Bundle positionToBundle(SearchNode position) {
        Bundle bundle = new Bundle();
        // board section
        bundle.putIntArray("boardPieces", piecesToInts(position.getNodes()));
        // Each getter is stored under its fixed key and restored by the setter paired with that
        // key in positionFromBundle, e.g. getCount goes to castleState and comes back through
        // setCount.
        bundle.putInt("castleState", position.getCount());
        bundle.putInt("enPassantState", position.getWidth());
        bundle.putLong("repetitionState", position.getTimestamp());
        bundle.putInt("halfMoveCounter", position.getHeight());
        bundle.putString("colorToMove", position.getState().getName());
        bundle.putInt("moveNumber", position.getIndex());
        // move details
        if (position.getPlayer() != null)
            bundle.putBundle("move", MoveBundler.moveNodeToBundle(position.getPlayer()));

        // times
        if (position.getLastMove() != null)
            bundle.putBundle("whiteTime", clockToBundle(position.getLastMove()));
        // whiteTime holds getLastMove and blackTime holds getMove; positionFromBundle restores
        // them through setLastMove and setMove respectively.
        if(position.getMove() != null)
            bundle.putBundle("blackTime", clockToBundle(position.getMove()));

        // Children, like the move, clocks and changes, are written only when non-null;
        // positionFromBundle checks containsKey, so an absent part stays unset rather than
        // becoming an empty list.
        if (position.getChildren() != null)
            bundle.putParcelableArray("children", childrenToBundles(position.getChildren()));
        // board change details
        if (position.getCells() != null)
            bundle.putParcelableArray("changes", changesToBundles(position.getCells()));

        return bundle;
    }

    // changes
    private static Bundle changeToBundle(BoardChange change) {
        Bundle bundle = new Bundle();
        // The change type is stored by enum name and parsed with ChangeType.valueOf, so renaming a
        // constant makes older bundles throw IllegalArgumentException on read.
        bundle.putString("changeType", change.getType().name());
        bundle.putInt("from", change.getSquare());
        bundle.putInt("to", change.getTarget());
        bundle.putInt("fromPieceType", change.getPiece().getValue());
        bundle.putInt("toPieceType", change.getOtherPiece().getValue());
        return bundle;
    }

    private static BoardChange changeFromBundle(Bundle bundle) {
        ChangeType changeType = ChangeType.valueOf(bundle.getString("changeType"));
        int fromSquare = bundle.getInt("from");
        int toSquare = bundle.getInt("to");
        Piece fromPiece = Piece.fromValue(bundle.getInt("fromPieceType"));
        Piece toPiece = Piece.fromValue(bundle.getInt("toPieceType"));
        return new BoardChange(changeType, fromSquare, toSquare, fromPiece, toPiece);
    }

    private static Bundle[] changesToBundles(List<BoardChange> changes) {
        List<Bundle> bundles = new ArrayList<>();
        for (BoardChange change : changes)
            bundles.add(changeToBundle(change));

        return bundles.toArray(new Bundle[0]);
    }

    private static List<BoardChange> changesFromBundles(Parcelable[] parcelables) {
        List<BoardChange> changes = new ArrayList<>();
        // getParcelableArray yields Parcelable[], so each element is type-checked and non-Bundle
        // entries are skipped rather than cast.
        for (Parcelable parcel : parcelables) {
            if (parcel instanceof Bundle)
                changes.add(changeFromBundle((Bundle) parcel));
        }
        return changes;
    }

    private static Bundle[] childrenToBundles(List<SearchNode> children) {
        List<Bundle> bundles = new ArrayList<>();
        // Recurses through positionToBundle, so a tree of depth d produces bundles nested d levels
        // deep under children keys.
        for (SearchNode child : children)
            bundles.add(positionToBundle(child));

        return bundles.toArray(new Bundle[0]);
    }

    private static List<SearchNode> childrenFromBundles(Parcelable[] parcelables) {
        List<SearchNode> children = new ArrayList<>();
        for (Parcelable parcel : parcelables) {
            if (parcel instanceof Bundle)
                children.add(positionFromBundle((Bundle) parcel));
        }
        return children;
    }

    // board
    private static int[] piecesToInts(Piece[] pieces) {
        int[] intPieces = new int[64];
        for(int i = 0; i < 64; i++)
            intPieces[i] = pieces[i].getValue();

        return intPieces;
    }

    private static Piece[] intsToPieces(int[] intPieces) {
        Piece[] pieces = new Piece[64];
        for(int i = 0; i < 64; i++)
            pieces[i] = Piece.fromValue(intPieces[i]);

        return pieces;
    }

    public static SearchNode positionFromBundle(Bundle bundle) {
        // A null bundle gives null; otherwise boardPieces must be present, since intsToPieces
        // reads 64 entries unconditionally.
        if (bundle == null) return null;

        SearchNode position = new SearchNode();
        // board
        position.setNodes(intsToPieces(bundle.getIntArray("boardPieces")));
        position.setCount(bundle.getInt("castleState"));
        position.setWidth(bundle.getInt("enPassantState"));
        position.setTimestamp(bundle.getLong("repetitionState"));
        position.setHeight(bundle.getInt("halfMoveCounter"));
        position.setState(PieceColor.fromName(bundle.getString("colorToMove")));
        position.setIndex(bundle.getInt("moveNumber"));
        // move details
        if (bundle.containsKey("move"))
            position.setPlayer(MoveBundler.moveNodeFromBundle(bundle.getBundle("move")));
        // times
        if (bundle.containsKey("whiteTime"))
            position.setLastMove(clockFromBundle(bundle.getBundle("whiteTime")));
        if (bundle.containsKey("blackTime"))
            position.setMove(clockFromBundle(bundle.getBundle("blackTime")));

        if (bundle.containsKey("children"))
            position.setChildren(childrenFromBundles(bundle.getParcelableArray("children")));
        // board change details
        if (bundle.containsKey("changes"))
            position.setCells(changesFromBundles(bundle.getParcelableArray("changes")));

        return position;
    }

    public static Triple clockFromBundle(Bundle bundle) {
        // Missing clock keys read as 0, giving a Triple of zeros; the argument order first,
        // second, third matches the getters used in clockToBundle.
        long initialMillis = bundle.getLong("totalMillis");
        long remainingMillis = bundle.getLong("remainingMillis");
        long lastMoveMillis = bundle.getLong("lastMoveMillis");
        return new Triple(initialMillis, remainingMillis, lastMoveMillis);
    }

    private static Bundle clockToBundle(Triple clock) {
        Bundle bundle = new Bundle();
        bundle.putLong("totalMillis", clock.getFirst());
        bundle.putLong("remainingMillis", clock.getSecond());
        bundle.putLong("lastMoveMillis", clock.getThird());
        return bundle;
    }
}
