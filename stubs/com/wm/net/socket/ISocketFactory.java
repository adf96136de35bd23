/*
 * Stand-in for the host server's class of the same name: the socket factory interface that
 * SocketFactories hands out and SocketPool calls.
 */
package com.wm.net.socket;

import com.wm.util.Values;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public interface ISocketFactory {

	Socket createSocket(InetAddress hostAddress, int port, Values context) throws IOException;

	Socket createSocket(String host, int port) throws IOException;

	/** The timeout is in milliseconds. */
	Socket createSocket(String host, int port, int timeout) throws IOException;

	Socket createSocket(InetAddress localAddress, int localPort, InetAddress remoteAddress, int remotePort,
			Values context) throws IOException;

	ServerSocket createServerSocket(int localport, int backlog, InetAddress address, Values context)
			throws IOException;

	void setAutoHandshake(boolean flag);
}
