/*
 * Builds a confirmation alert with a fixed message. The positive button closes it and then runs
 * the optional callback; the negative button cancels it.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import app.chess.StringIds;

public class CallbackDialogFactory {
    public static interface Callback {
        void onConfirmed();
    }

    public static AlertDialog createDialog(Context context, Callback callback) {
        // Not cancelable, so only the two buttons can close it.
        return new AlertDialog.Builder(context)
                .setMessage(StringIds.h3)
                .setCancelable(false)
                .setPositiveButton(StringIds.S2, (di, which) -> onPositive(callback, di, which))
                .setNegativeButton(StringIds.k2, (di, which) -> onNegative(di, which))
                .create();
    }

    private static void onPositive(Callback callback, DialogInterface di, int which) {
        // Dismissed before the callback runs; a null callback just closes the dialog.
        di.dismiss();
        if (callback != null) {
            callback.onConfirmed();
        }
    }

    private static void onNegative(DialogInterface di, int which) {
        di.cancel();
    }
}
