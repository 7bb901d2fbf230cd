/*
 * Lists the request data categories, each with a lowercase name. A category is found by name,
 * ignoring case, through a map built once when the enum loads.
 */
package com.ericsson.bigdata.common.request;

import java.util.HashMap;
import java.util.Map;

public enum DataCategory {

	KPI("kpi"), EVENT("event"), OTT("ott");

	String name;

	DataCategory(final String name) {
		this.name = name;
	}

	private static final Map<String, DataCategory> map = new HashMap<String, DataCategory>();
	static {
		for (final DataCategory category : DataCategory.values()) {
			map.put(category.getName().toLowerCase(), category);
		}
	}

	public String getName() {
		return name;
	}

	public static DataCategory getMethod(final String name) {
		// Null, empty and unknown names all give null.
		return (name != null && !name.isEmpty() ? map.get(name.toLowerCase()) : null);
	}
}
