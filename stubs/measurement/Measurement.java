package measurement;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Analytics' GoogleAnalytics entry point (play-services-analytics), which
 * cannot be had here. It hands out one Tracker per tracking id; nothing is ever sent.
 */
public class Measurement {
	private static Measurement instance;

	private final Map<String, Tracker> trackers = new HashMap<String, Tracker>();

	private Measurement() {
	}

	/**
	 * Only this stub ignores the context; the real GoogleAnalytics.getInstance uses it to set the
	 * library up.
	 */
	public static synchronized Measurement getInstance(Context context) {
		if (instance == null) {
			instance = new Measurement();
		}
		return instance;
	}

	public synchronized Tracker getTracker(String trackingId) {
		Tracker tracker = trackers.get(trackingId);
		if (tracker == null) {
			tracker = new Tracker(trackingId);
			trackers.put(trackingId, tracker);
		}
		return tracker;
	}
}
