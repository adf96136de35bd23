/*
 * Stand-in for the host server's class of the same name: an operation of a web service
 * descriptor with its request and response.
 */
package com.wm.lang.websvc;

public class WSOperation {

	private final WSReqMessage request;
	private final WSRespMessage response;

	public WSOperation(WSReqMessage request, WSRespMessage response) {
		this.request = request;
		this.response = response;
	}

	public WSReqMessage getWSRequest() {
		return request;
	}

	public WSRespMessage getWSResponse() {
		return response;
	}
}
