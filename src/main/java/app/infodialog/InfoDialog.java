package app.infodialog;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;

import app.chess.AppSettings;
import app.chess.Prefs;
import app.chess.StringIds;
import app.chess.ViewIds;

import app.dialog.BaseDialog;

/**
 * Dialog that shows an HTML text in a web view, a check box whose state is
 * stored in the preferences, and up to two buttons. Subclasses provide the
 * layout, title, body text and the action of the secondary button.
 */
public abstract class InfoDialog extends BaseDialog {

	private WebView wb;
	private CheckBox checkBox;
	// Optional: the layout may not contain it.
	private Button primaryButton;
	protected Button secondaryButton;

	// Chooses between the detailed and the short texts.
	protected boolean detailed;

	/**
	 * @param activity android Activity used as dialog owner
	 * @param appSettings shared settings (switches, etc.)
	 * @param detailed  true=detailed texts, false=short texts
	 */
	public InfoDialog(Activity activity, AppSettings appSettings, boolean detailed) {
		super(activity, appSettings);
		setOwnerActivity(activity);
		this.detailed = detailed;
	}

	// -------------------- Lifecycle --------------------

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(getTitleText());
		setContentView(getLayoutId());

		// --- wire views ---
		wb = findViewById(ViewIds.infoDialogWebView);
		checkBox = findViewById(ViewIds.infoDialogCheckBox);
		primaryButton = findViewById(ViewIds.infoDialogPrimaryButton);
		// The web view, check box and secondary button are required in every layout; only the
		// primary button may be absent.
		secondaryButton = findViewById(ViewIds.infoDialogSecondaryButton);

		// Without a WebViewClient, tapped links would open in an external browser; the default
		// client keeps navigation inside this view.
		wb.setWebViewClient(new WebViewClient());
		// Dark background behind the light text.
		wb.setBackgroundColor(Color.rgb(0x28, 0x28, 0x28));
		// The asset base URL lets relative links and images in the body resolve to files in the
		// app's assets.
		wb.loadDataWithBaseURL("file:///android_asset", buildHtml(), "text/html", "utf-8", null);

		Boolean status = loadCheckPreference();
		checkBox.setChecked(status);

		if (primaryButton!=null) {
			primaryButton.setText(getPrimaryLabel());
			primaryButton.setOnClickListener(this::onPrimaryClick);
		}
		secondaryButton.setText(getSecondaryLabel());
		secondaryButton.setOnClickListener(this::onSecondaryClick);

		// Fill the screen.
		Window w = getWindow();
		if (w != null) {
			w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
	}

	protected boolean loadCheckPreference() {
		return Prefs.getBoolean(getContext(), StringIds.infoDialogCheckBoxKey, false);
	}

	// -------------------- Body text --------------------

	/**
	 * Wraps the body text in a div with light text color.
	 */
	private String buildHtml() {
		String body = getBodyText();
		// The body is a format argument, not the format, so a percent sign in it is copied as is.
		return String.format(
				"<div style='color:#DDDDDD'>%s</div>",
				body);
	}

	// -------------------- Abstract hooks --------------------

	/** Layout resource id for this dialog. */
	protected abstract int getLayoutId();

	/** Dialog title (window caption). */
	protected abstract String getTitleText();

	/** Primary button label. */
	private String getPrimaryLabel() { return getContext().getString(StringIds.infoDialogPrimaryButton); }

	/** Secondary button label. */
	private String getSecondaryLabel() { return getContext().getString(StringIds.infoDialogSecondaryButton); }

	/** Inner body HTML. */
	protected abstract String getBodyText();

	/** Called after the secondary button dismissed the dialog. */
	protected abstract void onSecondaryAction();

	/** Called after the primary button dismissed the dialog. */
	protected void onPrimaryAction() {
	};

	private void onPrimaryClick(View v) {
		// The check box state is stored and the dialog closed before the subclass action runs, so
		// the action sees the saved preference.
		saveCheckPreference();
		dismiss();
		onPrimaryAction();
	}

	private void onSecondaryClick(View v) {
		// Same order as the primary click.
		saveCheckPreference();
		dismiss();
		onSecondaryAction();
	}

	private void saveCheckPreference() {
		// Uses the fixed key also read by loadCheckPreference, so every subclass writes one shared
		// check box state.
		Prefs.putBoolean(getContext(), StringIds.infoDialogCheckBoxKey, checkBox.isChecked());
	}
}
