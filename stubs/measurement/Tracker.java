package measurement;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Analytics' Tracker. Hits are logged (tag "Tracker") once dispatching is
 * enabled and kept until then; nothing leaves the device.
 */
public class Tracker {
	private static final String TAG = "Tracker";

	private final String trackingId;
	private String screenName;
	private boolean dispatching;
	private final List<Map<String, String>> pending = new ArrayList<Map<String, String>>();

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public synchronized void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public synchronized void setDispatching(boolean dispatching) {
		this.dispatching = dispatching;
		if (dispatching) {
			for (Map<String, String> hit : pending) {
				Log.d(TAG, trackingId + " " + hit);
			}
			pending.clear();
		}
	}

	/**
	 * Only the screen name is merged in here, whereas the real Tracker also adds its tracking id
	 * and other stored fields.
	 */
	public synchronized void send(Map<String, String> hit) {
		Map<String, String> params = new HashMap<String, String>(hit);
		if (screenName != null) {
			params.put("&cd", screenName);
		}
		if (dispatching) {
			Log.d(TAG, trackingId + " " + params);
		} else {
			pending.add(params);
		}
	}
}
