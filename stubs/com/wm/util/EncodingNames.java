/*
 * Stand-in for the host server's class of the same name: encoding names as Java knows them.
 */
package com.wm.util;

import java.nio.charset.Charset;

public class EncodingNames {

	/** The Java charset name of an IANA or XML encoding name; null when Java has none. */
	public static String getJavaName(String encoding) {
		try {
			return Charset.isSupported(encoding) ? Charset.forName(encoding).name() : null;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
