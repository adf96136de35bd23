/*
 * Stand-in for the host server's class of the same name: a SOAP handler of the host's own kind,
 * with the members the handler registry calls.
 */
package com.wm.lang.jaxrpc;

import javax.xml.namespace.QName;
import javax.xml.rpc.handler.HandlerInfo;

public interface IHandler {

	void init(HandlerInfo info);

	void destroy();

	/** The SOAP header types the handler processes; null for a body-only handler. */
	QName[] getHeaders();
}
