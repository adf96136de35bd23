/*
 * Stand-in for the host server's class of the same name: a message key of a resource bundle
 * class with its arguments ({0} and {1} in the pattern).
 */
package com.wm.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class LocalizedMessage {

	private final String text;

	public LocalizedMessage(Class bundle, String key, String arg1, String arg2) {
		String pattern = ResourceBundle.getBundle(bundle.getName()).getString(key);
		text = MessageFormat.format(pattern, arg1, arg2);
	}

	public String toString() {
		return text;
	}
}
