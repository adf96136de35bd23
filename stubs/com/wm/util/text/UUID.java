/*
 * Stand-in for the host server's class of the same name: random identifiers.
 */
package com.wm.util.text;

public class UUID {

	public static String generate() {
		return java.util.UUID.randomUUID().toString();
	}
}
