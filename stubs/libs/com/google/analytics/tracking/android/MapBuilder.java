/*
 * Stand-in for Google Analytics v3's MapBuilder (not served by any registry): builds the hit's
 * parameter map that the Tracker stand-in drops.
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {
	private final Map<String, String> mParams = new HashMap<String, String>();

	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		return new MapBuilder().set("&t", "event").set("&ec", category).set("&ea", action)
				.set("&el", label).set("&ev", value == null ? null : value.toString());
	}

	public static MapBuilder createTiming(String category, Long intervalMillis, String name, String label) {
		return new MapBuilder().set("&t", "timing").set("&utc", category)
				.set("&utt", intervalMillis == null ? null : intervalMillis.toString())
				.set("&utv", name).set("&utl", label);
	}

	private MapBuilder set(String key, String value) {
		if (value != null) {
			mParams.put(key, value);
		}
		return this;
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(mParams);
	}
}
