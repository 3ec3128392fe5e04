/*
 * Drives the editor model through placing three pieces and lifting one, then through the calls
 * that set side, castling and en passant, and checks the FEN from getLabel. reloadPosition, the
 * three setPiece calls and setDepth each fire one BOARD_RESET, five in all, and the four later
 * calls fire none.
 */
package app.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import chess.BoardEvent;
import chess.PieceColor;
import chess.Piece;

/**
 * The position editor's model: pieces placed and lifted, castling rights, side to move and en
 * passant square, each edit of the position announced to listeners.
 */
public class BoardViewTest {

	@Test
	public void editsThePosition() {
		BoardView editor = new BoardView();
		List<BoardEvent> events = new ArrayList<>();
		editor.addListener((board, event, arg0, arg1) -> events.add(event));

		editor.reloadPosition();
		editor.setPiece(Piece.WHITE_KING, 4);
		editor.setPiece(Piece.BLACK_KING, 60);
		editor.setPiece(Piece.WHITE_QUEEN, 27);
		assertEquals(Piece.WHITE_QUEEN, editor.getPieceAt(27));
		// Square 27 is d4, rank 3 × 8 + file 3, emptied by this call.
		editor.setDepth(27);
		assertEquals(Piece.NONE, editor.getPieceAt(27));
		assertEquals(5, events.size());
		assertTrue(events.stream().allMatch(e -> e == BoardEvent.BOARD_RESET));

		editor.setVisible(true);
		editor.setHidden(true);
		editor.setMode(PieceColor.BLACK);
		editor.setX(-1);
		String[] fen = editor.getLabel().split(" ");
		assertEquals("4k3/8/8/8/8/8/8/4K3", fen[0]);
		assertEquals("b", fen[1]);
		assertEquals("Kq", fen[2]);
		assertEquals("-", fen[3]);
		assertEquals(5, events.size());
	}
}
