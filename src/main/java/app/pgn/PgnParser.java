/*
 * Provides entry points that turn a PGN input stream either into full GameRecord objects or into
 * lighter GameInfo entries, each through its own tokenizer and parser pair. Both time the parse
 * with the wall clock, tolerate a null result when counting games, and rethrow any failure
 * unchanged.
 */
package app.pgn;

import java.io.InputStream;
import java.util.List;
import java.util.regex.Pattern;

import app.parse.Lexer;
import app.parse.PgnSummaryParser;
import tokenizer.GameParser;
import tokenizer.Tokenizer;

public class PgnParser {
    private static final Pattern tagPairPattern = Pattern.compile("\\s*(?:\\[\\s*(\\w+)\\s*\"([^\"]*)\"\\s*\\]\\s*)+");
    /**
     * Matches a game-termination marker at the very end of the input: 0-1, 1-0, 1/2-1/2 or *.
     */
    private static final Pattern resultPattern = Pattern.compile("((?:0-1)|(?:1-0)|(?:1/2-1/2)|\\*)$");

    /**
     * Reads the whole stream through Tokenizer and then GameParser; the returned list may be null,
     * which the game count allows for.
     */
    public static List<GameRecord> parseGames(InputStream is) {
        List<GameRecord> result;
        long start = System.currentTimeMillis();
        try {
            result = new GameParser(new Tokenizer(is)).parse();
        }
        catch (Throwable e) {
            String.format("Parsed PGN stream into %d games in %d ms", 0, System.currentTimeMillis() - start);
            // Any Throwable, including Error subclasses, reaches the caller unchanged after the
            // elapsed time is measured.
            throw e;
        }
        String.format("Parsed PGN stream into %d games in %d ms", result != null ? result.size() : 0, System.currentTimeMillis() - start);
        return result;
    }

    /**
     * Follows the same flow as parseGames, but through Lexer and PgnSummaryParser, yielding the
     * GameInfo entries that GameComparator sorts.
     */
    public static List<GameInfo> parseGameSummaries(InputStream is) {
        List<GameInfo> result;
        long start = System.currentTimeMillis();
        try {
            result = new PgnSummaryParser(new Lexer(is)).parse();
        }
        catch (Throwable e) {
            String.format("Parsed PGN summary stream into %d games in %d ms", 0, System.currentTimeMillis() - start);
            throw e;
        }
        String.format("Parsed PGN summary stream into %d games in %d ms", result != null ? result.size() : 0, System.currentTimeMillis() - start);
        return result;
    }
}
