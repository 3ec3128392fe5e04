/*
 * Shows the details of a seek from a chess server, and lets the user decline it with the apply
 * button. showItem opens the dialog, stores the server, its name and the seek, and then binds the
 * seek's fields to the views. The apply button declines the stored seek on the stored server, or
 * on the server looked up by name, and closes the dialog.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.chess.AppSettings;
import app.chess.LabelText;
import app.chess.LayoutIds;
import app.chess.StringIds;
import app.chess.ViewIds;

import app.chess.server.ChessServer;

import model.Seek;

public class ItemInfoDialog extends BaseDialog {

	/**
	 * Null until showItem is called; resolveBook falls back to looking it up by name.
	 */
	private ChessServer book;
	private String name;

	private Seek stats;
	private TextView nameView;
	private TextView timeView;
	private TextView winsView;
	private TextView lossesView;
	private TextView drawsView;
	private TextView totalView;
	private LinearLayout detailsLayout;
	private CheckBox enabledCheck;
	private CheckBox repeatCheck;
	private CheckBox notifyCheck;

	private final View.OnClickListener applyListener = v -> onApply(v);

	public ItemInfoDialog(Context context, AppSettings settings) {
		super(context, settings);
	}

	private ChessServer resolveBook() {
		if (book != null) {
			return book;
		}
		return settings.getConnectionManager().getServer(name);
	}

	@SuppressLint("SetTextI18n")
	private void bindStats(Seek node) {
		nameView.setText(name);
		timeView.setText(LabelText.getColorName(getContext(), node.getColor(), true));
		winsView.setText(Integer.valueOf(node.getMinutes()).toString());
		lossesView.setText(Integer.valueOf(node.getIncrement()).toString());
		drawsView.setText(Integer.valueOf(node.getMinRating()).toString());
		totalView.setText(Integer.valueOf(node.getMaxRating()).toString());
		enabledCheck.setChecked(node.isTimed());
		repeatCheck.setChecked(node.isRated());
		notifyCheck.setChecked(node.isPrivate());
		// The detail rows are shown only for a timed seek.
		detailsLayout.setVisibility(node.isTimed() ? View.VISIBLE : View.GONE);
	}

	private void onApply(View v) {
		ChessServer currentBook = resolveBook();
		// Closes without declining when no server or seek is known.
		if (currentBook != null && stats != null) {
			currentBook.declineSeek(stats);
		}
		dismiss();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.A0);
		setTitle(StringIds.Z);
		nameView = findViewById(ViewIds.O2);
		timeView = findViewById(ViewIds.J2);
		winsView = findViewById(ViewIds.Q2);
		lossesView = findViewById(ViewIds.R2);
		drawsView = findViewById(ViewIds.L2);
		totalView = findViewById(ViewIds.K2);
		detailsLayout = findViewById(ViewIds.P2);
		enabledCheck = findViewById(ViewIds.S2);
		repeatCheck = findViewById(ViewIds.N2);
		notifyCheck = findViewById(ViewIds.M2);
		final Button applyButton = findViewById(ViewIds.T2);
		applyButton.setOnClickListener(applyListener);
	}

	public void showItem(ChessServer book, Seek stats) {
		// Shows the dialog first, so onCreate has run and the views exist before bindStats uses
		// them; book must not be null because its name is read here.
		super.show();
		this.book = book;
		this.name = book.getServerName();
		this.stats = stats;
		bindStats(stats);
	}
}
