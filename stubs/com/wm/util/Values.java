/*
 * Stand-in for the host server's class of the same name: an ordered, String-keyed bag of values.
 */
package com.wm.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class Values {

	private final Map<String, Object> map = new LinkedHashMap<String, Object>();

	public Values() {
	}

	/** Rows of {key, value}. */
	public Values(Object[][] data) {
		for (Object[] row : data)
			put((String) row[0], row[1]);
	}

	public Object get(String key) {
		return map.get(key);
	}

	public void put(String key, Object value) {
		map.put(key, value);
	}

	public void remove(String key) {
		map.remove(key);
	}

	public boolean containsKey(String key) {
		return map.containsKey(key);
	}

	public void copyFrom(Values other) {
		map.putAll(other.map);
	}

	public String[] getValueKeys() {
		return map.keySet().toArray(new String[map.size()]);
	}

	public String getString(String key) {
		Object value = map.get(key);
		return value == null ? null : value.toString();
	}

	/** An Integer or a numeric String; anything else gives 0. */
	public int getInt(String key) {
		Object value = map.get(key);
		if (value instanceof Number)
			return ((Number) value).intValue();
		try {
			return value == null ? 0 : Integer.parseInt(value.toString().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** A Boolean, or a String equal to "true" in any case. */
	public boolean getBoolean(String key) {
		Object value = map.get(key);
		if (value instanceof Boolean)
			return (Boolean) value;
		return value instanceof String && ((String) value).equalsIgnoreCase("true");
	}

	public String toString() {
		return map.toString();
	}
}
