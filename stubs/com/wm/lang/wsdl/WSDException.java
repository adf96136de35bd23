/*
 * Stand-in for the host server's class of the same name: a web service descriptor that could not
 * be built.
 */
package com.wm.lang.wsdl;

import com.wm.util.LocalizedMessage;

public class WSDException extends Exception {

	public WSDException(String message) {
		super(message);
	}

	public WSDException(Exception cause) {
		super(cause);
	}

	public WSDException(Class bundle, String key, String arg1, String arg2) {
		super(new LocalizedMessage(bundle, key, arg1, arg2).toString());
	}
}
