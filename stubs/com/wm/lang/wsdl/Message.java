/*
 * Stand-in for the host server's class of the same name: a WSDL message and its parts.
 */
package com.wm.lang.wsdl;

public class Message {

	private final boolean useSoapRpc;
	private final Part[] parts;

	public Message(boolean useSoapRpc, Part[] parts) {
		this.useSoapRpc = useSoapRpc;
		this.parts = parts;
	}

	public boolean useSoapRpc() {
		return useSoapRpc;
	}

	public Part[] getParts() {
		return parts;
	}
}
