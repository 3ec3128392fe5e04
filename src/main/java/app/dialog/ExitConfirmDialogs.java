/*
 * Builds a yes/no confirmation that cannot be cancelled: yes finishes the activity and no cancels
 * the dialog.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import app.chess.AppSettings;
import app.chess.StringIds;

public class ExitConfirmDialogs {

	public static AlertDialog createExitDialog(final Context context, final AppSettings settings) {
		AlertDialog confirmDialog = new AlertDialog.Builder(context).
				setTitle(StringIds.app_name).setMessage(StringIds.exit_confirm_message).
				setCancelable(false).setPositiveButton(StringIds.yes, (dialog, id) -> onExitConfirmed(context, dialog, id)).
				setNegativeButton(StringIds.no, (dialog, id) -> onExitCancelled(dialog, id)).create();
		return confirmDialog;
	}

	private static void onExitConfirmed(Context context, DialogInterface dialog, int id) {
		// The context given to createExitDialog must be an Activity, or this cast throws
		// ClassCastException when yes is pressed.
		Activity activity = (Activity) context;
		activity.finish();
	}

	private static void onExitCancelled(DialogInterface dialog, int id) {
		dialog.cancel();
	}
}
