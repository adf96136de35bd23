/*
 * Stand-in for the host server's class of the same name: builds the registry's exceptions.
 */
package com.wm.soap.handler;

import com.wm.lang.jaxrpc.JAXRPCException;

import java.util.ArrayList;
import java.util.List;

public class HandlerExceptionErrorMsgUtil {

	/**
	 * A message naming the handler kind, what went wrong and the arguments; a Throwable argument
	 * becomes the cause.
	 */
	public static JAXRPCException buildJAXRPCException(HandlerType handlerType, HandlerExceptionErrorMsgType msgType,
			String serviceName, Object... args) {
		Throwable cause = null;
		List<Object> shown = new ArrayList<Object>();
		for (Object arg : args) {
			if (arg instanceof Throwable)
				cause = (Throwable) arg;
			else
				shown.add(arg);
		}
		String kind = handlerType == HandlerType.JAXRPC_HANDLER ? "SOAP handler" : "Service handler";
		return new JAXRPCException(kind + " " + msgType.text + ": " + shown, cause);
	}
}
