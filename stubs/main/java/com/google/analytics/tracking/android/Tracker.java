/*
 * Stand-in for Google Analytics v3's Tracker, which no registry serves. It keeps the fields the
 * app sets and sends nothing anywhere.
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

	private final Map<String, String> fields = new HashMap<String, String>();

	public void set(String key, String value) {
		fields.put(key, value);
	}

	/** A hit goes nowhere. */
	public void send(Map<String, String> hit) {
	}
}
