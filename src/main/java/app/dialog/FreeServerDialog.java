/*
 * Offers to open the free chess server section, or to continue to the requested destination panel.
 * Each button navigates, marks the dialog answered and closes it. If the dialog stops without an
 * answer, for example when dismissed some other way, onStop still sends the user on to the
 * destination.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.chess.AppSettings;
import app.chess.LayoutIds;
import app.chess.StringIds;
import app.chess.ViewIds;

import app.chess.main.BaseChessActivity;

import app.category.PanelType;

public class FreeServerDialog extends BaseDialog {

	private final BaseChessActivity navigator;
	private final PanelType destination;

	private final View.OnClickListener serverListener = v -> onServerClick(v);
	private final View.OnClickListener laterListener = v -> onLaterClick(v);

	/**
	 * Set by either button so onStop does not navigate a second time.
	 */
	private boolean answered = false;

	public FreeServerDialog(Context context, AppSettings settings, BaseChessActivity navigator, PanelType destination) {
		super(context, settings);
		this.navigator = navigator;
		this.destination = destination;
	}

	private void onServerClick(View v) {
		selectFreeServer();
		dismiss();
	}

	private void onLaterClick(View v) {
		openDestination();
		dismiss();
	}

	private void selectFreeServer() {
		navigator.selectSection(PanelType.FREE_CHESS_SERVER);
		answered = true;
	}

	/**
	 * With a null destination this only marks the dialog answered.
	 */
	private void openDestination() {
		if (destination != null) {
			navigator.selectSection(destination);
		}
		answered = true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.F0);
		setTitle(StringIds.g0);
		TextView msgView = findViewById(ViewIds.X2);
		Button serverButton = findViewById(ViewIds.W2);
		Button laterButton = findViewById(ViewIds.V2);
		msgView.setText(Html.fromHtml(getContext().getString(StringIds.f0)));
		serverButton.setOnClickListener(serverListener);
		laterButton.setOnClickListener(laterListener);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (!answered) {
			openDestination();
		}
	}
}
