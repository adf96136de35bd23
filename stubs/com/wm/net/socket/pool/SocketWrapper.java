/*
 * Stand-in for the host server's class of the same name: a pooled socket with its last-use time.
 */
package com.wm.net.socket.pool;

import java.io.IOException;
import java.net.Socket;

public class SocketWrapper {

	private final Socket socket;
	private boolean isNew;
	private long lastused = System.currentTimeMillis();

	public SocketWrapper(Socket socket, boolean isNew) {
		this.socket = socket;
		this.isNew = isNew;
	}

	/** An inbound reverse-invoke socket accepted on localPort from hostAddress. */
	public SocketWrapper(String hostAddress, int localPort, Socket socket) {
		this(socket, true);
	}

	public Socket getSocket() {
		return socket;
	}

	public void setLastused(long time) {
		lastused = time;
	}

	public void setIsNew(boolean isNew) {
		this.isNew = isNew;
	}

	public void close() {
		close(socket);
	}

	public static void close(Socket socket) {
		try {
			socket.close();
		} catch (IOException e) {
			// closing quietly
		}
	}

	/**
	 * A closed socket is stale; a reverse-invoke socket is stale when its probe fails; another is
	 * stale when idle for longer than the timeout in seconds.
	 */
	public boolean isStale(int keepAliveTimeout, boolean isRG) {
		if (socket.isClosed())
			return true;
		if (isRG)
			return !isValidRGSocket(socket);
		return System.currentTimeMillis() - lastused > keepAliveTimeout * 1000L;
	}

	public static boolean isValidRGSocket(Socket socket) {
		return socket.isConnected() && !socket.isClosed() && !socket.isInputShutdown()
				&& !socket.isOutputShutdown() && sendRGPing(socket);
	}

	/** Sends one urgent byte; true unless that fails. */
	public static boolean sendRGPing(Socket socket) {
		try {
			socket.sendUrgentData(0);
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
