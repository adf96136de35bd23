/*
 * Stand-in for the host server's class of the same name: a failure of the server's services.
 */
package com.wm.lang.widl;

public class WattException extends Exception {

	public WattException(String message) {
		super(message);
	}
}
