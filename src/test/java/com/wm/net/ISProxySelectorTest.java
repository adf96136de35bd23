/*
 * Checks ISProxySelector against proxy aliases put into ISProxyManager's table and against
 * watt.net system properties. setUp registers five aliases and enables the override property. The
 * default http alias points at a loopback socket that plays the proxy. The tests check which
 * proxies select returns for each URI, that per-protocol properties take precedence over aliases,
 * how reloading aliases and the bypass list changes the answer, and the argument checks. The
 * @After method clears the properties, so each test starts from the aliases alone.
 */
package com.wm.net;

import static org.junit.Assert.*;

import com.wm.util.ISProxyManager;
import com.wm.util.Values;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class ISProxySelectorTest {

	private static ServerSocket proxyServer;
	private static ISProxySelector selector;

	/**
	 * Each alias is a Values record stored under its name. A null port falls back to the protocol
	 * default, which the tests expect to be 443 for https and 21 for ftp.
	 */
	private static void alias(String name, String protocol, Integer port, String isDefault, String status) {
		ISProxyManager.getProxyServers().put(name, new Values(new Object[][] {{"protocol", protocol},
				{"host", "127.0.0.1"}, {"port", port}, {"isDefault", isDefault}, {"status", status}}));
	}

	@BeforeClass
	public static void setUp() throws Exception {
		// Port 0 takes a free port on loopback; the main alias forwards to it.
		proxyServer = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		alias("main", "http", proxyServer.getLocalPort(), "Y", "Enabled");
		// While main is the default, http selection returns main alone. After the reload test
		// clears the default flag, spare joins it, which shows that the upper-case HTTP protocol
		// still matches.
		alias("spare", "HTTP", 3129, "N", "Enabled");
		alias("secure", "https", null, "N", "Enabled");
		// secure2 is disabled, so https yields only 'secure'. files is the ftp default but
		// disabled, so ftp goes direct until the reload test enables it.
		alias("secure2", "https", 8443, "N", "Disabled");
		alias("files", "ftp", null, "Y", "Disabled");
		System.setProperty(ISProxySelector.OVERRIDE_SYSTEM_PROXYSELCECTOR_PROP, "true");
		// The entries are comma-and-space separated, and matching ignores case: LOCALHOST and
		// build.corp both bypass.
		System.setProperty("watt.net.proxySkipList", "localhost, *.Corp");
		selector = ISProxySelector.getDefault();
	}

	@After
	public void clearProperties() {
		for (String name : new String[] {"proxyHost", "proxyPort", "proxyUser", "proxyPass", "secureProxyHost",
				"secureProxyPort", "ftpProxyHost"})
			System.clearProperty("watt.net." + name);
	}

	private static String only(String uri) {
		List<Proxy> proxies = selector.select(URI.create(uri));
		assertEquals(proxies.toString(), 1, proxies.size());
		return address(proxies.get(0));
	}

	/**
	 * NO_PROXY has no address, so the identity check must come before address is dereferenced.
	 */
	private static String address(Proxy proxy) {
		InetSocketAddress address = (InetSocketAddress) proxy.address();
		return proxy == Proxy.NO_PROXY ? "direct" : address.getHostString() + ":" + address.getPort();
	}

	@Test
	public void urlConnectionsGoThroughTheDefaultAlias() throws Exception {
		assertSame(selector, ProxySelector.getDefault());
		// The fake proxy answers with the request line it received as the body. The client
		// therefore reads back exactly what it sent to the proxy.
		Thread proxy = new Thread() {
			public void run() {
				try (Socket s = proxyServer.accept()) {
					String request = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8")).readLine();
					OutputStream out = s.getOutputStream();
					out.write(("HTTP/1.0 200 OK\r\nContent-Length: " + request.length() + "\r\n\r\n" + request)
							.getBytes("UTF-8"));
					out.flush();
				} catch (Exception e) {
					// the client reports the failure
				}
			}
		};
		proxy.start();
		HttpURLConnection connection = (HttpURLConnection) new URL("http://service.example/path").openConnection();
		// A request line carrying the full URL is the form HTTP clients send to a proxy.
		assertEquals("GET http://service.example/path HTTP/1.1",
				new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8")).readLine());
		assertTrue(connection.usingProxy());
	}

	@Test
	public void selectionFollowsItsPrecedence() {
		assertEquals("direct", only("http://LOCALHOST/"));
		assertEquals("direct", only("http://build.corp/"));
		// mailto has no proxy alias and no host to match, so it goes direct.
		assertEquals("direct", only("mailto:someone@example.org"));
		assertEquals("127.0.0.1:" + proxyServer.getLocalPort(), only("http://example.org/"));

		Set<String> secure = new HashSet<String>();
		for (Proxy p : selector.select(URI.create("https://example.org/")))
			secure.add(address(p));
		assertEquals("enabled https aliases, port defaulted", 1, secure.size());
		assertTrue(secure.contains("127.0.0.1:443"));
		assertEquals("direct", only("ftp://example.org/"));
		// No gopher alias exists, so the answer is direct.
		assertEquals("direct", only("gopher://example.org/"));

		// proxyHost overrides the aliases. The unparsable port 'abc' falls back to 80, ' 8080 ' is
		// trimmed, and the bypass list still applies.
		System.setProperty("watt.net.proxyHost", "gateway");
		System.setProperty("watt.net.proxyPort", "abc");
		assertEquals("gateway:80", only("http://example.org/"));
		System.setProperty("watt.net.proxyPort", " 8080 ");
		assertEquals("gateway:8080", only("http://example.org/"));
		assertEquals("direct", only("http://localhost/"));
		System.setProperty("watt.net.secureProxyHost", "tls-gateway");
		assertEquals("tls-gateway:443", only("https://example.org/"));
		// Without ftpProxyPort, the ftp host gets port 21.
		System.setProperty("watt.net.ftpProxyHost", "fsys.proxy.example");
		assertEquals("fsys.proxy.example:21", only("ftp://files.example.com/a.txt"));
	}

	@Test
	public void aliasesAndBypassListsReload() {
		alias("main", "http", 3128, "N", "Enabled");
		alias("files", "ftp", null, "N", "Enabled");
		// loadProxies rereads the changed alias table; without it, the selector keeps answering
		// from what it loaded before.
		selector.loadProxies();
		try {
			Set<String> http = new HashSet<String>();
			for (Proxy p : selector.select(URI.create("http://example.org/")))
				http.add(address(p));
			assertEquals(new HashSet<String>(java.util.Arrays.asList("127.0.0.1:3128", "127.0.0.1:3129")), http);
			assertEquals("127.0.0.1:21", only("ftp://example.org/"));

			// setProxyBypassList replaces the whole list, so localhost is no longer bypassed and
			// gets both http proxies.
			ISProxySelector.setProxyBypassList("example.org");
			assertEquals("direct", only("http://Example.org/"));
			assertEquals(2, selector.select(URI.create("http://localhost/")).size());
		} finally {
			// The alias table and bypass list are static state, so they are restored for the other
			// tests even if an assertion fails.
			ISProxySelector.loadProxyBypassList();
			alias("main", "http", proxyServer.getLocalPort(), "Y", "Enabled");
			alias("files", "ftp", null, "Y", "Disabled");
			selector.loadProxies();
		}
	}

	@Test
	public void nullArgumentsAreRefused() {
		try {
			// A null address is refused, while a real one is accepted without error; select
			// refuses a null URI the same way.
			selector.connectFailed(URI.create("http://example.org/"), null, new java.io.IOException());
			fail();
		} catch (IllegalArgumentException expected) {
		}
		selector.connectFailed(URI.create("http://example.org/"), new InetSocketAddress(1), new java.io.IOException());
		try {
			selector.select(null);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
