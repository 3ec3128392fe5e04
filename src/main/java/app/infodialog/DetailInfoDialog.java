package app.infodialog;

import android.app.Activity;

import app.chess.AppSettings;
import app.chess.LayoutIds;
import app.chess.StringIds;

/**
 * Info dialog whose title and body each come in a short and a detailed variant, chosen by the
 * detailed flag.
 */
public class DetailInfoDialog extends InfoDialog {

	/**
	 * @param activity android Activity used as dialog owner
	 * @param appSettings shared settings (switches, etc.)
	 * @param detailed  true=detailed texts, false=short texts
	 */
	public DetailInfoDialog(Activity activity, AppSettings appSettings, boolean detailed) {
		super(activity, appSettings, detailed);
	}

	@Override
	protected int getLayoutId() { return LayoutIds.detailInfoDialog; }

	@Override
	protected String getTitleText() {
		return getContext().getString(detailed ? StringIds.detailInfoDialogTitleDetailed : StringIds.detailInfoDialogTitle);
	}

	@Override
	protected String getBodyText() {
		return getContext().getString(detailed ? StringIds.detailInfoDialogBodyDetailed : StringIds.detailInfoDialogBody);
	}

	/**
	 * No extra action; the click still saves the check box state and dismisses the dialog.
	 */
	@Override
	protected void onSecondaryAction() {
	}
}
