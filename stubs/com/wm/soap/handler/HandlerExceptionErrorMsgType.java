/*
 * Stand-in for the host server's class of the same name: what went wrong with a handler.
 */
package com.wm.soap.handler;

public enum HandlerExceptionErrorMsgType {
	HANDLER_ALREADY_REGISTERED("is already registered"),
	HANDLER_INIT_ERROR("could not be initialized"),
	HANDLER_NOT_REGISTERED("is not registered"),
	HANDLER_DESTROY_ERROR("could not be destroyed");

	final String text;

	HandlerExceptionErrorMsgType(String text) {
		this.text = text;
	}
}
