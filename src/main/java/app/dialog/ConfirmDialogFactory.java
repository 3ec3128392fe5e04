/*
 * Builds a non-cancelable yes/no prompt about resigning. The positive button calls
 * resignIfInProgress on the given game, and the negative button cancels the dialog without
 * touching the game.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import app.chess.R;

import app.chess.game.BaseGame;

public class ConfirmDialogFactory {
    /**
     * Whether a game is actually running is left for resignIfInProgress to decide.
     */
    private static void onYes(BaseGame appMan, DialogInterface dlg, int whichBtn) {
        appMan.resignIfInProgress();
    }

    private static void onNo(DialogInterface dlg, int whichBtn) {
        dlg.cancel();
    }

    public static AlertDialog createDialog(Context context, BaseGame appMan) {
        AlertDialog.Builder bldr = new AlertDialog.Builder(context);
        bldr.setMessage(R.string.prompt_resign_game).setCancelable(false).setPositiveButton(R.string.answer_pos_forfeit,
                (dlg, whichBtn) -> onYes(appMan, dlg, whichBtn))
                .setNegativeButton(R.string.answer_neg_continue, (dlg, whichBtn) -> onNo(dlg, whichBtn));
        return bldr.create();
    }
}
