/*
 * Covers the app shell dialogs: help, exit confirmation, a two-button message and the start-up
 * tips. Each test shows a dialog on a fresh Robolectric activity and presses a button through
 * click. It then checks the effect: the loaded HTML, the activity finishing, the listener
 * counters, or a stored preference.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

import app.category.PanelType;
import app.chess.AppSettings;
import app.chess.Prefs;
import app.chess.R;
import app.chess.StringIds;
import app.chess.ViewIds;
import app.infodialog.DetailInfoDialog;

/**
 * Help, exit, the licence message and the start-up tips.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellDialogsTest {
	private AppCompatActivity activity;
	private final Recording<AppSettings> settings = new Recording<>(AppSettings.class, null);

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
	}

	/**
	 * Idling the main looper lets posted click handlers and dismissals finish before the asserts.
	 */
	private static void click(View button) {
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void helpShowsTheSectionText() {
		HelpDialog dialog = new HelpDialog(activity, settings.proxy, PanelType.LIBRARIES);
		dialog.show();
		WebView web = dialog.findViewById(R.id.helpPanelEntry);
		// The help text is loaded as data with a base URL, so the shadow's last such load holds
		// the HTML. The first assert argument prints that HTML if the phrase is missing.
		String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("Import a PGN file"));
		click(dialog.findViewById(R.id.buttonCloseHelpPanel));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void exitAnsweredYesFinishesTheActivity() {
		AlertDialog dialog = ExitConfirmDialogs.createExitDialog(activity, settings.proxy);
		dialog.show();
		// No must leave the activity running. A new dialog is built for yes because the first one
		// was dismissed.
		click(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
		assertFalse(activity.isFinishing());
		dialog = ExitConfirmDialogs.createExitDialog(activity, settings.proxy);
		dialog.show();
		click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void licenceMessageReportsTheAnswer() {
		AtomicInteger confirmed = new AtomicInteger();
		AtomicInteger declined = new AtomicInteger();
		MessageDialog.ChoiceListener listener = new MessageDialog.ChoiceListener() {
			@Override
			public void onConfirm() {
				confirmed.incrementAndGet();
			}

			@Override
			public void onDecline() {
				declined.incrementAndGet();
			}
		};
		MessageDialog dialog = new MessageDialog(activity, settings.proxy, StringIds.detailInfoDialogBody, null, listener);
		dialog.show();
		// Cancel must call only onDecline; the two counters show exactly one callback ran.
		click(dialog.findViewById(R.id.btn_dialog_cancel_action));
		assertEquals(0, confirmed.get());
		assertEquals(1, declined.get());
		// The same dialog is shown again after cancel, so it must be reusable.
		dialog.show();
		click(dialog.findViewById(R.id.btn_dialog_confirm_action));
		assertEquals(1, confirmed.get());
	}

	@Test
	public void tipsCheckboxStartsOffAndTickingItIsStored() {
		DetailInfoDialog dialog = new DetailInfoDialog(activity, settings.proxy, false);
		dialog.show();
		CheckBox show = dialog.findViewById(ViewIds.infoDialogCheckBox);
		assertFalse(show.isChecked());
		show.setChecked(true);
		click(dialog.findViewById(ViewIds.infoDialogSecondaryButton));
		// The read's default is false, so only a stored true passes.
		assertTrue(Prefs.getBoolean(activity, StringIds.infoDialogCheckBoxKey, false));
		assertFalse(dialog.isShowing());
	}
}
