package measurement;

/**
 * Stand-in for Google Analytics' HitBuilders.EventBuilder.
 */
public class EventHit extends HitBuilder<EventHit> {
	public EventHit(String category, String action) {
		super("event");
		set("&ec", category);
		set("&ea", action);
	}

	public EventHit setLabel(String label) {
		return set("&el", label);
	}
}
