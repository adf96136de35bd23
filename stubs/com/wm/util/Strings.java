/*
 * Stand-in for the host server's class of the same name: String helpers.
 */
package com.wm.util;

public class Strings {

	public static String cat(String a, String b, String c) {
		return a + b + c;
	}

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
