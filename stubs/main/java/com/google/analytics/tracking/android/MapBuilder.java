/*
 * Stand-in for Google Analytics v3's MapBuilder, which no registry serves: builds a hit's fields.
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {

	private final Map<String, String> map = new HashMap<String, String>();

	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		return new MapBuilder().set("&t", "event").set("&ec", category).set("&ea", action)
				.set("&el", label).set("&ev", value);
	}

	public static MapBuilder createAppView() {
		return new MapBuilder().set("&t", "appview");
	}

	public static MapBuilder createTransaction(String transactionId, String affiliation, Double revenue,
			Double tax, Double shipping, String currencyCode) {
		return new MapBuilder().set("&t", "transaction").set("&ti", transactionId).set("&ta", affiliation)
				.set("&tr", revenue).set("&tt", tax).set("&ts", shipping).set("&cu", currencyCode);
	}

	public static MapBuilder createItem(String transactionId, String name, String sku, String category,
			Double price, Long quantity, String currencyCode) {
		return new MapBuilder().set("&t", "item").set("&ti", transactionId).set("&in", name).set("&ic", sku)
				.set("&iv", category).set("&ip", price).set("&iq", quantity).set("&cu", currencyCode);
	}

	/**
	 * set is private and takes any object in this stub, while the library's MapBuilder makes set
	 * public and takes a string value.
	 */
	private MapBuilder set(String key, Object value) {
		if (value != null) {
			map.put(key, String.valueOf(value));
		}
		return this;
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(map);
	}
}
