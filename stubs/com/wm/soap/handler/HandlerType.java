/*
 * Stand-in for the host server's class of the same name: the kinds of SOAP handler.
 */
package com.wm.soap.handler;

public enum HandlerType {
	JAXRPC_HANDLER, SERVICE_HANDLER
}
