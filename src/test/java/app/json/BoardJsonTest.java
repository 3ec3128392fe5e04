/*
 * Checks that a board saved as JSON and loaded back gives the same position and plays on the same
 * way. It also checks that an unknown board type is refused. `saveAndRestore` stores the board
 * data and the mapper's type name side by side in one object. On load, that stored name picks the
 * mapper that rebuilds the board's rules.
 */
package app.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import chess.Board;
import chess.BoardFactory;
import chess.ChessNotation;
import chess.Move;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A game's board saved as JSON and restored, as BaseGame saves and restores it.
 */
@RunWith(RobolectricTestRunner.class)
public class BoardJsonTest {
	/**
	 * Plays space-separated SAN moves one by one, each looked up from the game's root position. An
	 * unmatched move fails the test with that SAN string as the message.
	 */
	private static void play(Board game, String moves) {
		for (String san : moves.split(" ")) {
			Move move = ChessNotation.findMoveBySan(game.getRoot(), san);
			assertNotNull(san, move);
			game.assignSquare(move, null, false);
		}
	}

	/**
	 * The saved object is turned into text and parsed again, so the restored board is built only
	 * from the serialized form.
	 */
	private static Board saveAndRestore(Board game) throws Exception {
		BoardJsonMapper mapper = BoardJsonMappers.forBoard(game);
		JSONObject saved = new JSONObject();
		saved.put("board", mapper.toJson(game.getRules()));
		saved.put("boardType", mapper.getTypeName());

		JSONObject loaded = new JSONObject(saved.toString());
		// The mapper is chosen by the stored `"boardType"` string, not taken from the original
		// game, so a wrong type name would break loading here.
		return BoardFactory.createWithRules(BoardJsonMappers.forName(loaded.getString("boardType")).fromJson(loaded.getJSONObject("board")));
	}

	@Test
	public void savedGameComesBackAtItsPosition() throws Exception {
		// castling, an en passant capture and a promotion with capture
		Board game = BoardFactory.createInRange(null, null);
		play(game, "e4 Nf6 e5 d5 exd6 Bf5 dxc7 Nc6 cxd8=Q+ Rxd8 Nf3 e6 Bb5 Be7 O-O O-O");
		String fen = game.getLabel();

		Board restored = saveAndRestore(game);
		assertEquals(fen, restored.getLabel());

		// play goes on from the restored position
		play(restored, "Bxc6 bxc6");
		// The same two moves go on the original game, so both labels must still agree after play
		// continues.
		play(game, "Bxc6 bxc6");
		assertEquals(game.getLabel(), restored.getLabel());
	}

	@Test
	public void unknownBoardTypeIsRefused() {
		// `forName` throws a `RuntimeException` for a name it has no mapper for, and the message
		// names the type it was given.
		try {
			BoardJsonMappers.forName("CheckersBoard");
			fail("a mapper for an unknown board type");
		} catch (RuntimeException expected) {
			assertEquals("Unsupported board JSON mapper: CheckersBoard", expected.getMessage());
		}
	}
}
