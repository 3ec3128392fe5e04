/*
 * Fills a fixed set of views from one Challenge and offers a single action button. showFor shows
 * the dialog, stores the server and challenge, and copies the challenge into the views through
 * bindChallenge. The button's listener later reads that stored state. When no server was passed
 * in, resolveGame asks the connection manager of the inherited settings for one by serverId.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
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

/**
 * Shows a challenge the user issued, read-only, and lets the user withdraw it.
 */
public class OfferDetailDialog extends BaseDialog {
    private TextView userText;
    private TextView colorText;
    private String serverId;
    private Challenge challenge;
    private ChessServer server;
    private TextView minutesText;
    private TextView incrementText;
    private LinearLayout timeLayout;
    private CheckBox timedCheck;
    private CheckBox ratedCheck;
    private CheckBox privateCheck;
    private final View.OnClickListener acceptListener;

    public OfferDetailDialog(Context context, AppSettings viewBridge) {
        super(context, viewBridge);
        this.acceptListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the server given to showFor, or looks one up by serverId if there is none.
                // The challenge is the user's own: the button withdraws it (the server's
                // onChallengeReceived). Withdrawal is skipped when no server or challenge is available, but the dialog
                // still closes.
                ChessServer g = OfferDetailDialog.this.resolveGame();
                if (!(g == null || OfferDetailDialog.this.challenge == null)) {
                    g.onChallengeReceived(OfferDetailDialog.this.challenge);
                }
                OfferDetailDialog.this.dismiss();
            }
        };
    }

    /**
     * Prefers the server handed to showFor; only a null server leads to the lookup by serverId,
     * and the caller treats a null result as having no server.
     */
    private ChessServer resolveGame() {
        ChessServer chessServer = this.server;
        if (chessServer != null) {
            return chessServer;
        }
        return this.settings.getConnectionManager().getServer(this.serverId);
    }

    /**
     * The lint suppression covers text that does not come from a string resource, as with the
     * minutes and increment values.
     */
    @SuppressLint({"SetTextI18n"})
    private void bindChallenge(Challenge c) {
        // c must not be null, because every line here dereferences it.
        this.userText.setText(c.getChallenged());
        this.colorText.setText(LabelText.getColorName(getContext(), c.getColor(), true));
        // Plain decimal text: for example, 3 minutes shows as "3".
        this.minutesText.setText(Integer.valueOf(c.getMinutes()).toString());
        this.incrementText.setText(Integer.valueOf(c.getIncrement()).toString());
        this.timedCheck.setChecked(c.isTimed());
        this.ratedCheck.setChecked(c.isRated());
        this.privateCheck.setChecked(c.isPrivate());
        // The time row shows only for timed challenges; the dialog is reused.
        this.timeLayout.setVisibility(c.isTimed() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.dialog_offer_detail);
        setTitle(StringIds.offer_detail_title);
        this.userText = findViewById(ViewIds.offer_user);
        this.colorText = findViewById(ViewIds.offer_color);
        this.minutesText = findViewById(ViewIds.offer_minutes);
        this.incrementText = findViewById(ViewIds.offer_increment);
        this.timeLayout = findViewById(ViewIds.offer_time_layout);
        this.timedCheck = findViewById(ViewIds.offer_timed);
        this.ratedCheck = findViewById(ViewIds.offer_rated);
        this.privateCheck = findViewById(ViewIds.offer_private);
        // Only this one button is wired; the other views only display the challenge.
        findViewById(ViewIds.offer_accept).setOnClickListener(this.acceptListener);
    }

    public void showFor(ChessServer g, Challenge challenge) {
        // show() comes before binding because the first show() runs onCreate, which finds the
        // views that bindChallenge writes to; challenge must be non-null for that binding.
        super.show();
        this.server = g;
        this.challenge = challenge;
        bindChallenge(challenge);
    }
}
