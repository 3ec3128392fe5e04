/*
 * Asks before downloading a set of tablebase files to a location, showing their count and total
 * size. OK registers the files with TablebaseManager and reports the result through Callback;
 * Cancel closes the dialog without calling back. The anonymous listeners only forward to the
 * static handlers.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;

import app.chess.StringIds;

import java.util.List;

import tablebase.TablebaseFile;
import tablebase.TablebaseManager;

public class DownloadConfirmDialogs {
    /**
     * Builds a confirmation showing the file count and the total size in whole MiB. For example,
     * files of 3,000,000 and 1,500,000 bytes give 4,500,000 / 1,048,576 = 4. Sizes under 1 MiB
     * show as 0.
     */
    public static AlertDialog buildConfirmDialog(final Context context, final List<TablebaseFile> files, final Uri uri, final boolean daily, final Callback callback) {
        int fileCount = files.size();
        // The sum is a long because several large files can add up past the int range.
        long totalSize = 0;
        for (TablebaseFile f : files) {
            totalSize += f.getSize();
        }
        // Not cancelable, so back or an outside tap cannot dismiss it. Only the two buttons close
        // it.
        return new AlertDialog.Builder(context).setTitle(StringIds.tablebase_confirm_title).setMessage(String.format(context.getString(StringIds.tablebase_confirm_message), fileCount, Long.valueOf(totalSize / 1048576))).setCancelable(false).setPositiveButton(StringIds.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                DownloadConfirmDialogs.onConfirm(context, files, uri, daily, callback, dialogInterface, i);
            }
        }).setNegativeButton(StringIds.cancel, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                DownloadConfirmDialogs.onCancel(dialogInterface, i);
            }
        }).create();
    }

    /**
     * The dialog is dismissed only after registerFile succeeds. When it fails, or on any
     * exception, the message, which may be null, goes to onError instead of onSuccess.
     */
    private static void onConfirm(Context context, List<TablebaseFile> files, Uri path, boolean daily, Callback callback, DialogInterface dialog, int which) {
        try {
            // registerFile gets the daily flag and the target Uri as passed in. A false result is
            // reported as onError(null), with no message.
            if (!TablebaseManager.registerFile(context, files, path, daily)) {
                // callback may be null, and this is checked on every path.
                if (callback != null) {
                    callback.onError(null);
                }
                return;
            }
            dialog.dismiss();
            if (callback != null) {
                callback.onSuccess();
            }
        } catch (Exception ex) {
            if (callback != null) {
                callback.onError(ex.getMessage());
            }
        }
    }

    private static void onCancel(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * A confirm gets exactly one of onError or onSuccess, and a cancel gets neither.
     */
    public interface Callback {
        void onError(String str);

        void onSuccess();
    }
}
