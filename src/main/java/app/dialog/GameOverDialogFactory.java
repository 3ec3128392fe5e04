/*
 * Builds the non-cancelable end-of-game prompt about analysis against the AI opponent. The message
 * variant is chosen by the opponent's takeback value and formatted with the AI player's name. Yes
 * calls tryPauseAnalysis and No calls tryResumeAnalysis on the game.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import app.chess.R;

import app.chess.game.BaseGame;

public class GameOverDialogFactory {
    private static void onYes(BaseGame appMan, DialogInterface dlg, int whichBtn) {
        appMan.tryPauseAnalysis();
    }

    private static void onNo(BaseGame appMan, DialogInterface dlg, int whichBtn) {
        appMan.tryResumeAnalysis();
    }

    public static AlertDialog createDialog(Context context, BaseGame appMan) {
        AlertDialog.Builder bldr = new AlertDialog.Builder(context);
        String engineName = appMan.getAiPlayerName();
        String promptString;
        // Only a takeback value of exactly 1 selects the second prompt; any other value, 0
        // included, uses the first.
        if (appMan.getTakeback(appMan.getOpponentColor()) == 1)
            promptString = context.getString(R.string.prompt_analyze_opp2, engineName);
        else
            promptString = context.getString(R.string.prompt_analyze_opp, engineName);
        bldr.setTitle(R.string.title_game_over).setMessage(promptString).setCancelable(false).setPositiveButton(R.string.yes,
                (dlg, whichBtn) -> onYes(appMan, dlg, whichBtn))
                .setNegativeButton(R.string.no, (dlg, whichBtn) -> onNo(appMan, dlg, whichBtn));
        return bldr.create();
    }
}
