/*
 * Collects placeholder-value pairs through chained add calls and returns the live map; adding a
 * placeholder again keeps its position but takes the new value.
 */
package eu.ixtator.core.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds a placeholder → value map in insertion order.
 */
public final class Placeholders {
	private final Map<String, String> placeholders = new LinkedHashMap<>();
	
	public final Placeholders add(String placeholder, String value) {
		placeholders.put(placeholder, value);
		return this;
	}
	
	public final Map<String, String> get() {
		return placeholders;
	}
}
