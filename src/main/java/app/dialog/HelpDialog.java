/*
 * Shows full-screen help for one panel type as HTML in a WebView. The topic given to the
 * constructor selects a string resource, which is wrapped in a body with light text and shown over
 * a fixed dark background. The Close button dismisses the dialog.
 */
package app.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import app.category.PanelType;

import app.chess.AppSettings;
import app.chess.R;

public class HelpDialog extends BaseDialog {

    /**
     * Fixed at construction, so each dialog instance shows only one topic.
     */
    private final PanelType topic;

    public HelpDialog(Activity activity, AppSettings prefs, PanelType topic) {
        super(activity, prefs);
        setOwnerActivity(activity);
        this.topic = topic;
    }

    /**
     * Maps the topic to its HTML string resource; a topic with no case of its own falls back to
     * the board-list text.
     */
    private int titleRes() {
        switch (topic) {
            case BOARDS:
                return R.string.html_boardlist;
            case CHALLENGES:
                return R.string.html_challenges;
            case ENGINES:
                return R.string.html_engines;
            case FREE_CHESS_SERVER:
                return R.string.html_freechess;
            case GAMES:
                return R.string.html_games;
            case HAWK_CHESS_SERVER:
                return R.string.html_hawkchess;
            case LIBRARIES:
                return R.string.html_libraries;
            case BOARD_SETUP:
                return R.string.html_setupboard;
            case PLAYERS:
                return R.string.html_players;
            case SEEKS:
                return R.string.html_seeks;
            default:
                return R.string.html_boardlist;
        }
    }

    private String buildHtml() {
        String htmlText = getContext().getString(titleRes());
        // The resource is inserted as raw markup, so its tags render rather than show as text.
        return String.format("<body style='color:#DDDDDD'>%s</body>", htmlText);
    }

    private void onCloseClicked(View view) {
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_panel_help);
        Window window = getWindow();
        if (window != null) {
            // Stretches the dialog to fill the screen; this is skipped when there is no window.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        WebView web = findViewById(R.id.helpPanelEntry);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing links
        // to another app.
        web.setWebViewClient(new WebViewClient());
        // Apply background color
        web.setBackgroundColor(Color.rgb(40, 40, 40));
        // Load the help text as HTML
        web.loadDataWithBaseURL("file:///android_asset", buildHtml(), "text/html", "utf-8", null);
        // Get button handler
        Button closeButton = findViewById(R.id.buttonCloseHelpPanel);
        closeButton.setOnClickListener(view -> onCloseClicked(view));
        setTitle(getContext().getString(R.string.menu_help_entry));
    }
}
