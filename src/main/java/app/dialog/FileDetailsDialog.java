/*
 * Edits the name, author and description of a library entry in place. The fields are filled from
 * the entry in onCreate and written back on save. Cancel sets a flag that the caller can read
 * through isCancelled.
 */
package app.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.chess.AppSettings;
import app.chess.LayoutIds;
import app.chess.StringIds;
import app.chess.ViewIds;

import app.library.GameLibrary;

public class FileDetailsDialog extends BaseDialog {

	private EditText nameEdit;
	private EditText siteEdit;
	private EditText noteEdit;
	private final GameLibrary fileInfo;
	/**
	 * Stays false when the dialog is closed by saving, so callers can tell saving from cancelling.
	 */
	private boolean cancelled = false;

	public FileDetailsDialog(Activity activity, AppSettings settings, GameLibrary libItem) {
		super(activity, settings);
		setOwnerActivity(activity);
		this.fileInfo = libItem;
	}

	private void onSaveClick(View v) {
		saveFields();
	}

	private void onCancelClick(View v) {
		markCancelled();
	}

	/**
	 * With an empty name nothing is written and the dialog stays open; otherwise all three fields
	 * are copied to the entry before closing.
	 */
	private void saveFields() {
		if (nameEdit.getText().length() > 0) {
			fileInfo.setName(nameEdit.getText().toString());
			fileInfo.setAuthor(siteEdit.getText().toString());
			fileInfo.setDescription(noteEdit.getText().toString());
			dismiss();
		}
	}

	private void markCancelled() {
		cancelled = true;
		cancel();
	}

	public boolean isCancelled() {
		return cancelled;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.o0);
		setTitle(StringIds.K);
		TextView pathView = findViewById(ViewIds.K1);
		nameEdit = findViewById(ViewIds.L1);
		siteEdit = findViewById(ViewIds.H1);
		noteEdit = findViewById(ViewIds.J1);
		Button saveButton = findViewById(ViewIds.G1);
		Button cancelButton = findViewById(ViewIds.I1);
		saveButton.setOnClickListener(v -> onSaveClick(v));
		cancelButton.setOnClickListener(v -> onCancelClick(v));
		// With a null entry the fields start blank.
		if (fileInfo != null) {
			pathView.setText(fileInfo.getUri().getPath());
			nameEdit.setText(fileInfo.getName());
			siteEdit.setText(fileInfo.getAuthor());
			noteEdit.setText(fileInfo.getDescription());
		}
	}
}
