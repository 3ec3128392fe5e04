/*
 * Shows the server's current user name for editing. OK trims the text, closes the dialog and sends
 * the change on a new thread, showing a message if the server refuses it. Cancel only closes the
 * dialog.
 */
package app.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import app.chess.AppSettings;
import app.chess.LayoutIds;
import app.chess.StringIds;
import app.chess.ViewIds;
import app.chess.server.ChessServer;

/**
 * Changes the user name on a chess server. The change runs off the main thread, since the server
 * answers over the network.
 */
public class UsernameDialog extends BaseDialog {

	private final ChessServer server;
	private EditText nameEdit;

	public UsernameDialog(Activity activity, AppSettings settings, ChessServer server) {
		super(activity, settings);
		setOwnerActivity(activity);
		this.server = server;
	}

	private void changeUsername(String name) {
		// Runs on the worker thread. A false result shows the failure message with the name filled
		// in.
		if (!server.changeUsername(name)) {
			showMessage(getContext().getString(StringIds.username_change_failed, name));
		}
	}

	/**
	 * An empty name changes nothing and keeps the dialog open.
	 */
	private void onOkClicked(View v) {
		String name = nameEdit.getText().toString().trim();
		if (name.length() > 0) {
			dismiss();
			// The lambda captures the trimmed name, and each OK with text starts its own thread.
			new Thread(() -> changeUsername(name)).start();
		}
	}

	private void onCancelClicked(View v) {
		dismiss();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.dialog_username);
		setTitle(StringIds.username_title);
		nameEdit = findViewById(ViewIds.username_edit);
		Button okButton = findViewById(ViewIds.username_ok);
		Button cancelButton = findViewById(ViewIds.username_cancel);
		nameEdit.setText(server.getUsername());
		okButton.setOnClickListener(this::onOkClicked);
		cancelButton.setOnClickListener(this::onCancelClicked);
	}
}
