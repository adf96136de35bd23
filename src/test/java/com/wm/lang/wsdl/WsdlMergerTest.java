/*
 * Checks WsdlMerger on WSDL documents that are built as strings, written to a temporary directory
 * and parsed with the javax.wsdl reader. The first test merges an internal definition into an
 * external one directly. Its bindings carry input and output SOAP headers, a fault and a SOAP/JMS
 * element, and the test checks what is copied and renamed into urn:ext. The second uses descriptor
 * type 2 with a source list, so the headers stay in urn:int and are reached through an import. The
 * third feeds in-memory sources to updateWSDLImports and checks how locations are renumbered.
 */
package com.wm.lang.wsdl;

import static org.junit.Assert.*;

import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSWSDescriptor;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.List;

import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.Import;
import javax.wsdl.extensions.soap.SOAPHeader;
import javax.wsdl.extensions.soap12.SOAP12Header;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.xml.namespace.QName;

import org.junit.Test;

public class WsdlMergerTest {

	/**
	 * HEAD leaves the definitions start tag open, so each document appends its own prefixes,
	 * targetNamespace and the closing '>'.
	 */
	static final String HEAD = "<?xml version='1.0'?><wsdl:definitions xmlns:wsdl='http://schemas.xmlsoap.org/wsdl/'"
			+ " xmlns:soap='http://schemas.xmlsoap.org/wsdl/soap/' xmlns:soap12='http://schemas.xmlsoap.org/wsdl/soap12/'"
			+ " xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:soapjms='http://www.w3.org/2010/soapjms/'";

	/** Two bindings, one SOAP 1.1 and one SOAP 1.2, whose operation carries a header, an output header and a fault. */
	static final String INTERNAL = HEAD + " xmlns:int='urn:int' targetNamespace='urn:int'>"
			+ "<wsdl:types><xsd:schema targetNamespace='urn:int'><xsd:element name='Auth' type='xsd:string'/></xsd:schema></wsdl:types>"
			+ "<wsdl:message name='Req'><wsdl:part name='p' type='xsd:string'/></wsdl:message>"
			+ "<wsdl:message name='Resp'><wsdl:part name='p' type='xsd:string'/></wsdl:message>"
			+ "<wsdl:message name='AuthHeader'><wsdl:part name='auth' element='int:Auth'/></wsdl:message>"
			+ "<wsdl:message name='Problem'><wsdl:part name='why' type='xsd:string'/></wsdl:message>"
			+ "<wsdl:portType name='PT'><wsdl:operation name='op'><wsdl:input message='int:Req'/>"
			+ "<wsdl:output message='int:Resp'/><wsdl:fault name='err' message='int:Problem'/></wsdl:operation></wsdl:portType>"
			+ binding("Svc", "soap", "int:PT", true) + binding("Svc12", "soap12", "int:PT", true)
			+ binding("Lonely", "soap", "int:PT", true)
			+ "<wsdl:service name='IntService'><wsdl:port name='p1' binding='int:Svc'>"
			+ "<soap:address location='http://localhost/int'/></wsdl:port></wsdl:service></wsdl:definitions>";

	/**
	 * soap is the prefix, either 'soap' or 'soap12', used for the binding, operation, body, header
	 * and fault elements alike. With headers true, the input holds a body and then a header, so
	 * the header sits at index 1. The output gets a body and a header, a fault 'err' is added, and
	 * a soapjms:jndiURL element follows the soap binding element. With headers false, only an
	 * input body is written.
	 */
	static String binding(String name, String soap, String type, boolean headers) {
		String op = "<wsdl:operation name='op'><" + soap + ":operation soapAction=''/><wsdl:input><" + soap
				+ ":body use='literal'/>" + (headers ? "<" + soap + ":header message='int:AuthHeader' part='auth' use='literal'/>" : "")
				+ "</wsdl:input>" + (headers ? "<wsdl:output><" + soap + ":body use='literal'/><" + soap
				+ ":header message='int:AuthHeader' part='auth' use='literal'/></wsdl:output><wsdl:fault name='err'><" + soap
				+ ":fault name='err' use='literal'/></wsdl:fault>" : "") + "</wsdl:operation>";
		return "<wsdl:binding name='" + name + "' type='" + type + "'><" + soap
				+ ":binding transport='http://schemas.xmlsoap.org/soap/http'/>"
				+ (headers ? "<soapjms:jndiURL>jndi://queue</soapjms:jndiURL>" : "") + op + "</wsdl:binding>";
	}

	/**
	 * The external operation 'op' has only an input, so any output or fault message in the merged
	 * port type must come from the internal definition.
	 */
	static final String PORT_TYPE = "<wsdl:message name='ExtReq'><wsdl:part name='p' type='xsd:string'/></wsdl:message>"
			+ "<wsdl:portType name='ExtPT'><wsdl:operation name='op'><wsdl:input message='ext:ExtReq'/></wsdl:operation></wsdl:portType>";

	/**
	 * These bindings share the local names Svc and Svc12 with the internal ones but carry no
	 * headers, so anything header-related after a merge came from the internal side.
	 */
	static final String EXTERNAL_BINDINGS = binding("Svc", "soap", "ext:ExtPT", false)
			+ binding("Svc12", "soap12", "ext:ExtPT", false)
			+ "<wsdl:service name='ExtService'><wsdl:port name='p1' binding='ext:Svc'>"
			+ "<soap:address location='http://localhost/ext'/></wsdl:port></wsdl:service>";

	/**
	 * The text is written into dir before parsing, so relative imports such as types.wsdl resolve
	 * against the same directory; verbose off keeps the reader from printing progress.
	 */
	static Definition read(File dir, String name, String text) throws Exception {
		File file = new File(dir, name);
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		WSDLReader reader = WSDLFactory.newInstance().newWSDLReader();
		reader.setFeature("javax.wsdl.verbose", false);
		return reader.readWSDL(file.getPath());
	}

	/**
	 * Serialises through the WSDL writer; the tests use it to check that merged results can be
	 * written out and, in one case, parsed back.
	 */
	static String write(Definition definition) throws Exception {
		StringWriter out = new StringWriter();
		WSDLFactory.newInstance().newWSDLWriter().writeWSDL(definition, out);
		return out.toString();
	}

	/**
	 * Every test uses the service name a.b:svc, and the expected locations accordingly begin with
	 * a.b.svc.
	 */
	static NSWSDescriptor descriptor(int type, WSDLSource[] sources) {
		return new NSWSDescriptor(NSName.create("a.b:svc"), type, sources, null, false);
	}

	/**
	 * Null input and output names make the lookup match binding operation 'op' by name alone,
	 * within the urn:ext namespace.
	 */
	static BindingOperation op(Definition definition, String binding) {
		return definition.getBinding(new QName("urn:ext", binding)).getBindingOperation("op", null, null);
	}

	@Test
	public void headersAndFaultsAreMergedIntoTheExternalWsdl() throws Exception {
		File dir = Files.createTempDirectory("merge").toFile();
		// The internal document gets the default namespace urn:hdr, while the external one already
		// binds prefix HDR to urn:taken. The test expects urn:hdr to be declared under HDR1
		// instead of replacing HDR.
		Definition internal = read(dir, "int.wsdl", INTERNAL.replace(" xmlns:int=", " xmlns='urn:hdr' xmlns:int="));
		Definition external = read(dir, "ext.wsdl", HEAD + " xmlns:ext='urn:ext' xmlns:HDR='urn:taken' targetNamespace='urn:ext'>"
				+ "<wsdl:types><xsd:schema targetNamespace='urn:ext'/></wsdl:types>" + PORT_TYPE + EXTERNAL_BINDINGS
				+ "</wsdl:definitions>");
		// Type 1 without sources merges straight into the external definition: headers, messages,
		// faults and the schema are copied under urn:ext.
		new WsdlMerger().mergeWSDL(internal, external, descriptor(1, null));

		BindingOperation op = op(external, "Svc");
		// Index 1 because the body element comes first; the header's message has been renamed from
		// int:AuthHeader to urn:ext.
		SOAPHeader header = (SOAPHeader) op.getBindingInput().getExtensibilityElements().get(1);
		assertEquals(new QName("urn:ext", "AuthHeader"), header.getMessage());
		// The external Svc had no output at all, so the merge must create one holding both the
		// body and the header.
		assertEquals("created for its header, with the body", 2, op.getBindingOutput().getExtensibilityElements().size());
		assertNotNull(op.getBindingFault("err"));
		assertTrue(op(external, "Svc12").getBindingInput().getExtensibilityElements().get(1) instanceof SOAP12Header);
		assertNotNull(external.getMessage(new QName("urn:ext", "AuthHeader")));
		assertEquals("urn:int", external.getNamespace("int"));
		javax.wsdl.Operation operation = external.getPortType(new QName("urn:ext", "ExtPT")).getOperation("op", null, null);
		// The port type gains the fault and output messages, both renamed into urn:ext.
		assertEquals(new QName("urn:ext", "Problem"), operation.getFault("err").getMessage().getQName());
		assertEquals(new QName("urn:ext", "Resp"), operation.getOutput().getMessage().getQName());
		// Two schemas: the external one plus the internal one that was copied in.
		assertEquals(2, external.getTypes().getExtensibilityElements().size());
		assertNull("no binding matches Lonely", external.getBinding(new QName("urn:ext", "Lonely")));
		assertNotNull(external.getService(new QName("urn:ext", "ExtService")));
		assertEquals("urn:hdr", external.getNamespace("HDR1"));
		// Writing and re-reading the merged result checks that the copied message and its prefixes
		// survive serialisation.
		assertNotNull(read(dir, "merged.wsdl", write(external)).getMessage(new QName("urn:ext", "AuthHeader")));
	}

	@Test
	public void importModeAndServiceReplacement() throws Exception {
		File dir = Files.createTempDirectory("merge").toFile();
		Definition internal = read(dir, "int.wsdl", INTERNAL);
		String svc12 = binding("Svc12", "soap12", "ext:ExtPT", false);
		// The parsed result is discarded; this call only writes types.wsdl, which holds the port
		// type and Svc12. ext.wsdl then keeps just Svc and the service, and reaches the rest
		// through its import.
		read(dir, "types.wsdl", HEAD + " xmlns:ext='urn:ext' targetNamespace='urn:ext'>" + PORT_TYPE + svc12 + "</wsdl:definitions>");
		Definition external = read(dir, "ext.wsdl", HEAD + " xmlns:ext='urn:ext' targetNamespace='urn:ext'>"
				+ "<wsdl:import namespace='urn:ext' location='types.wsdl'/>" + EXTERNAL_BINDINGS.replace(svc12, "")
				+ "</wsdl:definitions>");
		// Type 2 with a source list selects import mode. The header messages stay in urn:int, and
		// the external definition imports them from a.b.svc?wsdl=HeadersAndFaults.
		WSDLSource[] sources = {new WSDLSource(1, null, null, "ext.wsdl")};
		new WsdlMerger().mergeWSDL(internal, external, descriptor(2, sources));

		List<?> imports = external.getImports("urn:int");
		assertEquals("a.b.svc?wsdl=HeadersAndFaults", ((Import) imports.get(0)).getLocationURI());
		assertEquals(new QName("urn:int", "AuthHeader"),
				((SOAPHeader) op(external, "Svc").getBindingInput().getExtensibilityElements().get(1)).getMessage());
		// In this mode the internal definition is stripped down to its messages and renamed
		// HeadersAndFaults, becoming the imported document.
		assertTrue("the internal definition keeps its messages only", internal.getBindings().isEmpty());
		assertEquals(new QName("urn:int", "HeadersAndFaults"), internal.getQName());

		// The external service is replaced by the internal IntService, whose port p1 is rebound to
		// the very same external Svc binding object.
		assertNull(external.getService(new QName("urn:ext", "ExtService")));
		javax.wsdl.Service service = external.getService(new QName("urn:int", "IntService"));
		assertSame(external.getBinding(new QName("urn:ext", "Svc")), service.getPort("p1").getBinding());
		Binding svc = external.getBinding(new QName("urn:ext", "Svc"));
		// The jndiURL element is copied onto Svc after its soap:binding element. A count of two
		// shows it is added once, and Svc12, which comes from the imported file, likewise ends
		// with two.
		assertEquals("jndiURL", ((javax.wsdl.extensions.ExtensibilityElement) svc.getExtensibilityElements().get(1))
				.getElementType().getLocalPart());
		assertEquals("the SOAP/JMS element once", 2, svc.getExtensibilityElements().size());
		assertEquals(2, external.getBinding(new QName("urn:ext", "Svc12")).getExtensibilityElements().size());
		assertTrue(write(external).contains("a.b.svc?wsdl=HeadersAndFaults"));
	}

	static WSDLSource source(String location, String text) throws Exception {
		return new WSDLSource(2, text.getBytes("UTF-8"), "http://example.test/svc/", location);
	}

	@Test
	public void importLocationsAreRewritten() throws Exception {
		System.setProperty("watt.server.port", "5555");
		// main imports two.wsdl and elsewhere.wsdl, but only two.wsdl is among the sources, so
		// elsewhere.wsdl keeps its location.
		WSDLSource main = source("main.wsdl", HEAD + " targetNamespace='urn:ext'>"
				+ "<wsdl:import namespace='urn:two' location='two.wsdl'/><wsdl:import namespace='urn:x' location='elsewhere.wsdl'/>"
				+ "<wsdl:types><xsd:schema targetNamespace='urn:ext'><xsd:import namespace='urn:t' schemaLocation='xsd/t.xsd'/>"
				+ "</xsd:schema></wsdl:types></wsdl:definitions>");
		WSDLSource two = source("two.wsdl", HEAD + " targetNamespace='urn:two'/>");
		// Relative to xsd/t.xsd, the include ../xsd/t2.xsd resolves to xsd/t2.xsd, which is xsd2's
		// location, so it is rewritten to xsd1.
		WSDLSource xsd = source("xsd/t.xsd", "<xsd:schema xmlns:xsd='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:t'>"
				+ "<xsd:include schemaLocation='../xsd/t2.xsd'/></xsd:schema>");
		WSDLSource xsd2 = source("xsd/t2.xsd", "<xsd:schema xmlns:xsd='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:t'/>");
		// The sources arrive as main, xsd, two, xsd2, and WSDLs and schemas are numbered
		// separately in that order: main wsdl0, two wsdl1, t.xsd xsd0, t2.xsd xsd1.
		WsdlMerger.updateWSDLImports(descriptor(1, new WSDLSource[] {main, xsd, two, xsd2}));

		assertEquals("a.b.svc?wsdl=wsdl0", main.getLocationURI());
		assertEquals("a.b.svc?xsd=xsd0", xsd.getLocationURI());
		assertEquals("a.b.svc?wsdl=wsdl1", two.getLocationURI());
		assertEquals("http://localhost:5555/", main.getContextURI());
		String text = new String(main.getSource(), "UTF-8");
		// The rewritten document uses double quotes where the input used single ones.
		assertTrue(text.contains("location=\"a.b.svc?wsdl=wsdl1\""));
		assertTrue(text.contains("location=\"elsewhere.wsdl\""));
		assertTrue(text.contains("schemaLocation=\"a.b.svc?xsd=xsd0\""));
		assertTrue(new String(xsd.getSource(), "UTF-8").contains("schemaLocation=\"a.b.svc?xsd=xsd1\""));
		// two.wsdl has nothing to rewrite, and its bytes come back exactly as given, single quotes
		// included.
		assertArrayEquals("nothing to rewrite", (HEAD + " targetNamespace='urn:two'/>").getBytes("UTF-8"), two.getSource());
	}
}
