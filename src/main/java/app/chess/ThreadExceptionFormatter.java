/*
 * Turns an uncaught thread error into one string: the full stack trace printed to an in-memory
 * writer, prefixed as "Thread: <name>, Exception: <trace>".
 */
package app.chess;

import java.io.PrintWriter;
import java.io.StringWriter;

import measurement.ThreadErrorFormatter;

/**
 * Formats exceptions raised in threads.
 */
public class ThreadExceptionFormatter implements ThreadErrorFormatter {
	@Override
	public String formatThreadError(String threadName, Throwable ex) {
		final StringWriter result = new StringWriter();
    	final PrintWriter printWriter = new PrintWriter(result, true);
    	ex.printStackTrace(printWriter);
    	return "Thread: " + threadName + ", Exception: " + result.getBuffer().toString();		
	}
}
