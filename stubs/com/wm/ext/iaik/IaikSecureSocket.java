/*
 * Stand-in for the host server's class of the same name: the "ssl" socket factory. It hands on
 * to JSSE; key and trust stores come from the javax.net.ssl.* system properties.
 */
package com.wm.ext.iaik;

import com.wm.net.socket.ISocketFactory;
import com.wm.util.Values;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class IaikSecureSocket implements ISocketFactory {

	private final SSLSocketFactory socketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
	private final SSLServerSocketFactory serverSocketFactory = (SSLServerSocketFactory) SSLServerSocketFactory.getDefault();
	private boolean autoHandshake = true;

	public IaikSecureSocket(Values context) {
	}

	public String getProtocol() {
		return "ssl";
	}

	public void setAutoHandshake(boolean flag) {
		autoHandshake = flag;
	}

	/** Starts the handshake of a connected client socket when auto-handshake is on. */
	private Socket connected(Socket socket) throws IOException {
		if (autoHandshake)
			((SSLSocket) socket).startHandshake();
		return socket;
	}

	public Socket createSocket(InetAddress hostAddress, int port, Values context) throws IOException {
		return connected(socketFactory.createSocket(hostAddress, port));
	}

	public Socket createSocket(String host, int port) throws IOException {
		return connected(socketFactory.createSocket(host, port));
	}

	public Socket createSocket(String host, int port, int timeout) throws IOException {
		Socket socket = socketFactory.createSocket();
		socket.connect(new InetSocketAddress(host, port), timeout);
		return connected(socket);
	}

	public Socket createSocket(InetAddress localAddress, int localPort, InetAddress remoteAddress, int remotePort,
			Values context) throws IOException {
		return connected(socketFactory.createSocket(remoteAddress, remotePort, localAddress, localPort));
	}

	public ServerSocket createServerSocket(int localport, int backlog, InetAddress address, Values context)
			throws IOException {
		return serverSocketFactory.createServerSocket(localport, backlog, address);
	}
}
