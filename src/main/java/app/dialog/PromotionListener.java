/*
 * Callback that receives the piece chosen for a promotion on a square.
 */
package app.dialog;

import app.chess.game.BaseGame;

import chess.MoveType;

public interface PromotionListener {
	void onPieceSelected(BaseGame game, int square, MoveType promotion);
}
