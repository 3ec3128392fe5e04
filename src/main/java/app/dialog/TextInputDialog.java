/*
 * Edits a piece of text, starting from the caller's initial value. OK passes the field's current
 * text to the optional InputListener and dismisses. Cancel calls cancel() without notifying the
 * listener, and Clear empties the field while keeping the dialog open.
 */
package app.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.chess.AppSettings;
import app.chess.R;

public class TextInputDialog extends BaseDialog {
    private TextView inputView;

    private final InputListener listener;
    /**
     * Written into the field at the end of onCreate, after the buttons are wired.
     */
    private final String initialText;

    public interface InputListener {
        void onInput(String text);
    }

    public TextInputDialog(Activity activity, AppSettings prefs, String initial, InputListener listener) {
        super(activity, prefs);
        setOwnerActivity(activity);
        this.initialText = initial;
        this.listener = listener;
    }

    private void onOkClicked(View view) {
        submit();
    }

    private void onCancelClicked(View view)
    {
        dismissCancelled();
    }

    private void onClearClicked(View view)
    {
        clearText();
    }

    private void dismissCancelled()
    {
        // Uses cancel() rather than dismiss(), so any cancel listener registered on the dialog
        // also runs.
        cancel();
    }

    private void clearText()
    {
        inputView.setText( "" );
    }

    private void submit()
    {
        // The listener gets the text exactly as typed, untrimmed, before the dialog closes.
        if(this.listener != null) {
            this.listener.onInput( this.inputView.getText().toString() );
        }
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_editplayer);
        setTitle(R.string.dlg_tags_text);

        // Referenced controls are all from the same layout file
        inputView = findViewById(R.id.editTextInput);
        Button okButton = findViewById(R.id.buttonPlrOK);
        Button cancelButton = findViewById(R.id.buttonPlrCancel);
        Button clearButton = findViewById(R.id.buttonPlrClear);

        // Button handlers
        okButton.setOnClickListener(view -> onOkClicked(view));
        cancelButton.setOnClickListener(view -> onCancelClicked(view));
        clearButton.setOnClickListener(view -> onClearClicked(view));

        // Set the initial value
        inputView.setText(initialText);
    }
}
