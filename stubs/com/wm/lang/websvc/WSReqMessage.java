/*
 * Stand-in for the host server's class of the same name: an operation's request.
 */
package com.wm.lang.websvc;

public class WSReqMessage {

	private final WSBody body;

	public WSReqMessage(WSBody body) {
		this.body = body;
	}

	public WSBody getWSBody() {
		return body;
	}
}
