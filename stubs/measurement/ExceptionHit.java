package measurement;

/**
 * Stand-in for Google Analytics' HitBuilders.ExceptionBuilder.
 */
public class ExceptionHit extends HitBuilder<ExceptionHit> {
	public ExceptionHit() {
		super("exception");
	}

	public ExceptionHit setDescription(String description) {
		return set("&exd", description);
	}

	public ExceptionHit setFatal(boolean fatal) {
		return set("&exf", fatal ? "1" : "0");
	}
}
