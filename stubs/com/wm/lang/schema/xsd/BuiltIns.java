/*
 * Stand-in for the host server's class of the same name: the built-in simple types of XML Schema.
 */
package com.wm.lang.schema.xsd;

import com.wm.util.QName;

import java.util.HashSet;
import java.util.Set;

/**
 * Holds a single shared set of the built-in simple type names, each under both the 2001 and the
 * 2000/10 XML Schema namespaces.
 */
public class BuiltIns {

	private static final BuiltIns current = new BuiltIns();

	private final Set<QName> names = new HashSet<QName>();

	private BuiltIns() {
		String[] types = {"anySimpleType", "string", "boolean", "decimal", "float", "double", "duration",
				"dateTime", "time", "date", "gYearMonth", "gYear", "gMonthDay", "gDay", "gMonth", "hexBinary",
				"base64Binary", "anyURI", "QName", "NOTATION", "normalizedString", "token", "language", "NMTOKEN",
				"NMTOKENS", "Name", "NCName", "ID", "IDREF", "IDREFS", "ENTITY", "ENTITIES", "integer",
				"nonPositiveInteger", "negativeInteger", "long", "int", "short", "byte", "nonNegativeInteger",
				"unsignedLong", "unsignedInt", "unsignedShort", "unsignedByte", "positiveInteger"};
		for (String type : types) {
			names.add(QName.create(XSDCompiler.XSD, type));
			names.add(QName.create("http://www.w3.org/2000/10/XMLSchema", type));
		}
	}

	public static BuiltIns current() {
		return current;
	}

	public boolean containsKey(QName typeName) {
		return names.contains(typeName);
	}
}
