/*
 * Opens the book details dialog for a server book and edits it. An empty name leaves the dialog
 * open. A filled name plus an author closes it and writes both into the same OpeningBook object. A
 * second dialog on that book must report isCancelled after its cancel button. The settings proxy
 * only absorbs calls.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.chess.AppSettings;
import app.chess.ViewIds;
import app.search.BookSource;
import app.search.OpeningBook;

/**
 * The opening book details dialog edits the book, and cancelling is reported.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryDialogsTest {

	@Test
	public void bookDetailsAreSavedUnlessTheNameIsEmpty() {
		AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		AppSettings settings = new Recording<>(AppSettings.class, null).proxy;
		OpeningBook book = new OpeningBook(BookSource.SERVER, "lines.bin", "Lines");
		PlayerNameDialog dialog = new PlayerNameDialog(activity, settings, book);
		dialog.show();
		// The file name field shows the file name passed to the OpeningBook constructor.
		assertEquals("lines.bin", ((TextView) dialog.findViewById(ViewIds.book_file_name)).getText().toString());
		EditText name = dialog.findViewById(ViewIds.book_name);
		name.setText("");
		((Button) dialog.findViewById(ViewIds.book_save_button)).performClick();
		// Still showing means the empty name was refused and nothing dismissed the dialog.
		assertTrue(dialog.isShowing());
		name.setText("Short lines");
		((EditText) dialog.findViewById(ViewIds.book_author)).setText("me");
		((Button) dialog.findViewById(ViewIds.book_save_button)).performClick();
		assertFalse(dialog.isShowing());
		// Saving does not count as cancelling; isCancelled tells the two ways of closing apart.
		assertFalse(dialog.isCancelled());
		assertEquals("Short lines", book.getName());
		assertEquals("me", book.getAuthor());

		PlayerNameDialog cancelled = new PlayerNameDialog(activity, settings, book);
		cancelled.show();
		((Button) cancelled.findViewById(ViewIds.book_cancel_button)).performClick();
		assertTrue(cancelled.isCancelled());
	}
}
