package measurement;

/**
 * Stand-in for Google Analytics' ExceptionReporter: reports an uncaught exception as a fatal
 * exception hit on its tracker, then hands it on to the handler it replaced.
 */
public class UncaughtHandler implements Thread.UncaughtExceptionHandler {
	private final Tracker tracker;
	private final Thread.UncaughtExceptionHandler next;
	private ThreadErrorFormatter formatter;

	public UncaughtHandler(Tracker tracker, Thread.UncaughtExceptionHandler next) {
		this.tracker = tracker;
		this.next = next;
	}

	public void setExceptionFormatter(ThreadErrorFormatter formatter) {
		this.formatter = formatter;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// This stub falls back to ex.toString(), whereas the real ExceptionReporter uses a
		// StandardExceptionParser description.
		String description = formatter != null ? formatter.formatThreadError(thread.getName(), ex) : ex.toString();
		tracker.send(new ExceptionHit().setDescription(description).setFatal(true).build());
		if (next != null) {
			next.uncaughtException(thread, ex);
		}
	}
}
