/*
 * Exercises the handler registry that the tests share through JAXHandlerRegistry.current(), with
 * one GenericHandler subclass and one IHandler whose init and destroy can be made to throw.
 * Handlers are registered under a name and a boolean group flag, then found by name, by instance
 * and by header QName, listed as IData, and unregistered. A lookup with the other flag value does
 * not see a handler. The @After method empties the registry after each test, so every test starts
 * with no handlers. The last test runs the registry's own main with standard output and error
 * captured.
 */
package com.wm.lang.jaxrpc;

import static org.junit.Assert.*;

import com.wm.data.IData;
import com.wm.soap.handler.HandlerType;
import com.zallador.util.IDataMap;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.rpc.handler.GenericHandler;
import javax.xml.rpc.handler.HandlerInfo;

import org.junit.After;
import org.junit.Test;

public class JAXHandlerRegistryTest {

	static final QName SECURITY = new QName("urn:test", "Security");
	static final QName TRACE = new QName("urn:test", "Trace");

	/**
	 * Each test instance asks for the current registry, and clear() runs after every test, so
	 * handlers left over by a failing test do not reach the next one.
	 */
	private final JAXHandlerRegistry registry = JAXHandlerRegistry.current();

	/** A standard JAX-RPC handler. */
	static class Standard extends GenericHandler {
		/**
		 * Answers only SECURITY, so this handler shows up in lookups for SECURITY but not for
		 * TRACE.
		 */
		public QName[] getHeaders() {
			return new QName[] {SECURITY};
		}
	}

	/** A handler of the host's own kind that can be told to fail. */
	static class Own implements IHandler {
		/**
		 * failInit and failDestroy make init or destroy throw. destroyed is set before the throw,
		 * so it shows that destroy was called even when it fails.
		 */
		boolean failInit, failDestroy, destroyed;
		HandlerInfo info;

		public void init(HandlerInfo info) {
			if (failInit)
				throw new IllegalStateException("no init");
			this.info = info;
		}

		public void destroy() {
			destroyed = true;
			if (failDestroy)
				throw new IllegalStateException("no destroy");
		}

		/**
		 * Returns two headers in a fixed order; the listing test reads index 1 of the Headers
		 * array and expects TRACE.
		 */
		public QName[] getHeaders() {
			return new QName[] {SECURITY, TRACE};
		}
	}

	@After
	public void clear() {
		registry.clear();
	}

	@Test
	public void handlersAreRegisteredFoundAndListed() {
		Standard standard = new Standard();
		Own own = new Own();
		Map<String, Object> config = new HashMap<String, Object>();
		config.put("policyType", "signing");
		// register fills this config map and passes the same HandlerInfo to init, as the checks
		// that follow show: own.info is this object and config gains "handlerType".
		HandlerInfo info = new HandlerInfo(Own.class, config, null);
		assertTrue(registry.register("std", standard, true));
		assertTrue(registry.register("own", own, info, true));
		// Registered under the false flag, so it is missing from list(true) and appears only in
		// list(false, true) and in toString.
		assertTrue(registry.register("out", new Own(), false));
		assertSame(info, own.info);
		assertEquals(HandlerType.JAXRPC_HANDLER, config.get("handlerType"));

		assertSame(own, registry.find("own", true));
		assertNull(registry.find("own", false));
		// find with a handler instance works the other way round and answers its registered name.
		assertEquals("std", registry.find(standard, true));
		assertEquals("own", registry.getHandlerLogicalName(own, true));
		assertSame(info, registry.getHandlerInfo("own", true));
		// "std" was registered without a HandlerInfo, so no info is kept for it.
		assertNull(registry.getHandlerInfo("std", true));

		// Handlers come back in the order they were registered: std first, then own.
		assertArrayEquals(new Object[] {standard, own}, registry.findHandlers(SECURITY, true));
		// A header that no handler declares gives null, not an empty array.
		assertNull(registry.findHandlers(new QName("urn:test", "None"), true));
		// The extra boolean decides whether standard JAX-RPC handlers are included: false leaves
		// only the IHandler, true adds the GenericHandler.
		assertArrayEquals(new Object[] {own}, registry.findHandlers(SECURITY, true, false));
		assertArrayEquals(new Object[] {standard, own}, registry.findHandlers(SECURITY, true, true));

		// list(true) counts both handlers in the true group, while list(true, false) keeps only
		// the IHandler, so it has one entry.
		assertEquals(2, registry.list(true).length);
		IData[] owned = registry.list(true, false);
		assertEquals(1, owned.length);
		IDataMap entry = new IDataMap(owned[0]);
		assertEquals("own", entry.get("descriptiveName"));
		assertEquals(Own.class.getName(), entry.get("className"));
		// Entries from the HandlerInfo config, here policyType, are copied into the listed IData
		// beside descriptiveName and className.
		assertEquals("signing", entry.get("policyType"));
		IData[] headers = entry.getAsIDataArray("Headers");
		assertEquals("Trace", new IDataMap(headers[1]).get("localName"));
		assertEquals("urn:test", new IDataMap(headers[1]).get("namespace"));
		assertEquals(1, registry.list(false, true).length);
		// toString prints each handler in a group with a position number, its name and its class
		// name.
		assertTrue(registry.toString().contains("(1) out : " + Own.class.getName()));

		// Unregistering calls destroy and also takes the handler out of the header index:
		// afterwards SECURITY finds only std and TRACE finds nothing.
		assertTrue(registry.unregister("own", true));
		assertTrue(own.destroyed);
		assertArrayEquals(new Object[] {standard}, registry.findHandlers(SECURITY, true));
		assertNull(registry.findHandlers(TRACE, true));
		registry.clear();
		assertEquals(0, registry.list(false).length);
	}

	@Test
	public void failuresThrowAndLeaveTheRegistryConsistent() {
		// Every failure below must leave "a" as the only handler in the true group.
		registry.register("a", new Own(), true);
		try {
			registry.register("a", new Own(), true);
			fail("duplicate");
		} catch (JAXRPCException expected) {
			assertTrue(expected.getMessage().contains("already registered"));
		}
		Own broken = new Own();
		broken.failInit = true;
		try {
			registry.register("b", broken, true);
			fail("init");
		} catch (JAXRPCException expected) {
			// The exception thrown by init is kept as the linked cause, and "b" is not registered,
			// so TRACE still matches only "a".
			assertTrue(expected.getLinkedCause() instanceof IllegalStateException);
		}
		assertNull(registry.find("b", true));
		assertEquals(1, registry.findHandlers(TRACE, true).length);
		try {
			registry.unregister("unknown", true);
			fail("unknown");
		} catch (JAXRPCException expected) {
			assertTrue(expected.getMessage().contains("not registered"));
		}
		Own sticky = new Own();
		sticky.failDestroy = true;
		registry.register("c", sticky, false);
		try {
			// When destroy throws, unregister reports "could not be destroyed", yet the handler is
			// still removed, as the two null lookups after the catch show.
			registry.unregister("c", false);
			fail("destroy");
		} catch (JAXRPCException expected) {
			assertTrue(expected.getMessage().contains("could not be destroyed"));
		}
		assertNull(registry.find("c", false));
		assertNull(registry.findHandlers(SECURITY, false));
	}

	@Test
	public void theProgramEndsWithTheDuplicate() {
		// Out and err are sent to one buffer and put back in finally, so the streams are restored
		// even when main throws.
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		System.setErr(new PrintStream(bytes, true));
		try {
			JAXHandlerRegistry.main(new String[0]);
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		String printed = bytes.toString().trim();
		assertTrue(printed.contains("HandlerDynamic:destroy invoked"));
		// main ends by registering a handler named DuplicateIn a second time, and the printed
		// JAXRPCException is its last output.
		assertTrue(printed.contains("JAXRPCException: SOAP handler is already registered: [DuplicateIn]"));
	}
}
