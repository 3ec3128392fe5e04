/*
 * Builds an abort confirmation for a game and routes its two buttons to helpers: yes asks the game
 * to abort, and no cancels the dialog.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import app.chess.game.BaseGame;

import app.chess.StringIds;

/**
 * Builds a confirm dialog that cannot be cancelled by the back key. Yes calls abortIfAllowed on the
 * game, and no cancels.
 */
public class AbortDialogFactory {
	public static AlertDialog createConfirmDialog(Context context, BaseGame game) {
		return new AlertDialog.Builder(context)
				.setMessage(StringIds.g3)
				.setCancelable(false)
				.setPositiveButton(StringIds.S2, (di, which) -> confirmAction(game, di, which))
				.setNegativeButton(StringIds.k2, (di, which) -> cancelAction(di, which))
				.create();
	}

	/**
	 * The button closes the dialog itself.
	 */
	private static void confirmAction(BaseGame game, DialogInterface di, int which) {
		// Whether the abort happens is up to abortIfAllowed; the dialog adds no check of its own.
		game.abortIfAllowed();
	}

	private static void cancelAction(DialogInterface di, int which) {
		di.cancel();
	}
}
