/*
 * Checks two confirmation dialogs on a real Robolectric activity. Each test builds a dialog with a
 * callback that bumps an AtomicInteger, shows it, and presses a button through click. It then
 * asserts both the counter and that the dialog closed, so a wrong button wiring shows up as a
 * wrong count.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import tablebase.TablebaseFile;

/**
 * Confirmation dialogs shown from an activity: yes reaches the callback, no does not.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfirmDialogsTest {
	private AppCompatActivity activity;

	@Before
	public void startActivity() {
		activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
	}

	/**
	 * A button press can post the dismissal and the callback to the main looper; idling it runs
	 * them before the test asserts anything.
	 */
	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void closingAGameRunsTheCallbackOnlyOnYes() {
		AtomicInteger confirmed = new AtomicInteger();
		AlertDialog dialog = CallbackDialogFactory.createDialog(activity, confirmed::incrementAndGet);
		dialog.show();
		click(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(0, confirmed.get());
		assertFalse(dialog.isShowing());

		// A new dialog is built because the first was dismissed. The same counter carries on, so a
		// value of 1 after yes proves no proved nothing was counted.
		dialog = CallbackDialogFactory.createDialog(activity, confirmed::incrementAndGet);
		dialog.show();
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, confirmed.get());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void cancellingDownloadsAsksWithTheCountThenCallsBack() {
		TablebaseFile file = new TablebaseFile("kqk.gtb.cp4", "http://localhost/kqk.gtb.cp4", 1000, 3);
		AtomicInteger cancelled = new AtomicInteger();
		AlertDialog dialog = ConfirmDialogs.buildConfirmDialog(activity, Collections.singletonList(file), cancelled::incrementAndGet);
		dialog.show();
		// A list holding one file gives the count 1 in the message text.
		assertEquals("Cancel 1 active downloads?", shadowOf(dialog).getMessage().toString());
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, cancelled.get());
		assertFalse(dialog.isShowing());
	}
}
