/*
 * Checks WSDUtil, which turns WSDL message parts into records in a Namespace using schemas
 * compiled from one types document, and its static helpers. Every test gets a fresh namespace, a
 * fresh node vector and a WSDUtil built over both. genRecords adds each node it creates to that
 * vector and keeps the errors, warnings and namespace prefixes used. The helper tests cover
 * message exchange patterns, WSDL text encoding, digests and base source selection.
 */
package com.wm.lang.wsdl;

import static org.junit.Assert.*;

import com.wm.data.IData;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.ns.Namespace;
import com.wm.lang.schema.xsd.XSDCompiler;
import com.wm.lang.schema.xsd.XSDSource;
import com.wm.lang.websvc.WSBody;
import com.wm.lang.websvc.WSOperation;
import com.wm.lang.websvc.WSReqMessage;
import com.wm.lang.websvc.WSRespMessage;
import com.wm.util.QName;
import com.zallador.util.IDataMap;

import java.security.MessageDigest;
import java.util.Locale;
import java.util.Vector;

import org.junit.Test;

public class WSDUtilTest {

	static final String XSD_NS = "http://www.w3.org/2001/XMLSchema";
	static final String TYPES = "<xsd:schema xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:t='urn:ws'"
			+ " targetNamespace='urn:ws' elementFormDefault='qualified'>"
			+ "<xsd:complexType name='Address'><xsd:sequence><xsd:element name='city' type='xsd:string'/>"
			+ "</xsd:sequence></xsd:complexType>"
			+ "<xsd:element name='ping'><xsd:complexType><xsd:sequence><xsd:element name='at' type='xsd:dateTime'/>"
			+ "</xsd:sequence></xsd:complexType></xsd:element></xsd:schema>";

	/**
	 * Built fresh for each test instance, so records and collected nodes never carry over between
	 * tests.
	 */
	private final Namespace ns = new Namespace();
	private final Vector<Object> nodes = new Vector<Object>();
	private final WSDUtil util;

	public WSDUtilTest() {
		NSSchema[] schemas = (NSSchema[]) XSDCompiler.compile(ns, null, NSName.create("ws", "types"),
				new IData[] {XSDSource.create(TYPES, 1, "http://example.test/ws.wsdl")}, false, false, true,
				Locale.ENGLISH, null, null).get("schemaArray");
		// WSDUtil gets the compiled schemas and the nodes vector, and it adds each node it creates
		// to that vector.
		util = new WSDUtil(schemas, nodes, null, false, false);
	}

	/**
	 * Wraps the parts in a Message and generates the record. The answer is the record's local
	 * name, or null when generation fails. A non-null parts array limits which parts are used.
	 */
	private String gen(String record, String[] parts, Part... all) throws Exception {
		return util.genRecords(record, new Message(false, all), parts, ns, null, "ws", "@", false, Locale.ENGLISH,
				null, false, false, false, true, null);
	}

	/**
	 * A part described by a type QName with no element.
	 */
	private static Part typed(String name, String ns, String type) {
		return new Part(name, QName.create(ns, type), null);
	}

	@Test
	public void builtInPartsBecomeOneRecord() throws Exception {
		// Built-in types, including the SOAP encoding string, become simple fields, while anyType
		// and base64Binary become objects. Every part is optional and nillable. The answer drops
		// the ws: package prefix.
		assertEquals("request", gen("ws:request", null, typed("a", XSD_NS, "string"), typed("b", XSD_NS, "int"),
				typed("c", "http://schemas.xmlsoap.org/soap/encoding/", "string"), typed("d", XSD_NS, "anyType"),
				typed("e", XSD_NS, "base64Binary")));
		NSRecord record = (NSRecord) ns.getNode(NSName.create("ws:request"));
		assertEquals("ws:request\n"
				+ "  a (string string, optional, nillable)\n"
				+ "  b (string int, optional, nillable)\n"
				+ "  c (string string, optional, nillable)\n"
				+ "  d (object, optional, nillable)\n"
				+ "  e (object, optional, nillable)\n", record.toString());
		assertEquals(13, record.getFieldNodes()[4].getJavaWrapperType());
		// Built-in types make no type records, so the top record is the only node collected.
		assertEquals(1, nodes.size());
	}

	@Test
	public void typedAndElementPartsAreConverted() throws Exception {
		// The name list leaves out skipped and sets the field order: addr before body. A typed
		// part is named after the part, and an element part after its element, ping. A name
		// without a package is put in ws.
		assertEquals("mixed", gen("mixed", new String[] {"addr", "body"}, typed("skipped", XSD_NS, "string"),
				new Part("body", null, QName.create("urn:ws", "ping")), typed("addr", "urn:ws", "Address")));
		assertEquals("ws:mixed\n"
				+ "  addr (record, optional, nillable)\n"
				+ "    city (string string)\n"
				+ "  ping (record, optional, nillable)\n"
				+ "    at (string dateTime)\n", ns.getNode(NSName.create("ws:mixed")).toString());
		// The named type Address gets its own docTypeRef_ record, which is added to nodes. The
		// prefix t used for it is reported with its namespace.
		assertTrue(nodes.contains(ns.getNode(NSName.create("ws:docTypeRef_Address"))));
		assertEquals("urn:ws", new IDataMap(util.getUsedURIPrefixPairs()).get("t"));
		assertTrue(util.getErrors().isEmpty());
		assertTrue(util.getWarnings().isEmpty());

		int made = nodes.size();
		// Generating into a record that already exists answers its name but changes neither the
		// record nor the node list.
		assertEquals("mixed", gen("mixed", null, typed("other", XSD_NS, "string")));
		assertEquals("an existing record is left as it is", 2,
				((NSRecord) ns.getNode(NSName.create("ws:mixed"))).getFieldNodes().length);
		assertEquals(made, nodes.size());

		// An element that the schemas do not declare gives null and adds one error to the list.
		assertNull(gen("broken", null, new Part("body", null, QName.create("urn:ws", "nothing"))));
		assertEquals(1, util.getErrors().size());
	}

	/**
	 * A null name leaves out that message, so operations without a request or without a response
	 * can be built.
	 */
	private static WSOperation operation(String request, String response) {
		return new WSOperation(request == null ? null : new WSReqMessage(new WSBody(request, null)),
				response == null ? null : new WSRespMessage(new WSBody(response, null)));
	}

	@Test
	public void helpersAnswerFromTheirInput() throws Exception {
		// A request with no response message gives -1. A response whose body is only blank still
		// counts as one-way. Both messages, neither message or a null operation give 0.
		assertEquals(-1, WSDUtil.determineMEPType(operation("ws:in", null)));
		assertTrue(WSDUtil.isOneWayMEP(operation("ws:in", " ")));
		assertTrue(WSDUtil.isResponseOnlyMEP(operation(null, "ws:out")));
		assertEquals(0, WSDUtil.determineMEPType(operation("ws:in", "ws:out")));
		assertEquals(0, WSDUtil.determineMEPType(operation(null, null)));
		assertEquals(0, WSDUtil.determineMEPType(null));

		// A descriptor built with 2 and a body with a non-empty second value counts as created
		// from generated WSDL. An empty second value or a descriptor built with 1 does not.
		NSWSDescriptor generated = new NSWSDescriptor(NSName.create("ws:svc"), 2, null, null, false);
		assertTrue(WSDUtil.isWSDCreatedFromISGeneratedWSDL(generated, new WSBody("ws:in", "ws:orig")));
		assertFalse(WSDUtil.isWSDCreatedFromISGeneratedWSDL(generated, new WSBody("ws:in", "")));
		assertFalse(WSDUtil.isWSDCreatedFromISGeneratedWSDL(new NSWSDescriptor(NSName.create("ws:svc"), 1, null,
				null, false), new WSBody("ws:in", "ws:orig")));

		// A declared encoding that Java knows sets the bytes. An unknown encoding or no
		// declaration falls back to UTF-8, and null stays null.
		String latin = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><a>\u00e9</a>";
		assertArrayEquals(latin.getBytes("ISO-8859-1"), WSDUtil.convertWSDLStringToBytes(latin));
		String unknown = "<?xml version=\"1.0\" encoding=\"x-none\"?><a>\u00e9</a>";
		assertArrayEquals(unknown.getBytes("UTF-8"), WSDUtil.convertWSDLStringToBytes(unknown));
		assertArrayEquals("<a>\u00e9</a>".getBytes("UTF-8"), WSDUtil.convertWSDLStringToBytes("<a>\u00e9</a>"));
		assertNull(WSDUtil.convertWSDLStringToBytes(null));
		assertEquals("<a>\u00e9</a>", WSDUtil.convertWSDLBytesToString("<a>\u00e9</a>".getBytes("UTF-8")));

		// The digest comes back as uppercase hex. A null MessageDigest still gives a result, and
		// SHA-1 gives 40 hex characters, one pair for each of its 20 bytes.
		assertEquals("900150983CD24FB0D6963F7D28E17F72", WSDUtil.getMessageDigest(null, "abc"));
		assertEquals(40, WSDUtil.getMessageDigest(MessageDigest.getInstance("SHA-1"), "abc").length());

		// The source built with 1 is the one picked as base, wherever it is in the array. An array
		// without such a source, or a null array, gives null.
		WSDLSource base = new WSDLSource(1, null, null, null);
		assertSame(base, WSDUtil.getBaseWSDLSource(new WSDLSource[] {new WSDLSource(2, null, null, null), base}));
		assertNull(WSDUtil.getBaseWSDLSource(new WSDLSource[] {new WSDLSource(2, null, null, null)}));
		assertNull(WSDUtil.getBaseWSDLSource(null));
	}
}
