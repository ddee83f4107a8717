/*
 * Stand-in for Google Analytics v3's MapBuilder (not served by any registry): puts what the app
 * passes for an event or a timing into a map, keyed by the names of the arguments, for the Tracker
 * stand-in, which drops it.
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {
	private final Map<String, String> mParams = new HashMap<String, String>();

	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		return new MapBuilder().set("category", category).set("action", action).set("label", label).set("value", value);
	}

	public static MapBuilder createTiming(String category, Long intervalMillis, String name, String label) {
		return new MapBuilder().set("category", category).set("interval", intervalMillis).set("name", name).set("label", label);
	}

	private MapBuilder set(String key, Object value) {
		mParams.put(key, String.valueOf(value));
		return this;
	}

	public Map<String, String> build() {
		return mParams;
	}
}
