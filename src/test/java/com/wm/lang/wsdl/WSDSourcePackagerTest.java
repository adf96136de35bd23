/*
 * Builds WSD packages from WSDL files written to a temporary directory and checks their key
 * layout, their import nesting and how they are flattened, written and searched for schemas.
 * main.wsdl imports a second WSDL and one schema under two spellings of its path. Its types schema
 * and that imported schema both import inner.xsd, so each document must be read only once. The
 * packages are also built through a custom import resolver and from a parsed Document. The last
 * test runs the packager's main and the default-package Example through reflection and checks what
 * they print.
 */
package com.wm.lang.wsdl;

import static org.junit.Assert.*;

import com.wm.data.IData;
import com.wm.lang.schema.xsd.XSDSource;
import com.wm.lang.xml.Document;
import com.zallador.util.IDataMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class WSDSourcePackagerTest {

	static File dir;
	static String main;

	/**
	 * Creates the parent folders, so names such as xsd/shared.xsd work, and writes UTF-8 bytes.
	 */
	static String write(String name, String text) throws Exception {
		File file = new File(dir, name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file.getPath();
	}

	@BeforeClass
	public static void files() throws Exception {
		dir = Files.createTempDirectory("wsdl").toFile();
		// Both wsdl:import spellings point at the same shared.xsd. The types schema uses the in
		// prefix declared only on wsdl:definitions.
		main = write("main.wsdl", "<?xml version='1.0' encoding='UTF-8'?>"
				+ "<wsdl:definitions xmlns:wsdl='http://schemas.xmlsoap.org/wsdl/'"
				+ " xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:in='urn:inner' targetNamespace='urn:main'>"
				+ "<wsdl:import namespace='urn:second' location='second.wsdl'/>"
				+ "<wsdl:import namespace='urn:shared' location='xsd/shared.xsd'/>"
				+ "<wsdl:import namespace='urn:shared' location='./xsd/shared.xsd'/>"
				+ "<wsdl:types><xsd:schema targetNamespace='urn:main'>"
				+ "<xsd:import namespace='urn:inner' schemaLocation='xsd/inner.xsd'/>"
				+ "<xsd:element name='order' type='in:Item'/></xsd:schema></wsdl:types></wsdl:definitions>");
		write("second.wsdl", "<wsdl:definitions xmlns:wsdl='http://schemas.xmlsoap.org/wsdl/' targetNamespace='urn:second'/>");
		write("xsd/shared.xsd", "<xsd:schema xmlns:xsd='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:shared'>"
				+ "<xsd:import namespace='urn:inner' schemaLocation='inner.xsd'/><xsd:element name='note' type='xsd:string'/></xsd:schema>");
		write("xsd/inner.xsd", "<xsd:schema xmlns:xsd='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:inner'>"
				+ "<xsd:complexType name='Item'><xsd:sequence><xsd:element name='sku' type='xsd:string'/>"
				+ "</xsd:sequence></xsd:complexType></xsd:schema>");
	}

	/**
	 * Collects keys in cursor order, so the assertions check both which keys exist and their
	 * order.
	 */
	static List<String> keys(IData data) {
		List<String> keys = new ArrayList<String>();
		for (com.wm.data.IDataCursor cursor = data.getCursor(); cursor.next();)
			keys.add(cursor.getKey());
		return keys;
	}

	@Test
	public void wsdlsArePackagedWithTheirImports() throws Exception {
		IData wsd = WSDSourcePackager.build(main);
		// Only one import-xsd key appears, so the two spellings of the shared.xsd location are
		// read as one document.
		assertEquals("[url, source, import-wsd, import-xsd, type-xsd]", keys(wsd).toString());
		IDataMap top = new IDataMap(wsd);
		assertEquals(new File(dir, "second.wsdl").toURI().toString(),
				new IDataMap(top.getAsIData("import-wsd")).get("url"));
		IDataMap types = new IDataMap(top.getAsIData("type-xsd"));
		assertEquals("urn:main", types.get("targetNamespace"));
		// The types schema is written out again as its own source and carries the in namespace
		// declaration from the enclosing definitions element.
		assertTrue(types.getAsString("source").startsWith("<xsd:schema xmlns:"));
		assertTrue(types.getAsString("source").contains("xmlns:in=\"urn:inner\""));
		// inner.xsd was already packaged under shared.xsd's import, so the types schema gets no
		// import-xsd of its own.
		assertNull("read already through shared.xsd", types.get("import-xsd"));
		IDataMap shared = new IDataMap(top.getAsIData("import-xsd"));
		assertEquals(new File(dir, "xsd/inner.xsd").toURI().toString(),
				new IDataMap(shared.getAsIData("import-xsd")).get("url"));

		final List<String> asked = new ArrayList<String>();
		IData resolved = WSDSourcePackager.build(main, new ISImportsResolver() {
			public byte[] resolveImport(String url) throws java.io.IOException {
				asked.add(url);
				return Files.readAllBytes(new File(new java.net.URL(url).getPath()).toPath());
			}
		});
		assertEquals(keys(wsd), keys(resolved));
		// Every URL the resolver was asked for is counted once. Four distinct documents are
		// loaded: main.wsdl, second.wsdl, shared.xsd and inner.xsd.
		assertEquals("every document is read through the resolver", 4, new java.util.HashSet<String>(asked).size());

		IData fromDocument = WSDSourcePackager.build(new Document(new FileInputStream(main), main, "UTF-8", true, true), main);
		assertEquals(keys(wsd), keys(fromDocument));

		// makeItSimple flattens the nested package into one IData per document part, five here.
		// The first holds only url and source, and the last also has targetNamespace.
		IData[] levels = WSDSourcePackager.makeItSimple(wsd);
		assertEquals(5, levels.length);
		assertEquals("[url, source]", keys(levels[0]).toString());
		assertEquals("[targetNamespace, url, source]", keys(levels[4]).toString());

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		WSDSourcePackager.writeToStream(out, wsd);
		String written = out.toString("UTF-8");
		// writeToStream numbers every part by its nesting path, such as 1, 3.1 or 4.3.1, between
		// dashes. A key with nested content is printed as "key=" followed by a blank line.
		assertTrue(written.startsWith("-----1-----"));
		assertTrue(written.contains("\n-----4.3.1-----"));
		assertTrue(written.contains("\nimport-wsd=\n\n-----3.1---"));
	}

	@Test
	public void schemasAreTakenOutOnce() throws Exception {
		IData[] xsds = WSDSourcePackager.getXSDArray(WSDSourcePackager.build(main));
		List<String> namespaces = new ArrayList<String>();
		for (IData xsd : xsds)
			namespaces.add(((XSDSource) xsd).getTargetNamespace());
		// Schemas come out in the order they are reached, and each appears once, though inner.xsd
		// is imported twice. The SOAP encoding schema is added at the end.
		assertEquals("[urn:shared, urn:inner, urn:main, http://schemas.xmlsoap.org/soap/encoding/]",
				namespaces.toString());

		String wsdl = "http://schemas.xmlsoap.org/wsdl/";
		IData[] withWsdl = WSDSourcePackager.getXSDArray(WSDSourcePackager.build(write("typed.wsdl",
				"<wsdl:definitions xmlns:wsdl='" + wsdl + "' xmlns:xsd='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:t'>"
				+ "<wsdl:types><xsd:schema targetNamespace='urn:t'><xsd:import namespace='" + wsdl + "' schemaLocation='" + wsdl
				+ "'/><xsd:element name='doc' type='wsdl:tDocumentation'/></xsd:schema></wsdl:types></wsdl:definitions>")));
		// Importing the WSDL namespace adds a built-in WSDL schema at the end, and the conversion
		// that follows shows that wsdl:tDocumentation can be resolved from it.
		assertEquals(wsdl, ((XSDSource) withWsdl[withWsdl.length - 1]).getTargetNamespace());
		com.wm.util.Values converted = com.wm.lang.schema.conv.Converter.convert(new com.wm.lang.ns.Namespace(), null,
				"t", "doc", "@", withWsdl, com.wm.util.QName.create("urn:t", "doc"), false, java.util.Locale.ENGLISH, false,
				null, null, false, null, false, false, false, false, false, false, false, false, false, null);
		assertEquals("the built-in WSDL schema reads", "true", converted.get("isSuccessful"));
	}

	@Test
	public void badInputIsRefused() throws Exception {
		try {
			// A plain schema as the root document is refused, and so is a missing file, whose
			// message ends with the file name.
			WSDSourcePackager.build(new File(dir, "xsd/inner.xsd").getPath());
			fail();
		} catch (WSDException expected) {
			assertTrue(expected.getMessage().startsWith("Not a valid WSD"));
		}
		try {
			WSDSourcePackager.build(new File(dir, "missing.wsdl").getPath());
			fail();
		} catch (WSDException expected) {
			assertTrue(expected.getMessage().endsWith("missing.wsdl"));
		}
	}

	@Test
	public void theProgramAndTheExamplePrint() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true, "UTF-8"));
		try {
			WSDSourcePackager.main(new String[] {main});
			// Example is in the default package and cannot be imported from here, so it is loaded
			// by name. It converts every element of the first schema, shared.xsd, which has only
			// note.
			Class.forName("Example").getMethod("main", String[].class).invoke(null, (Object) new String[] {main});
		} finally {
			System.setOut(out);
		}
		String printed = bytes.toString("UTF-8");
		assertTrue(printed.contains("-----4.3.2-----"));
		assertTrue(printed.endsWith("isSuccessful: true\nexample:doc\n  note (string string, optional)\n"));
	}
}
