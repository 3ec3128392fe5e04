package measurement;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Analytics' HitBuilders.HitBuilder: collects a hit's parameters under the
 * Measurement Protocol names.
 */
abstract class HitBuilder<T extends HitBuilder<T>> {
	private final Map<String, String> params = new HashMap<String, String>();

	HitBuilder(String hitType) {
		params.put("&t", hitType);
	}

	@SuppressWarnings("unchecked")
	T set(String name, String value) {
		params.put(name, value);
		return (T) this;
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(params);
	}
}
