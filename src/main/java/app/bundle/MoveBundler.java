/*
 * Converts chess moves to and from Bundles, routing Move nodes through MoveDetails: toMoveData
 * feeds moveToBundle, and the result of moveFromBundle is wrapped in a new Move.
 */
package app.bundle;

import android.os.Bundle;

import chess.Move;
import chess.MoveDetails;
import chess.MoveType;
import chess.Piece;

public class MoveBundler {

    public static Bundle moveNodeToBundle(Move node) {
        return moveToBundle(node.toMoveData());
    }

    public static Bundle moveToBundle(MoveDetails moveData) {
        Bundle bundle = new Bundle();
        bundle.putInt("from", moveData.getFromSquare());
        bundle.putInt("to", moveData.getToSquare());
        // Pieces and move types are stored as their integer values and restored with fromValue, so
        // those codes must stay stable between writing and reading.
        bundle.putInt("piece", moveData.getPiece().getValue());
        bundle.putInt("capture", moveData.getCapturedPiece().getValue());
        bundle.putInt("moveType", moveData.getMoveType().getValue());
        bundle.putString("algebraic", moveData.getNotation());
        bundle.putString("comment", moveData.getComment());
        return bundle;
    }

    public static Move moveNodeFromBundle(Bundle bundle) {
        MoveDetails moveData = moveFromBundle(bundle);
        return new Move(moveData);
    }

    public static MoveDetails moveFromBundle(Bundle bundle) {
        MoveDetails moveData = new MoveDetails();
        // Missing keys read as 0 for ints and null for strings, so a partial bundle still yields a
        // MoveDetails rather than failing at this step.
        moveData.setFromSquare(bundle.getInt("from"));
        moveData.setToSquare(bundle.getInt("to"));
        moveData.setPiece(Piece.fromValue(bundle.getInt("piece")));
        moveData.setCapturedPiece(Piece.fromValue(bundle.getInt("capture")));
        moveData.setMoveType(MoveType.fromValue(bundle.getInt("moveType")));
        moveData.setNotation(bundle.getString("algebraic"));
        moveData.setComment(bundle.getString("comment"));
        return moveData;
    }

}
