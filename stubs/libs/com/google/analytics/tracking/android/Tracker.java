/*
 * Stand-in for Google Analytics v3's Tracker (not served by any registry). Nothing leaves the
 * machine: hits are dropped.
 */
package com.google.analytics.tracking.android;

import java.util.Map;

public class Tracker {
	public void send(Map<String, String> params) {
	}
}
