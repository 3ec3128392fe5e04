/*
 * Edits the name, author and description of an OpeningBook and shows its file name as the heading.
 * onCreate fills the fields from the book. Saving writes them back and closes the dialog, while
 * the cancel button sets a flag that isCancelled reports.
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

import app.search.OpeningBook;

public class PlayerNameDialog extends BaseDialog {

	private final OpeningBook player;

	private EditText nameInput;
	private EditText secondInput;
	private EditText thirdInput;
	/**
	 * Only the cancel button sets this flag; any other way of closing the dialog leaves it false.
	 */
	private boolean cancelled = false;

	public PlayerNameDialog(Activity activity, AppSettings settings, OpeningBook player) {
		super(activity, settings);
		this.setOwnerActivity(activity);
		this.player = player;
	}

	private void onSaveClicked(View view) {
		save();
	}

	private void onCancelClicked(View view) {
		markCancelled();
	}

	private void save() {
		// An empty name blocks saving: nothing is written and the dialog stays open.
		if (0 < nameInput.getText().length()) {
			player.setName(nameInput.getText().toString());
			player.setAuthor(secondInput.getText().toString());
			player.setDescription(thirdInput.getText().toString());
			this.dismiss();
		}
	}

	private void markCancelled() {
		cancelled = true;
		// Uses cancel() rather than dismiss() so that any cancel listener on the dialog is
		// notified before it closes.
		this.cancel();
	}

	public boolean isCancelled() {
		return cancelled;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(LayoutIds.dialog_book_info);
		this.setTitle(StringIds.book_info_title);

		TextView dialogTitle = this.findViewById(ViewIds.book_file_name);
		nameInput = this.findViewById(ViewIds.book_name);
		secondInput = this.findViewById(ViewIds.book_author);
		thirdInput = this.findViewById(ViewIds.book_description);

		Button saveButton = this.findViewById(ViewIds.book_save_button);
		Button cancelButton = this.findViewById(ViewIds.book_cancel_button);

	saveButton.setOnClickListener(v -> onSaveClicked(v));
	cancelButton.setOnClickListener(v -> onCancelClicked(v));

		// Without a book, the heading and inputs keep the contents from the layout.
		if (null != player) {
			dialogTitle.setText(player.getFileName());
			nameInput.setText(player.getName());
			secondInput.setText(player.getAuthor());
			thirdInput.setText(player.getDescription());
		}
	}

}
