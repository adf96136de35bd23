/*
 * Checks SocketFactories and SocketPoolManager against loopback servers. setUp shortens the pool
 * sweeper interval and makes one keytool PKCS12 store that serves as both key store and trust
 * store, so TLS clients accept their own server. listen starts a plain server whose acceptor keeps
 * every connection. tearDown closes that server and flushes the current pool manager, so pooled
 * sockets do not carry over between tests. The tests cover factory choice by scheme, plain and TLS
 * socket creation, keep-alive pooling with its limit and cert keys, sweeping, reverse-invoke
 * probing and failure recognition.
 */
package com.wm.net.socket;

import static org.junit.Assert.*;

import com.wm.ext.iaik.IaikSecureSocket;
import com.wm.net.socket.pool.SocketPool;
import com.wm.net.socket.pool.SocketPoolManager;
import com.wm.net.socket.pool.SocketWrapper;
import com.wm.util.Values;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class SocketsTest {

	private final List<Socket> accepted = new ArrayList<Socket>();
	private ServerSocket server;
	private Thread acceptor;

	@BeforeClass
	public static void setUp() throws Exception {
		// A short sweeper interval lets the background sweep, awaited at the end of
		// sweepsCloseStaleSocketsAndDropEmptyPools, happen within its five-second wait.
		System.setProperty(SocketPoolManager.PROP_SWEEPER_INTERVAL, "1");
		File store = new File(Files.createTempDirectory("tls").toFile(), "keys.p12");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "test", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1",
				"-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "secret",
				"-keypass", "secret").inheritIO().start();
		// A nonzero keytool exit fails setup before any test relies on the store.
		assertEquals(0, keytool.waitFor());
		for (String kind : new String[] {"keyStore", "trustStore"}) {
			System.setProperty("javax.net.ssl." + kind, store.getPath());
			System.setProperty("javax.net.ssl." + kind + "Password", "secret");
		}
	}

	/** A loopback server that keeps every connection it accepts. */
	private int listen() throws Exception {
		// Port 0 picks a free port, and the backlog of 50 leaves room for the many sockets a
		// single test opens.
		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		acceptor = new Thread() {
			public void run() {
				try {
					// Accepted sockets stay referenced, so pooled client sockets have a live peer;
					// accept throws and ends the loop once the server closes.
					while (true) {
						Socket s = server.accept();
						synchronized (accepted) {
							accepted.add(s);
						}
					}
				} catch (Exception e) {
					// server closed
				}
			}
		};
		acceptor.start();
		return server.getLocalPort();
	}

	@After
	public void tearDown() throws Exception {
		if (server != null)
			server.close();
		// The pool manager is shared by all tests, so every pooled socket is flushed after each
		// one.
		SocketPoolManager.getCurrent().flush();
	}

	@Test
	public void factoriesFollowTheScheme() throws Exception {
		// Scheme lookup ignores case. convertProtocol maps FtpS to ssl, and maps both http and the
		// unknown gopher to tcp.
		assertTrue(SocketFactories.getFactory("tcp", null) instanceof TCPSocketFactory);
		assertTrue(SocketFactories.getFactory("HTTPS", null) instanceof IaikSecureSocket);
		assertEquals("ssl", SocketFactories.convertProtocol("FtpS"));
		assertEquals("tcp", SocketFactories.convertProtocol("http"));
		assertEquals("tcp", SocketFactories.convertProtocol("gopher"));

		final int port = listen();
		Socket plain = SocketFactories.createSocket(new URL("http://127.0.0.1:" + port + "/"));
		assertEquals(port, plain.getPort());
		plain.close();
		// The handler reports the listener's port as its default, so a URL with port -1 can be
		// tested without touching port 80.
		URL portless = new URL("http", "127.0.0.1", -1, "/", new java.net.URLStreamHandler() {
			protected java.net.URLConnection openConnection(URL u) {
				return null;
			}

			protected int getDefaultPort() {
				return port;
			}
		});
		Socket byDefault = SocketFactories.createSocket(portless);
		assertEquals("a URL without a port uses its scheme's default", port, byDefault.getPort());
		byDefault.close();
		// The second URL supplies the local address to bind, which must be loopback.
		Socket bound = SocketFactories.createSocket(portless, new URL("http://127.0.0.1/"));
		assertTrue(bound.getLocalAddress().isLoopbackAddress());
		assertEquals(port, bound.getPort());
		bound.close();
		Socket timed = new TCPSocketFactory(null).createSocket("127.0.0.1", port, 2000);
		assertTrue(timed.isConnected());
		timed.close();

		ServerSocket made = SocketFactories.createServerSocket(new URL("http://127.0.0.1:0/"), 5, new Values());
		assertTrue(made.getInetAddress().isLoopbackAddress());
		made.close();
		// example.invalid never resolves, so the explicit loopback address must be the one used
		// for binding.
		made = SocketFactories.createServerSocket(new URL("http://example.invalid:0/"), 5, new Values(),
				InetAddress.getLoopbackAddress());
		assertTrue(made.getLocalPort() > 0);
		made.close();
	}

	@Test
	public void httpsUrlsShakeHands() throws Exception {
		// The default SSL factory reads the key store set in setUp.
		final SSLServerSocket tls = (SSLServerSocket) SSLServerSocketFactory.getDefault().createServerSocket(0, 5,
				InetAddress.getLoopbackAddress());
		Thread echo = new Thread() {
			public void run() {
				// Exactly two connections are served, matching the client loop: the first through
				// createSocket(url), the second with a bind URL and a Values context.
				for (int i = 0; i < 2; i++) {
					try (Socket s = tls.accept()) {
						BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
						new PrintWriter(s.getOutputStream(), true).println("echo " + in.readLine());
					} catch (Exception e) {
						// the client reports the failure
					}
				}
			}
		};
		echo.start();
		URL url = new URL("https://127.0.0.1:" + tls.getLocalPort() + "/");
		for (int i = 0; i < 2; i++) {
			SSLSocket socket = (SSLSocket) (i == 0 ? SocketFactories.createSocket(url)
					: SocketFactories.createSocket(url, new URL("http://127.0.0.1/"), new Values()));
			// Non-null peer certificates show the handshake completed.
			assertNotNull(socket.getSession().getPeerCertificates());
			new PrintWriter(socket.getOutputStream(), true).println("hello");
			assertEquals("echo hello",
					new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8")).readLine());
			socket.close();
		}
		tls.close();
		assertTrue(SocketFactories.getFactory("ssl", new Values()) instanceof IaikSecureSocket);
		ServerSocket made = SocketFactories.createServerSocket(new URL("https://127.0.0.1:0/"), 5, new Values());
		assertTrue(made instanceof SSLServerSocket);
		made.close();
	}

	/**
	 * clientKeepAliveTimeout of 0 makes a pooled socket stale at once, and 60 keeps it fresh
	 * through a test. maxKeepAliveConns caps the pool and 0 disables it. connectTimeout is given
	 * as a string.
	 */
	private static Values context(int max, int timeout) {
		Values context = new Values();
		context.put("maxKeepAliveConns", max);
		context.put("clientKeepAliveTimeout", timeout);
		context.put("connectTimeout", "2000");
		return context;
	}

	private SocketPool pool(String key) {
		for (SocketPool pool : SocketPoolManager.getCurrent().getPools()) {
			String name = pool.getProtocol() + "@" + pool.getPort() + "@" + pool.getHostname();
			if (key.equals(pool.getCertKey() == null ? name : name + "@" + pool.getCertKey()))
				return pool;
		}
		return null;
	}

	@Test
	public void keepAliveSocketsArePooledAndReused() throws Exception {
		SocketPoolManager manager = SocketPoolManager.getCurrent();
		int port = listen();
		Values context = context(1, 60);
		// Both requests find the pool empty, so each opens its own connection.
		SocketWrapper first = manager.getSocketWrapper("127.0.0.1", port, "http", false, context);
		SocketWrapper second = manager.getSocketWrapper("127.0.0.1", port, "http", false, context);
		assertNotSame(first.getSocket(), second.getSocket());
		// With maxKeepAliveConns 1, the first put fills the pool and the second is over the limit
		// and closed. The next request then gets first back.
		manager.put("127.0.0.1", port, "http", first, context);
		manager.put("127.0.0.1", port, "http", second, context);
		assertTrue("over maxKeepAliveConns is closed", second.getSocket().isClosed());
		assertSame(first, manager.getSocketWrapper("127.0.0.1", port, "http", false, context));

		// The cert key puts the socket in a separate pool, leaving the keyless one empty.
		SocketWrapper keyed = manager.getSocketWrapper("127.0.0.1", port, "http", false, "cert", context);
		manager.put("127.0.0.1", port, "http", keyed, "cert", context);
		assertEquals(1, pool("http@" + port + "@127.0.0.1@cert").getSize());
		assertTrue(pool("http@" + port + "@127.0.0.1").isEmpty());

		manager.put("127.0.0.1", port, "http", first, context);
		manager.flush("127.0.0.1", port, "http");
		assertTrue(first.getSocket().isClosed());

		SocketWrapper unpooled = manager.getSocketWrapper("127.0.0.1", port, "tcp", false, context(0, 60));
		manager.put("127.0.0.1", port, "tcp", unpooled, context(0, 60));
		assertTrue("0 disables pooling", unpooled.getSocket().isClosed());

		server.close();
		// Once the acceptor has finished, the port refuses connections, so the ftp request fails
		// with ConnectException.
		acceptor.join(); // the listening descriptor closes when accept returns
		try {
			manager.getSocketWrapper("127.0.0.1", port, "ftp", false, context);
			fail("nothing listens any more");
		} catch (ConnectException expected) {
			assertTrue(SocketPoolManager.isSocketFailure(expected, true));
		}
	}

	@Test
	public void sweepsCloseStaleSocketsAndDropEmptyPools() throws Exception {
		SocketPoolManager manager = SocketPoolManager.getCurrent();
		int port = listen();
		// A zero timeout makes both sockets stale; the 20 ms pause lets that show before run
		// sweeps them and drops the empty pool.
		Values idle = context(5, 0);
		SocketWrapper a = manager.getSocketWrapper("127.0.0.1", port, "smtp", false, idle);
		SocketWrapper b = manager.getSocketWrapper("127.0.0.1", port, "smtp", false, idle);
		manager.put("127.0.0.1", port, "smtp", a, idle);
		manager.put("127.0.0.1", port, "smtp", b, idle);
		Thread.sleep(20);
		manager.run();
		assertTrue(a.getSocket().isClosed() && b.getSocket().isClosed());
		assertNull(pool("smtp@" + port + "@127.0.0.1"));

		Values fresh = context(5, 60);
		SocketWrapper alive = manager.getSocketWrapper("127.0.0.1", port, "pop", false, fresh);
		SocketWrapper closed = manager.getSocketWrapper("127.0.0.1", port, "pop", false, fresh);
		manager.put("127.0.0.1", port, "pop", alive, fresh);
		manager.put("127.0.0.1", port, "pop", closed, fresh);
		// With a 60 timeout, run keeps the live socket and removes only the one closed by hand,
		// leaving a pool of size 1.
		closed.close();
		manager.run();
		assertFalse(alive.getSocket().isClosed());
		assertEquals(1, pool("pop@" + port + "@127.0.0.1").getSize());

		// No manual run here: the monitor thread, using the interval from setUp, must close the
		// stale socket on its own.
		SocketWrapper swept = manager.getSocketWrapper("127.0.0.1", port, "nntp", false, idle);
		manager.put("127.0.0.1", port, "nntp", swept, idle);
		long end = System.currentTimeMillis() + 5000;
		while (!swept.getSocket().isClosed() && System.currentTimeMillis() < end)
			Thread.sleep(100);
		assertTrue("the monitor thread sweeps", swept.getSocket().isClosed());
	}

	@Test
	public void reverseInvokeSocketsAreProbed() throws Exception {
		SocketPoolManager manager = SocketPoolManager.getCurrent();
		int port = listen();
		Socket dead = new Socket(InetAddress.getLoopbackAddress(), port);
		Socket live = new Socket(InetAddress.getLoopbackAddress(), port);
		// These puts store raw sockets keyed by port 7001, apart from the keep-alive pools.
		manager.put("127.0.0.1", 7001, dead);
		manager.put("127.0.0.1", 7001, live);
		// get with probing true skips the dead socket, closing it, and returns live. Taking live
		// leaves nothing for a plain get on 7001.
		dead.shutdownOutput();
		assertTrue(manager.sendRGPing(live));
		assertSame(live, manager.get(7001, true));
		assertTrue(dead.isClosed());
		assertNull(manager.get(7001));

		manager.put("127.0.0.1", 7002, live);
		assertSame(live, manager.get(7002));
		// Putting the same socket twice and then flushing the port closes it, and a ping on a
		// closed socket reports false.
		manager.put("127.0.0.1", 7002, live);
		manager.flush(7002);
		assertTrue(live.isClosed());
		assertFalse(manager.sendRGPing(live));
		assertNull(manager.get(7003));
	}

	@Test
	public void socketFailuresAreRecognised() {
		// Broken-pipe and connection-reset messages count as failures with either flag. A bare
		// SocketException counts only when the flag is true, and a timeout message never counts.
		assertTrue(SocketPoolManager.isSocketFailure(new Exception("Broken pipe (Write failed)"), false));
		assertTrue(SocketPoolManager.isSocketFailure(new Exception("Connection reset by peer"), false));
		assertFalse(SocketPoolManager.isSocketFailure(new SocketException(), false));
		assertTrue(SocketPoolManager.isSocketFailure(new SocketException(), true));
		assertFalse(SocketPoolManager.isSocketFailure(new Exception("timeout"), true));
	}
}
