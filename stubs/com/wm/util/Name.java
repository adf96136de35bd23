/*
 * Stand-in for the host server's class of the same name: an interned name, so that equal names
 * are the same object and compare with ==.
 */
package com.wm.util;

import java.util.concurrent.ConcurrentHashMap;

public class Name {

	private static final ConcurrentHashMap<String, Name> names = new ConcurrentHashMap<String, Name>();

	private final String text;

	private Name(String text) {
		this.text = text;
	}

	/** The one Name of the text; null for null. */
	public static Name create(String text) {
		if (text == null)
			return null;
		Name name = names.get(text);
		if (name == null) {
			names.putIfAbsent(text, new Name(text));
			name = names.get(text);
		}
		return name;
	}

	public String toString() {
		return text;
	}
}
