/*
 * Collects the terms of a challenge to one user and hands them to sendSeekRequest on the inherited
 * settings object. onCreate finds the views, fills the colour spinner and wires the buttons and
 * the timed checkbox. showFor then stores the target server and user and presets the checkboxes
 * from that server's state. Toggling the timed checkbox overwrites the minutes and increment
 * fields and shows or hides the time row. Pressing OK reads every control, sends the request and
 * closes the dialog.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.chess.AppSettings;
import app.chess.LabelText;
import app.chess.LayoutIds;
import app.chess.StringIds;
import app.chess.ViewIds;
import app.chess.server.ChessServer;

import chess.PieceColor;

import model.Fen;

public class ChallengeDialog extends BaseDialog {
    private TextView userText;
    private Spinner colorSpinner;
    private TextView minutesText;
    private TextView incrementText;
    /**
     * The target of the request, together with server; both are stored by showFor and read by the
     * OK listener.
     */
    private Fen user;
    private ChessServer server;
    private LinearLayout timeLayout;
    private CheckBox timedCheck;
    private CheckBox ratedCheck;
    private CheckBox privateCheck;
    private final View.OnClickListener okListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The spinner holds the labels built in onCreate, so the selected label is turned back
            // into a colour by LabelText.parseColor.
            PieceColor color = LabelText.parseColor(ChallengeDialog.this.getContext(), (String) ChallengeDialog.this.colorSpinner.getSelectedItem());
            // Used when the minutes field is empty or is not a plain integer, since
            // Integer.parseInt throws NumberFormatException for such text; the increment falls
            // back to 0 the same way.
            int minutes = 5;
            try {
                minutes = Integer.parseInt(ChallengeDialog.this.minutesText.getText().toString());
            } catch (NumberFormatException e) {
                // keep the default
            }
            int increment = 0;
            try {
                increment = Integer.parseInt(ChallengeDialog.this.incrementText.getText().toString());
            } catch (NumberFormatException e) {
                // keep the default
            }
            ChallengeDialog.this.settings.sendSeekRequest(ChallengeDialog.this.server, ChallengeDialog.this.user, ChallengeDialog.this.timedCheck.isChecked(), ChallengeDialog.this.ratedCheck.isChecked(), ChallengeDialog.this.privateCheck.isChecked(), minutes, increment, color);
            ChallengeDialog.this.dismiss();
        }
    };
    private final View.OnClickListener cancelListener;

    public ChallengeDialog(Context context, AppSettings viewBridge) {
        super(context, viewBridge);
        this.cancelListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChallengeDialog.this.onCancelClick(v);
            }
        };
    }

    private void onCancelClick(View v) {
        dismiss();
    }

    /**
     * Runs on every change of the timed checkbox, including setChecked in showFor, so presetting
     * the box also resets both time fields: checked gives 2 and 5, unchecked gives 0 and 0.
     */
    private void onTimedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            this.minutesText.setText("2");
            this.incrementText.setText("5");
        } else {
            this.minutesText.setText("0");
            this.incrementText.setText("0");
        }
        updateTimeLayout();
    }

    private void updateTimeLayout() {
        // GONE rather than INVISIBLE, so the hidden row takes no space in the layout.
        this.timeLayout.setVisibility(this.timedCheck.isChecked() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.dialog_challenge);
        setTitle(StringIds.challenge_title);
        this.userText = findViewById(ViewIds.challenge_user);
        this.colorSpinner = findViewById(ViewIds.challenge_color);
        this.minutesText = findViewById(ViewIds.challenge_minutes);
        this.incrementText = findViewById(ViewIds.challenge_increment);
        this.timeLayout = findViewById(ViewIds.challenge_time_layout);
        this.timedCheck = findViewById(ViewIds.challenge_timed);
        this.ratedCheck = findViewById(ViewIds.challenge_rated);
        this.privateCheck = findViewById(ViewIds.challenge_private);
        Button btnOk = findViewById(ViewIds.challenge_ok);
        Button btnCancel = findViewById(ViewIds.challenge_cancel);
        // Index 0 (random) is selected first, and parseColor must recognise these same labels when
        // OK is pressed.
        String[] items = {getContext().getString(StringIds.color_random), getContext().getString(StringIds.color_white), getContext().getString(StringIds.color_black)};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext().getApplicationContext(), LayoutIds.spinner_item, items);
        adapter.setDropDownViewResource(LayoutIds.spinner_dropdown_item);
        this.colorSpinner.setAdapter(adapter);
        btnOk.setOnClickListener(this.okListener);
        btnCancel.setOnClickListener(this.cancelListener);
        this.timedCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
                ChallengeDialog.this.onTimedChanged(compoundButton, z);
            }
        });
    }

    public void showFor(ChessServer g, Fen user) {
        // show() comes first because on Android the first show() runs onCreate, which finds the
        // views that the lines below write to.
        super.show();
        this.server = g;
        this.user = user;
        // user must not be null, since getValue is called on it.
        this.userText.setText(user.getValue());
        // The box can be toggled only when isReady and isRegistered are both true; it starts
        // checked only when isReady and isPaused are.
        this.timedCheck.setEnabled(g.isReady() && g.isRegistered());
        this.timedCheck.setChecked(g.isReady() && g.isPaused());
        this.ratedCheck.setChecked(g.isStarted() && g.isBound());
        this.privateCheck.setChecked(g.isDisposed() && g.isConnecting());
        // Called explicitly because setChecked does not notify the listener when the state is
        // unchanged, so onTimedChanged may not have run.
        updateTimeLayout();
    }
}
