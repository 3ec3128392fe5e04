/*
 * Builds a list dialog for choosing a promotion piece and reports the choice, together with the
 * game and square, to a PromotionListener.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import app.chess.game.BaseGame;

import app.chess.AttrIds;
import app.chess.StringIds;

import chess.MoveType;

public class PromotionDialogs {

	public static AlertDialog createPickDialog(Context context, BaseGame game, int square, PromotionListener listener) {
		AlertDialog pickDialog = new AlertDialog.Builder(context).
				setTitle(StringIds.promotion_title).setItems(AttrIds.promotion_pieces, (dialog, which) -> onPieceChosen(listener, game, square, dialog, which)).create();
		return pickDialog;
	}

	private static MoveType indexToPiece(int index) {
		// The positions must match the order of the promotion_pieces item array: queen, rook,
		// bishop, knight. Any other index yields NORMAL.
		switch (index) {
			case 0:
				return MoveType.PROMOTE_QUEEN;
			case 1:
				return MoveType.PROMOTE_ROOK;
			case 2:
				return MoveType.PROMOTE_BISHOP;
			case 3:
				return MoveType.PROMOTE_KNIGHT;
		}
		return MoveType.NORMAL;
	}

	private static void onPieceChosen(PromotionListener listener, BaseGame game, int square, DialogInterface dialog, int which) {
		// With a null listener the choice is dropped.
		if (listener != null) {
			listener.onPieceSelected(game, square, indexToPiece(which));
		}
	}

}
