/*
 * Exercises games built by GameFactory directly, without a controller. It covers local games with
 * or without an engine player, library games from parsed PGN, and an analysis game over a library
 * game. Engine answers, hints and scores arrive later, so waitFor pumps the main looper and sleeps
 * until they appear. Games are saved and loaded through GameStorage and exported through
 * PgnWriter, either to the clipboard or to a content URI. Each test disposes the games it creates.
 */
package app.chess.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.chess.ClipboardUtil;
import app.chess.Prefs;
import app.chess.StringIds;
import app.eco.EcoLibrary;
import app.engine.EngineRegistry;
import app.engine.EngineRole;
import app.pgn.GameRecord;
import app.pgn.PgnParser;
import app.pgn.PgnWriter;
import chess.ChessNotation;
import chess.PieceColor;
import chess.GameEndReason;
import chess.GameResult;
import chess.Move;
import chess.MoveType;
import chess.Piece;
import chess.PlayerType;

/**
 * Local games as the controller builds them: the default game (human White, the default engine
 * Black), moves by tapping squares and the engine's answer, takeback, resign, storage and PGN.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalChessGameTest {

	/**
	 * Set in setUp to the Robolectric application, after the registry cache is cleared.
	 */
	private Context context;
	/**
	 * One factory serves every game in a test, and loading games back from storage goes through it
	 * too.
	 */
	private final GameFactory factory = new GameFactory(null);

	@Before
	public void setUp() throws Exception {
		// the registry keeps its engine list in static state; each test has its own files dir
		Field cache = EngineRegistry.class.getDeclaredField("cachedEngines");
		cache.setAccessible(true);
		cache.set(null, null);
		context = RuntimeEnvironment.getApplication();
		EngineRegistry.initialize(context);
	}

	@After
	public void tearDown() {
		EngineRegistry.shutdown();
	}

	/**
	 * A null FEN gives the start position. White has no player object, which makes White human,
	 * and Black is the registry's default engine.
	 */
	private BaseGame newDefaultGame() {
		EnginePlayer black = new EnginePlayer(context, EngineRole.BLACK_PLAYER, EngineRegistry.getDefaultEngine(context), null);
		return factory.createLocalGame(context, null, null, black, false, false, false, 5, 12);
	}

	/**
	 * Polls for up to 15 seconds in 20 ms steps and fails with "timed out" if the condition never
	 * holds.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long until = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < until) {
			// the main looper's clock is advanced too, so delayed posts run
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	/**
	 * Plays a move by selecting its from square and then its to square, as a user's two taps
	 * would.
	 */
	private static void tap(BaseGame game, String uci) {
		Move move = ChessNotation.parseSimpleAlgebraic(uci);
		game.selectSquare(move.getFrom());
		game.selectSquare(move.getTo());
	}

	@Test
	public void defaultGameHumanMoveEngineAnswersTakebackAndResign() throws Exception {
		BaseGame game = newDefaultGame();
		assertEquals(PlayerType.HUMAN, game.getPlayerType(PieceColor.WHITE));
		assertEquals(PlayerType.COMPUTER, game.getPlayerType(PieceColor.BLACK));
		assertEquals(PieceColor.WHITE, game.getHumanColor());
		assertFalse(game.isBoardFlipped());
		assertTrue(game.isHumanToMove());

		// a tap on a black piece selects nothing; e2 then e4 plays the move
		game.selectSquare(ChessNotation.parseSimpleAlgebraic("e7e5").getFrom());
		assertEquals(-1, game.getSelectedCell());
		tap(game, "e2e4");
		// The move list reports SAN, so the pawn move reads "e4".
		assertEquals("e4", game.getMoves().get(0).getSan());

		// the engine plays Black's answer, and it is White's turn again
		waitFor(() -> game.getMoves().size() == 2);
		assertTrue(game.isHumanToMove());
		assertNotNull(game.getLastMoveCells());

		// takeback with the human to move undoes the engine's answer and the human's move
		game.enterEditMode();
		// enterEditMode performs the takeback, and afterwards it is again the human's turn at the
		// start position.
		assertEquals(0, game.getMoves().size());
		assertTrue(game.isHumanToMove());

		// Resigning with White, the human, to move scores White a loss and Black a win.
		game.resignIfInProgress();
		assertTrue(game.isGameOver());
		assertEquals(GameEndReason.RESIGN, game.getResultType());
		assertEquals(GameResult.LOSS, game.getWhiteScore());
		assertEquals(GameResult.WIN, game.getBlackScore());
		game.dispose();
	}

	@Test
	public void gamesAreSavedAndRestored() throws Exception {
		BaseGame game = newDefaultGame();
		tap(game, "d2d4");
		waitFor(() -> game.getMoves().size() == 2);
		// This game is saved with two moves. The second game has no engine, is resigned, and is
		// saved finished.
		GameStorage.saveGame(context, game);

		BaseGame finished = factory.createLocalGame(context, null, null, null, false, false, false, 5, 12);
		finished.resignIfInProgress();
		GameStorage.saveGame(context, finished);
		game.dispose();
		finished.dispose();

		// loadGames returns the games in the order they were saved: index 0 is the first game and
		// index 1 the resigned one.
		List<BaseGame> restored = GameStorage.loadGames(context, factory);
		assertEquals(2, restored.size());
		BaseGame again = restored.get(0);
		assertTrue(again instanceof LocalChessGame);
		assertEquals(game.getGameId(), again.getGameId());
		assertEquals(game.getMoves().size(), again.getMoves().size());
		assertEquals("d4", again.getMoves().get(0).getSan());
		// The engine player is restored with the moves, so Black is still a computer and it is
		// White's turn.
		assertEquals(PlayerType.COMPUTER, again.getPlayerType(PieceColor.BLACK));
		assertTrue(again.isHumanToMove());
		assertTrue(restored.get(1).isGameOver());
		assertEquals(GameResult.LOSS, restored.get(1).getWhiteScore());

		// a deleted game is gone from the next load
		assertTrue(GameStorage.deleteGame(context, again));
		assertEquals(1, GameStorage.loadGames(context, factory).size());
	}

	@Test
	public void promotionTakesThePreferredPiece() {
		// human against human, White pawn on a7
		BaseGame game = factory.createLocalGame(context, "8/P7/8/8/8/8/8/k1K5 w - - 0 1", null, null, false, false, false, 5, 12);
		// The preference is written after the game is created and still decides the promotion, so
		// it is read when the move is played.
		Prefs.putString(context, StringIds.pref_promotion_piece, "knight");
		tap(game, "a7a8");
		assertEquals(MoveType.PROMOTE_KNIGHT, game.getMoves().get(0).getMoveType());
		// "a8a7" is parsed only to get the a8 square, whose piece is read through the underlying
		// game.
		assertEquals(Piece.WHITE_KNIGHT, game.getGame().getPieceAt(ChessNotation.parseSimpleAlgebraic("a8a7").getFrom()));
		game.dispose();
	}

	@Test
	public void pgnIsExportedAndALibraryGameWritesItBack() throws Exception {
		String pgn = "[Event \"Club\"]\n[Site \"Here\"]\n[Date \"2024.01.02\"]\n[Round \"3\"]\n"
				+ "[White \"Anna\"]\n[Black \"Ben\"]\n[Result \"1-0\"]\n\n"
				+ "1. e4 e5 2. Qh5 Nc6 3. Bc4 {threat} Nf6 4. Qxf7# 1-0\n";
		// The one record here has seven half-moves ending in mate, with a comment after Bc4.
		List<GameRecord> records = PgnParser.parseGames(new ByteArrayInputStream(pgn.getBytes(StandardCharsets.UTF_8)));
		// A library game marks its players as REMOTE, keeps the header names, and counts as over,
		// with White scored the win from the 1-0 result.
		BaseGame library = factory.createLibraryGame(context, records.get(0));
		assertTrue(library.isGameOver());
		assertEquals(PlayerType.REMOTE, library.getPlayerType(PieceColor.WHITE));
		assertEquals("Anna", library.getWhitePlayerName());
		assertEquals(GameResult.WIN, library.getWhiteScore());
		// replayed and rewound to the start
		assertEquals(0, library.getMoves().size());

		// copy PGN writes the whole main line back, with the comment and the result
		PgnWriter.shareGame(context, library);
		String written = ClipboardUtil.pasteText(context);
		assertTrue(written, written.contains("[White \"Anna\"]"));
		assertTrue(written, written.contains("[Result \"1-0\"]"));
		assertTrue(written, written.contains("1. e4 e5 2. Qh5 Nc6 3. Bc4 { threat } Nf6 4. Qxf7"));
		assertTrue(written, written.trim().endsWith("1-0"));

		GameRecord back = PgnParser.parseGames(new ByteArrayInputStream(written.getBytes(StandardCharsets.UTF_8))).get(0);
		// Index 6 is the seventh half-move, Qxf7, and index 4 is Bc4, which carries the comment;
		// trim removes the padding.
		assertEquals(7, back.getMoves().size());
		assertEquals("Qxf7", back.getMoves().get(6).getAlgebraic());
		assertEquals("threat", back.getMoves().get(4).getComment().trim());
		library.dispose();

		// a game in progress is exported to a document with "*"; a second export is appended
		BaseGame game = factory.createLocalGame(context, null, null, null, false, false, false, 5, 12);
		tap(game, "g1f3");
		Uri document = Uri.parse("content://documents/export.pgn");
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		// Robolectric's content resolver sends writes for this URI to the byte stream, so the test
		// reads the document's bytes directly.
		shadowOf(context.getContentResolver()).registerOutputStream(document, file);
		PgnWriter.writeSavedGame(context, game, document);
		PgnWriter.writeSavedGame(context, game, document);
		written = file.toString(StandardCharsets.UTF_8.name());
		assertTrue(written, written.contains("1. Nf3"));
		assertTrue(written, written.contains("[Result \"*\"]"));
		// The second write appended rather than replaced, so parsing finds two games.
		assertEquals(2, PgnParser.parseGames(new ByteArrayInputStream(written.getBytes(StandardCharsets.UTF_8))).size());
		game.dispose();
	}

	@Test
	public void analysisGameGivesEveryPositionAnEngineResult() throws Exception {
		String pgn = "[White \"Anna\"]\n[Black \"Ben\"]\n[Result \"*\"]\n\n1. e4 e5 *\n";
		BaseGame source = factory.createLibraryGame(context,
				PgnParser.parseGames(new ByteArrayInputStream(pgn.getBytes(StandardCharsets.UTF_8))).get(0));
		EnginePlayer analyser = new EnginePlayer(context, EngineRole.FULL_ANALYSER_1, EngineRegistry.getDefaultEngine(context), null);
		// The analysis game copies the source's headers and counts as over. It walks the source's
		// three positions with the single analyser.
		AnalysisChessGame analysis = (AnalysisChessGame) factory.createAnalysisGame(context, source, Collections.singletonList(analyser), 200);
		assertTrue(analysis.isGameOver());
		assertEquals("Anna", analysis.getWhitePlayerName());

		// the start, after e4 and after e5 are analysed one after another
		waitFor(() -> analysis.getScores(EngineRole.FULL_ANALYSER_1)[2] != 0f);
		GameRecord record = analysis.createGameRecord();
		// Each of the two moves carries exactly one variation in the record.
		assertEquals(2, record.getMoves().size());
		assertEquals(1, record.getMoves().get(0).getVariations().size());
		assertEquals(1, record.getMoves().get(1).getVariations().size());
		analysis.dispose();
		source.dispose();
	}

	@Test
	public void movesShowCapturesMaterialOpeningAndComments() {
		// The ECO table is loaded before the moves, so the opening name can be looked up
		// afterwards.
		EcoLibrary.load(context);
		// human against human
		BaseGame game = factory.createLocalGame(context, null, null, null, false, false, false, 5, 12);
		// 1. e4 e5 2. Nf3 Nc6 3. Bb5 is the line whose opening name must begin with C60.
		for (String move : new String[] { "e2e4", "e7e5", "g1f3", "b8c6", "f1b5" }) {
			tap(game, move);
		}
		assertTrue(game.getOpeningName(), game.getOpeningName().startsWith("C60"));
		// The comment attaches to the latest move, the fifth half-move (index 4), which
		// getDescription later returns.
		game.setComment("the Spanish");

		// Nd4 then Nxd4 leaves Black a knight down, with seven half-moves in all.
		tap(game, "c6d4");
		tap(game, "f3d4");
		assertEquals(7, game.getMoves().size());
		// Black has lost a knight for nothing
		assertTrue(iterableContains(game.getEngineMoves(), Piece.BLACK_KNIGHT));
		assertFalse(iterableContains(game.getPlayedMoves(), Piece.WHITE_KNIGHT));
		assertTrue(game.getMaterialScore() > 0);
		assertEquals("the Spanish", game.getMoves().get(4).getDescription());

		// copy FEN puts the current position on the clipboard
		game.share();
		assertEquals(game.getBoardPosition(), ClipboardUtil.pasteText(context));
		// flipBoard toggles from the unflipped default.
		game.flipBoard();
		assertTrue(game.isBoardFlipped());
		game.dispose();
	}

	@Test
	public void hintAndNavigationOfAFinishedGame() throws Exception {
		BaseGame game = newDefaultGame();
		// The default game can hint. requestHint's cells arrive later, together with a SUGGEST
		// type.
		assertTrue(game.canHint());
		game.requestHint();
		waitFor(() -> game.getHintCells() != null);
		assertEquals(app.engine.MatchMode.SUGGEST, game.getHintType());
		// a hint is a suggestion only: nothing was played
		assertEquals(0, game.getMoves().size());

		tap(game, "e2e4");
		waitFor(() -> game.getMoves().size() == 2);
		// Right after the engine's answer, canUndo is false.
		assertFalse(game.canUndo());
		game.resignIfInProgress();

		// a finished game can be stepped through
		game.rewind();
		assertEquals(0, game.getMoves().size());
		game.startAnalysisNow();
		assertEquals(1, game.getMoves().size());
		game.goToMove(2);
		assertEquals(2, game.getMoves().size());
		game.redo();
		assertEquals(1, game.getMoves().size());
		game.undoAll();
		assertEquals(2, game.getMoves().size());
		game.dispose();
	}

	/**
	 * Compares with ==, so a match must be the same Piece instance.
	 */
	private static boolean iterableContains(Iterable<Piece> pieces, Piece piece) {
		for (Piece p : pieces) {
			if (p == piece) {
				return true;
			}
		}
		return false;
	}
}
