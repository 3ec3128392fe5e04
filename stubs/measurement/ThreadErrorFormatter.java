package measurement;

/**
 * Stand-in for Google Analytics' ExceptionParser: turns an uncaught exception into the description
 * of an exception hit.
 */
public interface ThreadErrorFormatter {
	String formatThreadError(String threadName, Throwable ex);
}
