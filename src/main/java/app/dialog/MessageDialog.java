/*
 * Shows a full-screen message with Confirm and Decline buttons. The text comes from a string
 * resource in which the ${MESSAGE} placeholder is replaced by the caller's message. It is rendered
 * as HTML in a WebView. Either button reports to the optional ChoiceListener and then dismisses.
 */
package app.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;

import app.chess.AppSettings;
import app.chess.R;

public class MessageDialog extends BaseDialog {

    private final String message;
    /**
     * Resource id of the template that buildHtml reads once, during onCreate.
     */
    private final int messageRes;

    // Dialog response
    protected ChoiceListener callback;

    /**
     * One of the two methods runs per button press, before the dialog closes.
     */
    public interface ChoiceListener {
        void onConfirm();
        void onDecline();
    }

    public MessageDialog(Activity activity, AppSettings prefs, int messageRes, String message, ChoiceListener callback) {
        super(activity, prefs);
        setOwnerActivity(activity);
        this.callback = callback;
        this.messageRes = messageRes;
        this.message = message;
    }

    private String buildHtml() {
        String text = getContext().getString(messageRes);
        // Inline replacements
        if(message != null)
        {
            // Every occurrence of the placeholder is replaced; with a null message the placeholder
            // stays in the text as written.
            text = text.replace("${MESSAGE}", message);
        }
        return String.format("<div style='color:#DDDDDD'>%s</div>", text);
    }

    private void onConfirmClicked(View v) {
        if (callback != null) {
            callback.onConfirm();
        }
        dismiss();
    }

    private void onDeclineClicked(View v) {
        if (callback != null) {
            callback.onDecline();
        }
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getContext().getString(R.string.dlg_message_title));
        // The left-icon feature is requested before setContentView, and the icon is set only after
        // the request, as the window feature calls require.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        // Define view resources
        setContentView(R.layout.dlg_message);
        // Get an image asset and set it
        setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_dialog_info);
        // Discover controls
        WebView lblHelpView = findViewById(R.id.web_dialog_message);
        Button btnConfirm = findViewById(R.id.btn_dialog_confirm_action);
        Button btnDecline = findViewById(R.id.btn_dialog_cancel_action);
        // Apply background color
        lblHelpView.setBackgroundColor( Color.rgb(40, 40, 40) );
        // Load the message as HTML
        lblHelpView.loadDataWithBaseURL("file:///android_asset", buildHtml(), "text/html", "utf-8", null);
        // Button handlers
        btnConfirm.setOnClickListener(view -> onConfirmClicked(view));
        btnDecline.setOnClickListener(view -> onDeclineClicked(view));
        // Sizing runs last, after the content is set; a null window skips it.
        Window window = getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }
}
