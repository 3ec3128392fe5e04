/*
 * Builds GameRecord objects from a token stream by recursive descent: parse loops while the
 * current token opens a tag, parseGame reads tag pairs and then moves, and parseMoves, parseMove
 * and parseMoveDetails nest, with each "(" recursing into parseMoves for a sub-variation attached
 * to the preceding move. All methods share currentToken, the token being examined, and
 * previousToken, the last one consumed. expect advances only on a match and returns false
 * otherwise, leaving the stream where it was. Token kinds are compared as bare integers, named by
 * the inline comments.
 */
package tokenizer;

import app.pgn.GameInfo;
import app.pgn.GameRecord;
import app.pgn.Move;
import app.pgn.Variation;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads whole games, moves, comments and variations included, with the grammar of
 * app.parse.PgnSummaryParser. Tokens it does not expect are skipped.
 */
public class GameParser {

    public Tokenizer scanner;

    public Token currentToken;
    public Token previousToken;

    public GameParser(final Tokenizer tokenizer) {
        this.scanner = tokenizer;
    }

    public List<GameRecord> parse() {
        // Seeds a non-null token with empty text so that the first nextToken call has something to
        // store in previousToken.
        currentToken = new Token();
        currentToken.text = "";
        nextToken();
        final List<GameRecord> games = new ArrayList<GameRecord>();
        // Input whose first kept token is not "[" yields an empty list.
        while (currentToken.kind == 9) // "["
            games.add(parseGame());
        return games;
    }

    void nextToken() {
        // Kinds above 15 are dropped: the current token is restored from previousToken and the
        // loop reads again, so previousToken always ends as the last token of kind 15 or below and
        // skipped tokens never reach the parser.
        for (;;) {
            previousToken = currentToken;
            currentToken = scanner.nextToken();
            if (currentToken.kind > 15)
                currentToken = previousToken;
            else
                break;
        }
    }

    boolean expect(final int kind) {
        if (currentToken.kind != kind)
            return false;
        nextToken();
        return true;
    }

    GameRecord parseGame() {
        final GameRecord game = new GameRecord();
        while (currentToken.kind == 9) // "["
            parseTagPair(game.getInfo());
        parseMoves(game);
        // Anything left after the moves that is not end of input, a result or the next "[" is
        // discarded; otherwise a stray token would end the loop in parse early.
        while (currentToken.kind != 0 && currentToken.kind != 8 && currentToken.kind != 9) // EOF, result, "["
            nextToken();
        // A missing result leaves the final result unset.
        if (expect(8))
            game.getInfo().setFinalResult(previousToken.text);
        return game;
    }

    void parseTagPair(final GameInfo info) {
        expect(9); // "["
        expect(1); // tagName
        final String key = previousToken.text;
        expect(2); // tagValue
        final String value = previousToken.text;
        expect(10); // "]"
        // The first and last characters, the quotes, are stripped: "\"1-0\"" becomes 1-0.
        info.setTag(key, value.substring(1, value.length() - 1));
    }

    void parseMoves(final Variation variation) {
        // A comment before the first move belongs to the variation itself, not to a move.
        if (currentToken.kind == 3) { // comment
            variation.setComment(commentText());
            nextToken();
        }
        while (currentToken.kind == 4) // moveNumber
            parseMove(variation);
    }

    /**
     * A move number, then one or two half-moves. The first half-move of a line sets its initial
     * half-move number: "5." gives 8, "5..." gives 9.
     */
    void parseMove(final Variation variation) {
        final String text = currentToken.text;
        // Dots are removed before parsing, so "12." and "12..." both give 12; any other non-digit
        // makes parseInt throw NumberFormatException.
        final int number = Integer.parseInt(text.replace(".", ""));
        nextToken();
        // Dots are counted both inside the move-number text and as separate "." tokens, so "5..."
        // and "5" followed by dot tokens count alike.
        int dots = text.length() - text.replace(".", "").length();
        while (currentToken.kind == 12) { // "."
            dots++;
            nextToken();
        }
        // Only the first move of a line fixes its starting half-move; later move numbers are read
        // and discarded.
        if (variation.getMoves().isEmpty())
            variation.setInitialMoveNumber((number - 1) * 2 + (dots > 1 ? 1 : 0));
        parseMoveDetails(variation);
        final int kind = currentToken.kind;
        // A second half-move follows when the next token is a move, a "," or a "."; the separators
        // are consumed before it is read.
        if (kind == 5 || kind == 11 || kind == 12) {
            if (kind == 11) // ","
                nextToken();
            while (currentToken.kind == 12)
                nextToken();
            parseMoveDetails(variation);
        }
    }

    void parseMoveDetails(final Variation variation) {
        // Not a move: nothing is added and the token stays for the caller.
        if (!expect(5)) // algebraic
            return;
        final Move move = new Move(previousToken.text, null);
        variation.getMoves().add(move);
        if (currentToken.kind == 6)
            nextToken(); // algebraicEnd
        if (currentToken.kind == 7)
            nextToken(); // nag
        if (currentToken.kind == 3) { // comment
            move.setComment(commentText());
            nextToken();
        }
        // Each "(" opens a new Variation, filled recursively and attached to this move, so several
        // in a row become alternatives to the same move; a missing ")" is left unconsumed.
        while (currentToken.kind == 13) { // "("
            nextToken();
            final Variation line = new Variation();
            parseMoves(line);
            expect(14); // ")"
            move.getVariations().add(line);
        }
    }

    /**
     * The comment's text without its braces.
     */
    String commentText() {
        final String text = currentToken.text;
        // Drops the first character, the "{", and a closing "}" when present, then trims: "{ good
        // }" gives "good", and an unclosed "{ good" gives the same.
        return text.substring(1, text.endsWith("}") ? text.length() - 1 : text.length()).trim();
    }
}
