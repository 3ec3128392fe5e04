/*
 * Base for the app's themed dialogs. It keeps the shared AppSettings, an AnalyticsTracker instance
 * and a Handler, and offers helpers for error alerts, toasts and progress dialogs. Every helper
 * that shows UI posts that work to the handler instead of running it inline, so subclasses may
 * call these helpers from any thread and the UI still appears on the handler's thread.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.Toast;

import app.chess.AnalyticsTracker;
import app.chess.AppSettings;
import app.chess.DefaultStyles;
import app.chess.DrawableIds;
import app.chess.LocalizedException;
import app.chess.StringIds;

public abstract class BaseDialog extends Dialog {

	private static final String TAG = BaseDialog.class.getSimpleName();

	protected final AppSettings settings;
	protected final AnalyticsTracker prefs;
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the dialog, so all
	 * posted work runs on that thread.
	 */
	protected final Handler handler = new Handler();

	public BaseDialog(Context context, AppSettings settings) {
		super(context, DefaultStyles.dialog_theme);
		this.settings = settings;
		this.prefs = AnalyticsTracker.getInstance(context);
	}

	private static void onDismissClick(DialogInterface dialog, int id) {
		dialog.dismiss();
	}

	private void showErrorMessage(String message) {
		// The alert cannot be closed by the back key or an outside touch; only the neutral OK
		// button closes it.
		AlertDialog errorDialog = new AlertDialog.Builder(this.getContext()).
				setTitle(this.getContext().getString(StringIds.app_name)).setIcon(DrawableIds.ic_dialog_error).
				setMessage(message).setCancelable(false).setNeutralButton(StringIds.ok, (dialog, id) -> onDismissClick(dialog, id)).create();
		errorDialog.show();
	}

	private void showToast(String message, int duration) {
		CharSequence text = message;
		Toast toast = Toast.makeText(this.getContext(), text, duration);
		toast.show();
	}

	protected void postErrorMessage(String message) {
		handler.post(() -> showErrorMessage(message));
	}

	protected void showMessageRes(int resourceId) {
		showMessage(this.getContext().getString(resourceId));
	}

	protected void showMessageFrom(LocalizedException error) {
		postToast(error.describe(getContext()), Toast.LENGTH_LONG);
	}

	protected void showMessage(String message) {
		postToast(message, Toast.LENGTH_LONG);
	}

	protected void postToast(String message, int duration) {
		handler.post(() -> showToast(message, duration));
	}

	/**
	 * Returns before the dialog is visible, because show is posted to the handler. The dialog has
	 * no cancel path, so the caller must dismiss it.
	 */
	protected ProgressDialog createProgressDialog(String message) {
		ProgressDialog progressDialog = new ProgressDialog(this.getContext());
		progressDialog.setTitle("");
		progressDialog.setMessage(message);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.setOnCancelListener(null);
	handler.post(progressDialog::show);
		return progressDialog;
	}
}
