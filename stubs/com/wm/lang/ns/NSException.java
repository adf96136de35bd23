/*
 * Stand-in for the host server's class of the same name: a namespace operation that failed.
 */
package com.wm.lang.ns;

import java.util.Locale;

public class NSException extends Exception {

	public NSException(String message) {
		super(message);
	}

	public String getLocalizedMessage(Locale locale) {
		return getMessage();
	}
}
