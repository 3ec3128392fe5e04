/*
 * Parses a two-game PGN text in two ways. One pass gives summaries with each game's byte range,
 * and the other gives full game records with moves, comments and nested variations. The first test
 * cuts the second game out of the file by its summary's range and parses it alone. This checks
 * that the range covers the whole game.
 */
package app.pgn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class PgnParserTest {

    /**
     * The first game has accented characters, a comment before its first move, and two variations
     * after e4. It also has a variation on Black's reply that opens with a comment.
     */
    private static final String FIRST = "[Event \"Zürich Open\"]\n[White \"Réti\"]\n[Black \"B\"]\n[Result \"*\"]\n\n"
            + "{ Opening } 1. e4 { main comment } ( 1. d4 d5 ) ( 1. c4 ) 1... e5 ( { reply } 1... c5 2. Nf3 ) 2. Nf3 Nc6 3. O-O *\n\n";
    /**
     * The second game ends without a trailing newline, so its last byte is the file's last byte.
     */
    private static final String SECOND = "[Event \"Second\"]\n[White \"C\"]\n[Black \"D\"]\n[Result \"1-0\"]\n\n"
            + "1. f4 e5 2. g4 Qh4# 1-0";

    /**
     * Latin-1 gives one byte per character, so byte offsets match character counts.
     */
    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    @Test
    public void summariesGiveEachGameItsByteRange() {
        byte[] file = bytes(FIRST + SECOND);
        List<GameInfo> summaries = PgnParser.parseGameSummaries(new ByteArrayInputStream(file));

        assertEquals(2, summaries.size());
        // Latin-1: without a byte order mark each byte is one character
        assertEquals("Zürich Open", summaries.get(0).getEvent());
        GameInfo last = summaries.get(1);
        // In these summaries the start offset is read from `getMoveCount` and the end offset from
        // `getGameIndex`. The second game runs from the end of the first game's bytes to the
        // file's end.
        assertEquals(bytes(FIRST).length, last.getMoveCount());
        assertEquals(file.length, last.getGameIndex());

        // the last game read back from its range keeps its final byte
        byte[] range = Arrays.copyOfRange(file, last.getMoveCount(), last.getGameIndex());
        List<GameRecord> games = PgnParser.parseGames(new ByteArrayInputStream(range));
        assertEquals(1, games.size());
        assertEquals("1-0", games.get(0).getInfo().getFinalResult());
    }

    @Test
    public void gamesKeepMovesCommentsAndVariations() {
        List<GameRecord> games = PgnParser.parseGames(new ByteArrayInputStream(bytes(FIRST + SECOND)));

        assertEquals(2, games.size());
        GameRecord game = games.get(0);
        assertEquals("Réti", game.getInfo().getWhite());
        assertEquals("*", game.getInfo().getFinalResult());
        assertEquals("Opening", game.getComment());
        List<Move> moves = game.getMoves();
        assertEquals(Arrays.asList("e4", "e5", "Nf3", "Nc6", "O-O"),
                Arrays.asList(moves.get(0).getAlgebraic(), moves.get(1).getAlgebraic(), moves.get(2).getAlgebraic(),
                        moves.get(3).getAlgebraic(), moves.get(4).getAlgebraic()));

        Move e4 = moves.get(0);
        assertEquals("main comment", e4.getComment());
        assertEquals(2, e4.getVariations().size());
        assertEquals("d5", e4.getVariations().get(0).getMoves().get(1).getAlgebraic());
        // A variation on White's first move starts at move number 0; one on Black's reply starts
        // at 1.
        assertEquals(0, e4.getVariations().get(0).getInitialMoveNumber());

        Variation reply = moves.get(1).getVariations().get(0);
        assertEquals("reply", reply.getComment());
        assertEquals(1, reply.getInitialMoveNumber());
        assertEquals(Arrays.asList("c5", "Nf3"),
                Arrays.asList(reply.getMoves().get(0).getAlgebraic(), reply.getMoves().get(1).getAlgebraic()));
        // A move with no comment gives null, not an empty string.
        assertNull(moves.get(2).getComment());

        // Move index 3 is Black's second move; the `#` suffix is kept in its algebraic text.
        assertEquals("Qh4#", games.get(1).getMoves().get(3).getAlgebraic());
        assertEquals("1-0", games.get(1).getInfo().getFinalResult());
    }
}
