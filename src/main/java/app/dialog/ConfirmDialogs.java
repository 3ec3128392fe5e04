/*
 * Shows how many downloads would be cancelled. On yes it has the selected tablebase type's manager
 * remove them, then closes the dialog and notifies the caller. No only cancels the dialog and
 * never calls back.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import app.chess.StringIds;

import java.util.List;

import tablebase.TablebaseFile;
import tablebase.Tablebase;
import tablebase.TablebaseManager;

/**
 * Confirms cancelling active tablebase downloads. On yes the downloads are removed from the
 * selected tablebase type and the callback runs.
 */
public class ConfirmDialogs {

    public interface Callback {
        void onCancelled();
    }

    public static AlertDialog buildConfirmDialog(final Context context, final List<TablebaseFile> files, final Callback callback) {
        // files.size() fills the message's format argument, so the count shown matches the list
        // that onConfirm removes.
        return new AlertDialog.Builder(context).setTitle(StringIds.tablebase_cancel_title)
                .setMessage(String.format(context.getString(StringIds.tablebase_cancel_message), files.size()))
                .setCancelable(false)
                .setPositiveButton(StringIds.yes, (dialog, which) -> onConfirm(context, files, callback, dialog))
                .setNegativeButton(StringIds.no, (dialog, which) -> dialog.cancel())
                .create();
    }

    private static void onConfirm(Context context, List<TablebaseFile> files, Callback callback, DialogInterface dialog) {
        // The selected type's manager is the one whose settings TablebaseManager reports.
        Tablebase<?> manager = (TablebaseManager.getInfo(context) == TablebaseManager.getGaviota().getConfig())
                ? TablebaseManager.getGaviota() : TablebaseManager.getSyzygy();
        // The list removed is the same one whose size the message showed.
        manager.removeDownloads(context, files);
        dialog.dismiss();
        // callback may be null; the downloads are removed and the dialog is closed either way.
        if (callback != null) {
            callback.onCancelled();
        }
    }
}
