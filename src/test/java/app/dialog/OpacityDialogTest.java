/*
 * Stores a value for the openings screen in landscape before the dialog opens. Each mode and
 * orientation then has its own spinner: the openings landscape one shows the stored 0.6 as 60%,
 * and an unset one shows 100%. Choosing an entry writes only that mode and orientation, leaving
 * the other orientation of the same mode at 1.0.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.board.Orientation;
import app.chess.AppSettings;
import app.chess.R;
import app.display.AppMode;
import app.display.Preferences;

/**
 * The board size dialog shows the stored sizes and stores the chosen one.
 */
@RunWith(RobolectricTestRunner.class)
public class OpacityDialogTest {

	@Test
	public void chosenBoardSizeIsStoredForItsScreenAndOrientation() {
		AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		Preferences.setOpacity(activity, AppMode.OPENINGS, Orientation.LANDSCAPE, 0.6f);
		OpacityDialog dialog = new OpacityDialog(activity, new Recording<>(AppSettings.class, null).proxy);
		dialog.show();
		// Runs anything the dialog posted while showing before the spinners are read.
		shadowOf(Looper.getMainLooper()).idle();
		Spinner editorPortrait = dialog.findViewById(R.id.opacitySpinEditBrdPort);
		assertEquals("100%", editorPortrait.getSelectedItem());
		assertEquals("60%", ((Spinner) dialog.findViewById(R.id.opacitySpinOpenBrdLand)).getSelectedItem());

		// Index 5 must read back as 0.75. The value is written on selection, with no confirm
		// button.
		editorPortrait.setSelection(5);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0.75f, Preferences.getOpacity(activity, AppMode.EDITOR, Orientation.PORTRAIT), 0.0001f);
		assertEquals(1.0f, Preferences.getOpacity(activity, AppMode.EDITOR, Orientation.LANDSCAPE), 0.0001f);
	}
}
