/*
 * Stand-in for the host server's class of the same name: a proxy alias as a java.net.Proxy.
 */
package com.wm.net;

import java.net.Proxy;
import java.net.SocketAddress;

public class ISProxy extends Proxy {

	private final String protocol;
	private final boolean enabled;

	public ISProxy(Proxy.Type type, SocketAddress address, String protocol, String user, String password,
			String handle, String ftpType, boolean isDefault, boolean enabled) {
		super(type, address);
		this.protocol = protocol;
		this.enabled = enabled;
	}

	public String getProtocol() {
		return protocol;
	}

	public boolean isEnabled() {
		return enabled;
	}
}
