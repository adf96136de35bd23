/*
 * Stand-in for the host server's class of the same name: the registry's failure.
 */
package com.wm.lang.jaxrpc;

public class JAXRPCException extends javax.xml.rpc.JAXRPCException {

	public JAXRPCException(String message, Throwable cause) {
		super(message, cause);
	}
}
