/*
 * Stand-in for the host server's class of the same name: an operation's response.
 */
package com.wm.lang.websvc;

public class WSRespMessage {

	private final WSBody body;

	public WSRespMessage(WSBody body) {
		this.body = body;
	}

	public WSBody getWSBody() {
		return body;
	}
}
