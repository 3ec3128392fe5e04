/*
 * Exercises OpeningBookFragment in a bare AppCompatActivity against the static OpeningBookManager,
 * which each test initializes with the application before attaching the fragment. The moves list
 * adapter holds BookMove items, and the tests compare them as sets of UCI strings, so the row
 * order the fragment uses never matters. One test walks a line forward and back by taps. The other
 * imports a book through the document picker result and the details dialog, after which that book
 * is current.
 */
package app.boards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.chess.ViewIds;
import app.search.BookMove;
import app.search.OpeningBookManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileInputStream;

import java.util.Set;
import java.util.TreeSet;

/**
 * The Opening books section: the shipped book's moves for the position, played by a tap; a book
 * picked with the document picker is imported.
 */
@RunWith(RobolectricTestRunner.class)
public class OpeningBookFragmentTest {
	/**
	 * Collects every row's move in UCI form into a TreeSet, so duplicate moves collapse. An empty
	 * adapter gives an empty set, which then fails the equals checks.
	 */
	private static Set<String> moves(ListAdapter adapter) {
		Set<String> result = new TreeSet<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			result.add(((BookMove) adapter.getItem(i)).getMove().toUci());
		}
		return result;
	}

	@Test
	public void bookMovesAreListedAndATappedRowIsPlayed() {
		OpeningBookManager.init(RuntimeEnvironment.getApplication());
		AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		OpeningBookFragment fragment = new OpeningBookFragment();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		// Drains posted work so the list is filled for the start position before it is read.
		ShadowLooper.idleMainLooper();

		ListView list = fragment.getView().findViewById(ViewIds.opening_book_moves_list);
		assertEquals(Set.of("c2c4", "d2d4", "e2e4"), moves(list.getAdapter()));

		// Finds the e2e4 row by scanning from the top; the assertion just above guarantees it is
		// present.
		int row = 0;
		while (!((BookMove) list.getAdapter().getItem(row)).getMove().toUci().equals("e2e4")) {
			row++;
		}
		// The tap plays the move. The adapter then holds the moves for the new position, and row
		// indexes from before no longer apply.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);

		// the replies to 1.e4 in the book, and the line played so far
		assertEquals(Set.of("c7c5", "c7c6", "e7e5", "e7e6"), moves(list.getAdapter()));
		TextView line = fragment.getView().findViewById(ViewIds.opening_book_moves_text);
		assertTrue(line.getText().toString().contains("e4"));

		// the undo button shows its image and takes the move back
		ImageButton undo = fragment.getView().findViewById(ViewIds.opening_book_add);
		// A null drawable here would mean the button shows no image.
		assertNotNull(undo.getDrawable());
		undo.performClick();
		assertEquals(Set.of("c2c4", "d2d4", "e2e4"), moves(list.getAdapter()));
	}

	@Test
	public void aBookPickedWithTheDocumentPickerIsImportedAndRead() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		OpeningBookManager.init(app);
		AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		OpeningBookFragment fragment = new OpeningBookFragment();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

		// the picker hands back a document whose path is no file: a copy of the shipped book
		Uri picked = Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload%2Fmy_lines.bin");
		// The content resolver shadow serves the shipped book's bytes for that URI, so the import
		// reads a real book. The first book's getFileName is used directly as a file path.
		shadowOf(app.getContentResolver()).registerInputStream(picked,
				new FileInputStream(OpeningBookManager.getBooks(app).get(0).getFileName()));
		Toolbar toolbar = fragment.getView().findViewById(ViewIds.toolbar);
		toolbar.getMenu().performIdentifierAction(ViewIds.opening_book_load, 0);
		// The load item starts the picker. Its recorded Intent is answered with RESULT_OK and the
		// picked URI as data, which leads to the details dialog read next.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picked));
		Dialog details = ShadowDialog.getLatestDialog();
		((EditText) details.findViewById(ViewIds.book_name)).setText("My lines");
		// Saving imports the book under the typed name. Idling lets posted work finish before the
		// manager is asked for its current book.
		details.findViewById(ViewIds.book_save_button).performClick();
		ShadowLooper.idleMainLooper();

		// the imported book is current, and the position's moves are read from it
		assertEquals("My lines", OpeningBookManager.getCurrentBook().getName());
		// After the opening_book_remove click, the list must hold the same three start moves,
		// which the copy shares with the shipped book.
		fragment.getView().findViewById(ViewIds.opening_book_remove).performClick();
		ListView list = fragment.getView().findViewById(ViewIds.opening_book_moves_list);
		assertEquals(Set.of("c2c4", "d2d4", "e2e4"), moves(list.getAdapter()));
	}
}
