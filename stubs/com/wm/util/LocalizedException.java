/*
 * Stand-in for the host server's class of the same name: an exception with a localized message.
 */
package com.wm.util;

public class LocalizedException extends Exception {

	public LocalizedException(LocalizedMessage message) {
		super(message.toString());
	}
}
