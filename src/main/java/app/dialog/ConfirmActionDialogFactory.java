/*
 * Builds a non-cancelable alert with one acknowledgement button, so back presses and outside
 * touches cannot close it. Pressing the button runs the caller's ConfirmListener and then closes
 * the dialog.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import app.chess.R;

public class ConfirmActionDialogFactory {
    public static AlertDialog createDialog(Context context, ConfirmListener callback) {
        AlertDialog.Builder bldr = new AlertDialog.Builder(context);

        bldr.setTitle(R.string.title_remove_engine)
                .setMessage(R.string.prompt_make_prefered)
                .setCancelable(false)
                .setPositiveButton(R.string.answer_key_understood, (dlg, whichBtn) -> onConfirm(callback, dlg, whichBtn));

        return bldr.create();
    }

    /**
     * Runs the callback first and dismisses only after it returns.
     */
    private static void onConfirm(ConfirmListener callback, DialogInterface dlg, int whichBtn) {
        callback.run();
        dlg.dismiss();
    }

    public interface ConfirmListener {
        void run();
    }
}
