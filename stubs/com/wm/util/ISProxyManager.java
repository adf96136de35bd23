/*
 * Stand-in for the host server's class of the same name: the server's proxy aliases. The host
 * (or a test) fills the Values that getProxyServers answers: alias to Values {protocol, host,
 * port (Integer), username, handle, isDefault "Y"/"N", status "Enabled"/"Disabled", ftpType}.
 */
package com.wm.util;

public class ISProxyManager {

	private static final Values proxyServers = new Values();

	public static Values getProxyServers() {
		return proxyServers;
	}
}
