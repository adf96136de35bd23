/*
 * Converts XML Schema and DTD text into document records with Converter and checks each record's
 * printed field tree and its namespace nodes. The convert helper fills the long argument list and
 * leaves only the namespace, record name, root element, a flag for separate type records, and
 * merging open. Field names use "@" for attributes and "*body" for simple or mixed content. "[]"
 * marks repeating elements. A second conversion into an existing record fails unless merging is
 * on. Other tests cover the WSDL entry points that work from compiled NSSchema arrays, SOAP
 * encoded arrays, DTD content models, and substitution groups.
 */
package com.wm.lang.schema.conv;

import static org.junit.Assert.*;

import com.wm.data.IData;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.ns.Namespace;
import com.wm.lang.schema.xsd.XSDSource;
import com.wm.util.QName;
import com.wm.util.Values;
import com.zallador.util.IDataMap;

import java.util.Locale;

import org.junit.Test;

public class ConverterTest {

	/**
	 * The target namespace of XSD. The convert helper puts it into every root QName except "*".
	 */
	static final String TNS = "urn:orders";

	/**
	 * Party is a named type and Company extends it with taxId. The order element mixes a typed
	 * child, a repeating anonymous line, an optional note, simple content with a required
	 * attribute, and an optional id attribute. company is a second global element.
	 */
	static final String XSD = "<xsd:schema xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:o='urn:orders'"
			+ " targetNamespace='urn:orders' elementFormDefault='qualified'>"
			+ "<xsd:complexType name='Party'><xsd:sequence><xsd:element name='name' type='xsd:string'/></xsd:sequence>"
			+ "</xsd:complexType>"
			+ "<xsd:complexType name='Company'><xsd:complexContent><xsd:extension base='o:Party'><xsd:sequence>"
			+ "<xsd:element name='taxId' type='xsd:string'/></xsd:sequence></xsd:extension></xsd:complexContent>"
			+ "</xsd:complexType>"
			+ "<xsd:element name='order'><xsd:complexType><xsd:sequence>"
			+ "<xsd:element name='customer' type='o:Party'/>"
			+ "<xsd:element name='line' maxOccurs='unbounded'><xsd:complexType><xsd:sequence>"
			+ "<xsd:element name='sku' type='xsd:string'/><xsd:element name='qty' type='xsd:int'/>"
			+ "</xsd:sequence></xsd:complexType></xsd:element>"
			+ "<xsd:element name='note' type='xsd:string' minOccurs='0'/>"
			+ "<xsd:element name='price'><xsd:complexType><xsd:simpleContent><xsd:extension base='xsd:decimal'>"
			+ "<xsd:attribute name='currency' type='xsd:string' use='required'/></xsd:extension></xsd:simpleContent>"
			+ "</xsd:complexType></xsd:element>"
			+ "</xsd:sequence><xsd:attribute name='id' type='xsd:ID'/></xsd:complexType></xsd:element>"
			+ "<xsd:element name='company' type='o:Company'/>"
			+ "</xsd:schema>";

	/**
	 * Wraps the text in one XSDSource with a URL, which is the form the converter and the compiler
	 * take.
	 */
	static IData[] sources(String text) {
		return new IData[] {XSDSource.create(text, 1, "http://example.test/orders.xsd")};
	}

	/**
	 * Root "*" becomes a QName with no namespace and converts every global element. Any other root
	 * is looked up in TNS. The tenth argument turns named complex types into separate records and
	 * the fifteenth merges into an existing record.
	 */
	static Values convert(Namespace ns, String record, String root, boolean typesAsRecs, boolean merge)
			throws Exception {
		return Converter.convert(ns, null, "orders", record, "@", sources(XSD), QName.create(root.equals("*") ? null : TNS, root),
				false, Locale.ENGLISH, typesAsRecs, null, null, false, null, merge, false, false, false, false,
				false, false, false, false, null);
	}

	/**
	 * Joins the code of each error, each followed by a space, so one error reads as "CONV-004 ".
	 */
	static String errors(Values result) {
		StringBuilder sb = new StringBuilder();
		for (IData error : (IData[]) result.get("errors"))
			sb.append(new IDataMap(error).get("code")).append(' ');
		return sb.toString();
	}

	@Test
	public void schemasBecomeRecords() throws Exception {
		Namespace ns = new Namespace();
		Values result = convert(ns, "orderDoc", "order", false, false);
		assertEquals("true", result.get("isSuccessful"));
		NSRecord top = ((NSRecord[]) result.get(Converter.NS_RECORDS))[0];
		// The root element becomes an optional record field under orders:orderDoc. minOccurs='0'
		// and attributes without use='required' are optional. maxOccurs='unbounded' adds "[]". The
		// decimal value of price becomes "*body" next to its "@currency" attribute.
		assertEquals("orders:orderDoc\n"
				+ "  order (record, optional)\n"
				+ "    @id (string ID, optional)\n"
				+ "    customer (record)\n"
				+ "      name (string string)\n"
				+ "    line[] (record)\n"
				+ "      sku (string string)\n"
				+ "      qty (string int)\n"
				+ "    note (string string, optional)\n"
				+ "    price (record)\n"
				+ "      @currency (string string)\n"
				+ "      *body (string decimal)\n", top.toString());
		// The record is registered in the given namespace under package:name, and a schema node
		// named schema_ plus the record name is created with it.
		assertSame(top, ns.getNode(NSName.create("orders:orderDoc")));
		assertTrue(ns.getNode(NSName.create("orders:schema_orderDoc")) instanceof NSSchema);

		Values all = convert(new Namespace(), "everything", "*", false, false);
		// With "*", the global elements appear in schema order. company has two fields because
		// Company extends Party: name from Party, then taxId.
		NSField[] roots = ((NSRecord[]) all.get(Converter.NS_RECORDS))[0].getFieldNodes();
		assertEquals("order", roots[0].getName());
		assertEquals("company", roots[1].getName());
		assertEquals(2, ((NSRecord) roots[1]).getFieldNodes().length);
	}

	@Test
	public void failuresAreReported() throws Exception {
		Namespace ns = new Namespace();
		// A root that the schema does not declare gives CONV-004, and no record is left in the
		// namespace.
		Values missing = convert(ns, "missing", "invoice", false, false);
		assertEquals("false", missing.get("isSuccessful"));
		assertEquals("CONV-004 ", errors(missing));
		assertNull(ns.getNode(NSName.create("orders:missing")));

		// The type 'nope' cannot be resolved, so the error code comes from the schema validator
		// and begins with src-resolve, not CONV.
		Values bad = Converter.convert(ns, null, "orders", "bad", "@", sources(
				"<xsd:schema xmlns:xsd='http://www.w3.org/2001/XMLSchema'><xsd:element name='a' type='nope'/></xsd:schema>"),
				QName.create((String) null, "a"), false, Locale.ENGLISH, false, null, null, false, null, false, false,
				false, false, false, false, false, false, false, null);
		assertEquals("false", bad.get("isSuccessful"));
		assertTrue(errors(bad).startsWith("src-resolve"));

		assertEquals("true", convert(ns, "twice", "order", false, false).get("isSuccessful"));
		// Converting again into the same record name without merging gives CONV-002. With merge
		// on, the company field is added to the existing record, so it then has two fields, order
		// and company.
		Values again = convert(ns, "twice", "order", false, false);
		assertEquals("CONV-002 ", errors(again));
		assertEquals("true", convert(ns, "twice", "company", false, true).get("isSuccessful"));
		NSRecord merged = (NSRecord) ns.getNode(NSName.create("orders:twice"));
		assertEquals(2, merged.getFieldNodes().length);
	}

	@Test
	public void documentTypesListTheirExtensions() throws Exception {
		Namespace ns = new Namespace();
		// With separate type records on, each named complex type gets its own docTypeRef_ record,
		// and the result lists three records: the top one, Party and Company.
		Values result = convert(ns, "orders_RDT_", "order", true, false);
		assertEquals("true", result.get("isSuccessful"));
		NSRecord party = (NSRecord) ns.getNode(NSName.create("orders:docTypeRef_Party"));
		NSRecord company = (NSRecord) ns.getNode(NSName.create("orders:docTypeRef_Company"));
		// Party gets a "*doctype" field after name whose options name the types that extend it.
		// Company has the same field after name and taxId, so it sits at index 2.
		assertEquals("*doctype (string, optional, options [orders:docTypeRef_Company])",
				party.getFieldNodes()[1].toString().trim());
		assertEquals("*doctype (string, optional, options [orders:docTypeRef_Company])",
				company.getFieldNodes()[2].toString().trim());
		assertEquals(3, ((NSRecord[]) result.get(Converter.NS_RECORDS)).length);
	}

	@Test
	public void wsdlPartsConvertFromCompiledSchemas() throws Exception {
		Namespace ns = new Namespace();
		// Compiles the schema into NSSchema nodes in ns. The wsdlConvert entry points read these
		// compiled nodes, not source text.
		Values compiled = com.wm.lang.schema.xsd.XSDCompiler.compile(ns, null, NSName.create("ws", "schemas"),
				sources(XSD), false, false, true, Locale.ENGLISH, null, null);
		NSSchema[] schemas = (NSSchema[]) compiled.get("schemaArray");
		Values byElement = Converter.wsdlConvert(ns, null, "ws", "in", "body", "@", schemas,
				QName.create(TNS, "company"), false, Locale.ENGLISH, false, null, null, false, false, false, false,
				false, false, null);
		NSRecord[] records = (NSRecord[]) byElement.get(Converter.NS_RECORDS);
		assertEquals("company", records[0].getFieldNodes()[0].getName());
		// Converting by element yields the top record and a record for Company, the named type of
		// the company element.
		assertEquals("top and Company", 2, records.length);

		Values byType = Converter.wsdlConvertFromType(ns, null, "ws", "out", "party", "@", schemas,
				QName.create(TNS, "Party"), false, Locale.ENGLISH, false, null, null, false, false, false, false,
				false, false, null);
		assertEquals("true", byType.get("isSuccessful"));
		NSRecord out = ((NSRecord[]) byType.get(Converter.NS_RECORDS))[0];
		assertEquals("party (record)\n  name (string string)\n", out.getFieldNodes()[0].toString());
		// This also runs in ns, where Company's record was made by the element conversion, so only
		// the top record and Party's are new.
		assertEquals("top and Party; the document of Company exists already", 2,
				((NSRecord[]) byType.get(Converter.NS_RECORDS)).length);

		// In a fresh namespace and with the flag before the last booleans set to true, converting
		// from Party gives three records, so Company's extension record is made as well.
		Values everyType = Converter.wsdlConvertFromType(new Namespace(), null, "ws", "all", null, "@", schemas,
				QName.create(TNS, "Party"), false, Locale.ENGLISH, false, null, null, false, false, false, false,
				true, false, null);
		assertEquals(3, ((NSRecord[]) everyType.get(Converter.NS_RECORDS)).length);

		String enc = "http://schemas.xmlsoap.org/soap/encoding/";
		// The first schema declares an Array type in the SOAP encoding namespace. The second
		// imports it and restricts it without naming any item element.
		Values arrays = com.wm.lang.schema.xsd.XSDCompiler.compile(ns, null, NSName.create("ws", "arrays"), new IData[] {
				XSDSource.create("<schema xmlns='http://www.w3.org/2001/XMLSchema' targetNamespace='" + enc + "'>"
						+ "<complexType name='Array'><attribute name='arrayType' type='string'/></complexType></schema>", 1, enc),
				XSDSource.create("<schema xmlns='http://www.w3.org/2001/XMLSchema' xmlns:enc='" + enc + "'"
						+ " targetNamespace='urn:arrays'><import namespace='" + enc + "'/><complexType name='Nothing'>"
						+ "<complexContent><restriction base='enc:Array'/></complexContent></complexType></schema>", 1,
						"http://example.test/arrays.xsd")}, false, false, true, Locale.ENGLISH, null, null);
		Values empty = Converter.wsdlConvertFromType(ns, null, "ws", "none", "items", "@",
				(NSSchema[]) arrays.get("schemaArray"), QName.create("urn:arrays", "Nothing"), false, Locale.ENGLISH, false,
				null, null, false, false, false, false, false, false, null);
		assertEquals("true", empty.get("isSuccessful"));
		assertEquals("an array with no item element gives no field", 0,
				((NSRecord[]) empty.get(Converter.NS_RECORDS))[0].getFieldNodes().length);
	}

	/**
	 * author+ is required and repeating. chapter* is optional and repeating. isbn? is optional,
	 * and isbn is EMPTY with one attribute. chapter has mixed content with title. #REQUIRED
	 * attributes are mandatory and #IMPLIED ones optional.
	 */
	static final String DTD = "<!ELEMENT book (title, author+, chapter*, isbn?)>"
			+ "<!ATTLIST book lang CDATA #REQUIRED edition CDATA #IMPLIED>"
			+ "<!ELEMENT title (#PCDATA)><!ELEMENT author (#PCDATA)><!ELEMENT isbn EMPTY>"
			+ "<!ATTLIST isbn value CDATA #REQUIRED>"
			+ "<!ELEMENT chapter (#PCDATA | title)*>";

	@Test
	public void dtdsBecomeRecords() throws Exception {
		Namespace ns = new Namespace();
		// This short convert overload takes DTD text and a root name. The last argument of the
		// next calls turns merging on.
		Values result = Converter.convert(ns, null, "books", "bookDoc", "@", DTD, QName.create((String) null, "book"));
		assertEquals("true", result.get("isSuccessful"));
		assertEquals("books:bookDoc\n"
				+ "  book (record, optional)\n"
				+ "    @lang (string string)\n"
				+ "    @edition (string string, optional)\n"
				+ "    title (string string)\n"
				+ "    author[] (string string)\n"
				+ "    chapter[] (record, optional)\n"
				+ "      *body (string string)\n"
				+ "      title[] (string string, optional)\n"
				+ "    isbn (record, optional)\n"
				+ "      @value (string string)\n", ns.getNode(NSName.create("books:bookDoc")).toString());

		Values again = Converter.convert(ns, null, "books", "bookDoc", "@", "<!ELEMENT extra (#PCDATA)>",
				QName.create((String) null, "extra"), true);
		assertEquals("true", again.get("isSuccessful"));
		assertEquals(2, ((NSRecord) ns.getNode(NSName.create("books:bookDoc"))).getFieldNodes().length);
		try {
			// The part element contains itself, so the conversion throws. The static
			// Converter.merge flag is checked afterwards and must be false again even though the
			// call failed.
			Converter.convert(ns, null, "books", "tree", "@", "<!ELEMENT part (part*)>", QName.create((String) null, "part"),
					true);
			fail("a type inside itself is refused");
		} catch (Exception refused) {
			assertFalse("merging ends with the call", Converter.merge);
		}

		Converter.convert(ns, null, "books", "all", "@", DTD, QName.create((String) null, "*"));
		// With "*", title is also converted as its own top-level element. No other element
		// requires it there, so it is optional.
		assertTrue(ns.getNode(NSName.create("books:all")).toString().contains("\n  title (string string, optional)\n"));
	}

	@Test
	public void substitutesStandInContentAndListsDoNotLeak() throws Exception {
		String xsd = "<schema xmlns='http://www.w3.org/2001/XMLSchema' xmlns:t='urn:track' targetNamespace='urn:track'"
				+ " elementFormDefault='qualified'>"
				+ "<element name='payment' type='string' abstract='true'/>"
				+ "<element name='card' type='string' substitutionGroup='t:payment'/>"
				+ "<element name='cash' type='string' substitutionGroup='t:payment'/>"
				+ "<element name='tracking'><complexType><sequence><element ref='t:payment'/>"
				+ "<element name='comment' type='string' maxOccurs='unbounded'/></sequence></complexType></element>"
				+ "<element name='shipment'><complexType><sequence><element name='comment' type='string' minOccurs='0'/>"
				+ "<element name='stop' type='string'/><element name='note' type='string'/><element name='stop' type='string'/>"
				+ "</sequence></complexType></element></schema>";
		Namespace ns = new Namespace();
		// A null root with an array of root QNames converts just the listed elements, tracking and
		// shipment.
		Values result = Converter.convert(ns, null, "track", "doc", "@", sources(xsd), null, false, Locale.ENGLISH,
				false, null, new QName[] {QName.create("urn:track", "tracking"), QName.create("urn:track", "shipment")},
				false, null, false, false, false, false, false, false, false, false, false, null);
		assertEquals("true", result.get("isSuccessful"));
		// The abstract payment element is replaced by one optional field for each member of its
		// substitution group, each marked with the group's name. The two stop elements in shipment
		// become one stop[] field, placed before note. shipment's comment stays single, so the
		// list form of tracking's comment does not reach it.
		assertEquals("track:doc\n"
				+ "  tracking (record, optional)\n"
				+ "    card (string string, optional, group urn:track:payment)\n"
				+ "    cash (string string, optional, group urn:track:payment)\n"
				+ "    comment[] (string string)\n"
				+ "  shipment (record, optional)\n"
				+ "    comment (string string, optional)\n"
				+ "    stop[] (string string)\n"
				+ "    note (string string)\n", ns.getNode(NSName.create("track:doc")).toString());
	}
}
