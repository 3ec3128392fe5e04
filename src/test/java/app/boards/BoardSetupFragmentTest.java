/*
 * Hosts BoardSetupFragment in a bare AppCompatActivity, optionally seeded with a FEN through the
 * "fenString" argument, and checks both the controls and the position model behind them. The model
 * is read by reflection from the fragment's private chessGame field: its getLabel gives the FEN
 * and getPieceAt the piece on a square numbered rank × 8 + file from a1 = 0. Board taps go
 * straight to onCellPressed with no board view, and menu actions go through onOptionsItemSelected
 * or the toolbar menu.
 */
package app.boards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.board.BoardView;
import app.chess.StringIds;
import app.chess.ViewIds;

import chess.Piece;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

/**
 * The Board setup section: the position's controls, and pieces placed, side to move and move
 * number changed by taps and typing.
 */
@RunWith(RobolectricTestRunner.class)
public class BoardSetupFragmentTest {
	private static BoardView model(BoardSetupFragment fragment) throws Exception {
		// The field is private, so reflection is needed, and renaming it in the fragment breaks
		// every test here.
		Field field = BoardSetupFragment.class.getDeclaredField("chessGame");
		field.setAccessible(true);
		return (BoardView) field.get(fragment);
	}

	@Test
	public void positionFromItsFenIsShownAndEditedByTaps() throws Exception {
		AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		BoardSetupFragment fragment = new BoardSetupFragment();
		Bundle args = new Bundle();
		args.putString("fenString", "4k3/8/8/8/8/8/8/4K2R b K - 0 12");
		fragment.setArguments(args);
		// commitNow attaches the fragment and creates its view at once, so the controls can be
		// looked up right after.
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

		CheckBox whiteKingside = fragment.getView().findViewById(ViewIds.CHECK_ID_WHITE_KINGSIDE);
		CheckBox blackQueenside = fragment.getView().findViewById(ViewIds.CHECK_ID_BLACK_QUEENSIDE);
		Button turn = fragment.getView().findViewById(ViewIds.BUTTON_ID_TURN);
		EditText moveNumber = fragment.getView().findViewById(ViewIds.EDIT_ID_MOVE_NUMBER);
		// The FEN's "b" and "K" fields give Black to move and white kingside castling only, and
		// its last field, 12, fills the move number.
		assertTrue(whiteKingside.isChecked());
		assertFalse(blackQueenside.isChecked());
		assertEquals("To move: Black", turn.getText().toString());
		assertEquals("12", moveNumber.getText().toString());

		// a palette piece, then an empty square: the piece is placed there
		BoardView model = model(fragment);
		// Square 27 is d4: rank 3 × 8 + file 3.
		int empty = 27;
		assertEquals(Piece.NONE, model.getPieceAt(empty));
		fragment.getView().findViewById(ViewIds.BUTTON_ID_WHITE_QUEEN).performClick();
		fragment.onCellPressed(null, empty);
		assertEquals(Piece.WHITE_QUEEN, model.getPieceAt(empty));

		turn.performClick();
		assertEquals("To move: White", turn.getText().toString());
		// " w K " covers both the side-to-move field and the unchanged castling field.
		assertTrue(model.getLabel().contains(" w K "));

		// the move number field writes the position's move number
		moveNumber.setText("30");
		// The label's last field is the full move number; the queen still on d4 shows the edit did
		// not reload the position from the FEN.
		assertTrue(model.getLabel().endsWith(" 30"));
		assertEquals(Piece.WHITE_QUEEN, model.getPieceAt(empty));
	}

	@Test
	public void twoWhiteKingsOrNoBlackKingAreRefused() throws Exception {
		AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		BoardSetupFragment fragment = new BoardSetupFragment();
		Bundle args = new Bundle();
		// Only the two kings stand, so each step below breaks exactly one king rule.
		args.putString("fenString", "4k3/8/8/8/8/8/8/4K3 w - - 0 1");
		fragment.setArguments(args);
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		String invalid = activity.getString(StringIds.POSITION_INVALID);

		// a second white king on d4
		fragment.getView().findViewById(ViewIds.BUTTON_ID_WHITE_KING).performClick();
		fragment.onCellPressed(null, 27);
		// The analysis item checks the position first, and an invalid one raises an alert with the
		// invalid-position message.
		fragment.onOptionsItemSelected(new RoboMenuItem(ViewIds.ID_MENU_ANALYSIS));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(invalid, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// that king lifted off again, then the black king
		ShadowAlertDialog.reset();
		fragment.onCellPressed(null, 27);
		// Square 60 is e8, the black king's square: rank 7 × 8 + file 4.
		fragment.onCellPressed(null, 60);
		fragment.onOptionsItemSelected(new RoboMenuItem(ViewIds.ID_MENU_ANALYSIS));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(invalid, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	@Config(qualifiers = "w400dp-h720dp")
	public void emptyBoardAndEveryControlInReach() throws Exception {
		AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		BoardSetupFragment fragment = new BoardSetupFragment();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

		// "Empty board" clears the position; the move number field follows without a FEN reload
		Toolbar toolbar = fragment.getView().findViewById(ViewIds.TOOLBAR_ID);
		toolbar.getMenu().performIdentifierAction(ViewIds.ID_MENU_EMPTY, 0);
		assertEquals(Piece.NONE, model(fragment).getPieceAt(4));
		assertEquals("1", ((EditText) fragment.getView().findViewById(ViewIds.EDIT_ID_MOVE_NUMBER)).getText().toString());

		// the piece buttons show their piece, the castling boxes their text, and the last
		// control scrolls into view
		assertNotNull(((ImageButton) fragment.getView().findViewById(ViewIds.BUTTON_ID_BLACK_KING)).getDrawable());
		assertEquals("Black O-O-O", ((CheckBox) fragment.getView().findViewById(ViewIds.CHECK_ID_BLACK_QUEENSIDE)).getText().toString());
		Button turn = fragment.getView().findViewById(ViewIds.BUTTON_ID_TURN);
		// The idle lets layout finish, so getBottom and the visible rect reflect measured sizes.
		shadowOf(Looper.getMainLooper()).idle();
		// The turn button's grandparent is taken to be the scroll view; the cast fails if the
		// layout nests it differently.
		ScrollView scroll = (ScrollView) turn.getParent().getParent();
		scroll.scrollTo(0, turn.getBottom());
		Rect shown = new Rect();
		// The button counts as in reach only if some of it is visible and the visible height
		// equals its full height, so none of it is clipped.
		assertTrue(turn.getGlobalVisibleRect(shown) && shown.height() == turn.getHeight());
	}
}
