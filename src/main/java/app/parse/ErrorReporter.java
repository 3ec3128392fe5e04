/*
 * Turns numeric syntax-error codes from the summary parser into text, prints each one through a
 * template with line, column and message placeholders, and counts how many were reported.
 */
package app.parse;

import java.io.PrintStream;

class ErrorReporter {
	public int errorCount;
	public PrintStream output;
	public String messageFormat;

	public ErrorReporter() {
		errorCount = 0;
		output = System.out;
		messageFormat = "-- line {0} col {1}: {2}";
	}

	/**
	 * Codes 0 to 15 name the token kind that was expected and match the kind numbers the parser
	 * passes to expect; 16 and 17 mean a stray token was skipped; any other code prints as "error
	 * N". errorCount rises by one on every call.
	 */
	public void reportError(final int line, final int column,
			final int errorNumber) {
		String message;
		switch (errorNumber) {
		case 0:
			message = "EOF expected";
			break;
		case 1:
			message = "tagName expected";
			break;
		case 2:
			message = "tagValue expected";
			break;
		case 3:
			message = "comment expected";
			break;
		case 4:
			message = "moveNumber expected";
			break;
		case 5:
			message = "algebraic expected";
			break;
		case 6:
			message = "algebraicEnd expected";
			break;
		case 7:
			message = "nag expected";
			break;
		case 8:
			message = "result expected";
			break;
		case 9:
			message = "\"[\" expected";
			break;
		case 10:
			message = "\"]\" expected";
			break;
		case 11:
			message = "\",\" expected";
			break;
		case 12:
			message = "\".\" expected";
			break;
		case 13:
			message = "\"(\" expected";
			break;
		case 14:
			message = "\")\" expected";
			break;
		case 15:
			message = "??? expected";
			break;
		case 16:
			message = "this symbol not expected in Summary";
			break;
		case 17:
			message = "this symbol not expected in Summary";
			break;
		default:
			message = "error " + errorNumber;
			break;
		}
		printMessage(line, column, message);
		errorCount++;
	}

	protected void printMessage(final int line, final int column,
			final String message) {
		final StringBuffer buffer = new StringBuffer(messageFormat);
		int index = buffer.indexOf("{0}");
		if (index >= 0) {
			buffer.delete(index, index + 3);
			buffer.insert(index, line);
		}
		index = buffer.indexOf("{1}");
		if (index >= 0) {
			buffer.delete(index, index + 3);
			buffer.insert(index, column);
		}
		index = buffer.indexOf("{2}");
		if (index >= 0) {
			// The message goes in last, so braces inside the message text are never taken for
			// placeholders.
			buffer.replace(index, index + 3, message);
		}
		output.println(buffer.toString());
	}
}
