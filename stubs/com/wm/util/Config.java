/*
 * Stand-in for the host server's class of the same name: the server's watt.* settings, read
 * here from Java system properties.
 */
package com.wm.util;

public class Config {

	public static String getProperty(String key) {
		return System.getProperty(key);
	}

	/** Missing, not a number or not above 0 gives the default. */
	public static int getPositiveIntProperty(int defaultValue, String key) {
		try {
			int value = Integer.parseInt(System.getProperty(key, "").trim());
			return value > 0 ? value : defaultValue;
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static boolean getBooleanProperty(boolean defaultValue, String key) {
		String value = System.getProperty(key);
		return value == null ? defaultValue : Boolean.valueOf(value.trim());
	}
}
