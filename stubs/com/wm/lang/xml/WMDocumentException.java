/*
 * Stand-in for the host server's class of the same name: a document that could not be read.
 */
package com.wm.lang.xml;

public class WMDocumentException extends Exception {

	public WMDocumentException(String message, Throwable cause) {
		super(message, cause);
	}
}
