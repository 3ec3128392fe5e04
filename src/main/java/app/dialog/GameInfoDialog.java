/*
 * Shows an incoming challenge and lets the user accept or decline it. The server comes either
 * directly through showForGame or as a key through showByKey, and findGame resolves it when a
 * button is pressed. bindInfo copies the challenger, color, minutes, increment and the timed,
 * rated and private flags into the views.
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

import model.Challenge;

public class GameInfoDialog extends BaseDialog {

	private ChessServer game;
	private Challenge info;
	private String gameKey;

	private TextView titleView;
	private TextView timeView;
	private TextView countView;
	private TextView scoreView;
	private LinearLayout extraPanel;
	private CheckBox checkOne;
	private CheckBox checkTwo;
	private CheckBox checkThree;

	public GameInfoDialog(Context context, AppSettings settings) {
		super(context, settings);
	}

	private ChessServer findGame() {
		// A server given directly wins. Otherwise the key is looked up in the connection manager
		// at click time, and that lookup may yield null.
		return (game != null) ? game : settings.getConnectionManager().getServer(gameKey);
	}

	@SuppressLint("SetTextI18n")
	private void bindInfo() {
		titleView.setText(info.getChallenger());
		timeView.setText(LabelText.getColorName(getContext(), info.getColor(), true));
		// The numbers are shown as plain decimal text, which is why the SetTextI18n lint warning
		// is suppressed on this method.
		countView.setText(Integer.valueOf(info.getMinutes()).toString());
		scoreView.setText(Integer.valueOf(info.getIncrement()).toString());
		checkOne.setChecked(info.isTimed());
		checkTwo.setChecked(info.isRated());
		checkThree.setChecked(info.isPrivate());
		// Untimed challenges hide the extra panel (minutes and increment).
		extraPanel.setVisibility(info.isTimed() ? View.VISIBLE : View.GONE);
	}

	private void onConfirmClicked(View view) {
		// The dialog closes first. The challenge is then accepted only when both a server and a
		// challenge are present; otherwise the click does nothing more.
		this.dismiss();
		ChessServer target = findGame();
		if ((target != null) && (info != null)) {
			target.acceptChallenge(info);
		}
	}

	private void onRejectClicked(View view) {
		// Same order and null checks as accepting, but the challenge is rejected.
		this.dismiss();
		ChessServer target = findGame();
		if ((target != null) && (info != null)) {
			target.rejectChallenge(info);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(LayoutIds.dialog_challenge_received);
		this.setTitle(StringIds.challenge_dialog_title);

		titleView = this.findViewById(ViewIds.challenge_title);
		timeView = this.findViewById(ViewIds.challenge_color);
		countView = this.findViewById(ViewIds.challenge_count);
		scoreView = this.findViewById(ViewIds.challenge_score);
		extraPanel = this.findViewById(ViewIds.challenge_extra_panel);
		checkOne = this.findViewById(ViewIds.challenge_rated);
		checkTwo = this.findViewById(ViewIds.challenge_hint);
		checkThree = this.findViewById(ViewIds.challenge_undo);

		Button confirmButton = this.findViewById(ViewIds.challenge_accept_button);
		Button rejectButton = this.findViewById(ViewIds.challenge_decline_button);

		confirmButton.setOnClickListener(v -> onConfirmClicked(v));
		rejectButton.setOnClickListener(v -> onRejectClicked(v));
	}

	public void showByKey(String gameKey, Challenge info) {
		// show comes before storing and binding because onCreate, which looks up the views that
		// bindInfo writes to, runs on the first show.
		super.show();
		this.gameKey = gameKey;
		this.info = info;
		bindInfo();
	}

	public void showForGame(ChessServer game, Challenge info) {
		super.show();
		this.game = game;
		this.info = info;
		bindInfo();
	}
}
