/*
 * Recursive-descent parser that walks a PGN token stream to build one GameInfo per game, holding
 * its tags and result, while move text is checked but not stored. parse sets up a one-token
 * lookahead, then parseSummaries loops over games that begin with "["; each game is a run of tag
 * pairs, then moves, then a result token. Each GameInfo also receives the start offset of its
 * first token through setMoveCount and, once the next game or the end of input is reached, an end
 * offset through setGameIndex. Syntax errors go to an ErrorReporter and are printed only when at
 * least two tokens have been consumed since the previous error.
 */
package app.parse;

import app.pgn.GameInfo;
import java.util.ArrayList;
import java.util.List;

public class PgnSummaryParser {

	public Lexer scanner;

	public ErrorReporter errors;

	public Token currentToken;
	public Token previousToken;

	// tokens since the last reported error; errors are only reported once this reaches 2
	int errorDistance = 2;

	private static final boolean[][] errorSets = {
			{ true, false, false, false, false, false, false, false, true, true,
					false, false, false, false, false, false, false } };

	public PgnSummaryParser(final Lexer lexer) {
		this.scanner = lexer;
		errors = new ErrorReporter();
	}

	void parseComment() {
		expect(3);
	}

	/**
	 * On a mismatch it reports the error but does not advance, so the caller carries on with the
	 * same token.
	 */
	void expect(final int expectedTokenId) {
		if (currentToken.kind == expectedTokenId)
			nextToken();
		else
			reportSyntaxError(expectedTokenId);
	}

	/**
	 * Keeps pulling tokens until one of kind 15 or below arrives; a skipped token restores
	 * currentToken, so previousToken stays the last accepted token.
	 */
	void nextToken() {
		Token token;
		for (;;) {
			previousToken = currentToken;
			token = currentToken = scanner.nextToken();
			if (token.kind > 15)
				currentToken = previousToken;
			else
				break;
		}
		errorDistance++;
	}

	/**
	 * Accepts optional dots, a required algebraic token, then an optional end marker, NAG and
	 * comment in that fixed order, followed by any number of bracketed variations parsed
	 * recursively through parseMoves.
	 */
	void parseMoveDetails() {
		while (currentToken.kind == 12) // "."
			nextToken();
		expect(5);
		if (currentToken.kind == 6)
			nextToken(); // algebraicEnd
		if (currentToken.kind == 7)
			nextToken(); // nag
		if (currentToken.kind == 3) // comment
			parseComment();
		while (currentToken.kind == 13) { // "("
			nextToken();
			parseMoves();
			expect(14); // ")"
		}
	}

	void parseMove() {
		expect(4);
		parseMoveDetails();
		final int kind = currentToken.kind;
		// A second move follows when the next token is algebraic, "," or "."; the comma is
		// consumed here, while dots are left for parseMoveDetails.
		if (kind == 5 || kind == 11 || kind == 12) {
			if (kind == 11) // ","
				nextToken();
			parseMoveDetails();
		}
	}

	List<GameInfo> parseSummaries() {
		final List<GameInfo> summaries = new ArrayList<GameInfo>();
		Token token;
		GameInfo summary = null;
		while (currentToken.kind == 9) { // "["
			summary = parseSummary(summary);
			summaries.add(summary);
			if (summaries.size() % 100 == 0)
				String.format("Parsed %d pgn summaries...", summaries.size());
		}
		token = currentToken;
		// The last game ends where the token after it (end of input) starts.
		if (summary != null)
			summary.setGameIndex(token.start);
		return summaries;
	}

	public List<GameInfo> parse() {
		// A placeholder token starts the lookahead, so after the first nextToken previousToken
		// holds an empty-text token instead of null.
		currentToken = new Token();
		currentToken.text = "";
		nextToken();
		final List<GameInfo> result = parseSummaries();
		expect(0); // EOF
		return result;
	}

	GameInfo parseSummary(final GameInfo previousSummary) {
		Token token;
		// Each report resets errorDistance to 0, and nextToken raises it only to 1, so a run of
		// stray tokens prints a single message.
		while (currentToken.kind != 0 && currentToken.kind != 9) { // EOF, "["
			reportSyntaxError(16);
			nextToken();
		}
		token = currentToken;
		// The previous game's end offset is set to one before this game's first token.
		if (previousSummary != null)
			previousSummary.setGameIndex(token.start - 1);
		final GameInfo summary = new GameInfo();
		summary.setMoveCount(currentToken.start);
		parseTagPair(summary);
		while (currentToken.kind == 9) // "["
			parseTagPair(summary);
		parseMoves();
		while (currentToken.kind != 0 && currentToken.kind != 8) { // EOF, result
			reportSyntaxError(17);
			nextToken();
		}
		expect(8);
		// expect has just consumed the result, so previousToken holds its text; if the result was
		// missing, previousToken is the last token that was accepted.
		summary.setFinalResult(previousToken.text);
		return summary;
	}

	/**
	 * The reset to 0 happens even when nothing is printed.
	 */
	void reportSyntaxError(final int expectedTokenId) {
		if (errorDistance >= 2)
			errors.reportError(currentToken.line, currentToken.column,
					expectedTokenId);
		errorDistance = 0;
	}

	void parseTagPair(GameInfo summary) {
		String tagValue;
		expect(9); // "["
		expect(1); // tagName
		final String key = previousToken.text;
		expect(2); // tagValue
		final String value = previousToken.text;
		// Drops the first and last characters of the value token, so "abc" in quotes becomes abc;
		// a value shorter than two characters throws StringIndexOutOfBoundsException.
		tagValue = value.substring(1, value.length() - 1);
		expect(10); // "]"
		summary.setTag(key, tagValue);
	}

	/**
	 * An optional leading comment, then at least one move, with further moves while a move number
	 * is the current token.
	 */
	void parseMoves() {
		if (currentToken.kind == 3) // comment
			parseComment();
		parseMove();
		while (currentToken.kind == 4)
			parseMove();
	}
}
