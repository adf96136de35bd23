/*
 * Stand-in for the host server's class of the same name: helpers that set schema facts on fields.
 */
package com.wm.lang.schema;

import com.wm.lang.ns.NSField;
import com.wm.util.Name;
import com.wm.util.QName;

public class Util {

	public static void setXmlNamespace(NSField field, Name namespace) {
		field.setXmlNamespace(namespace);
	}

	/** The dimensions an array type such as "xsd:string[]" names: one per "[]". */
	public static int getDimensions(String arrayType) {
		int dims = 0;
		for (int i = arrayType == null ? -1 : arrayType.indexOf("[]"); i >= 0; i = arrayType.indexOf("[]", i + 2))
			dims++;
		return dims;
	}

	/** Gives the field the dimensions of an array type; other values leave it as it is. */
	public static void setDimensions(NSField field, String arrayType) {
		if (getDimensions(arrayType) > 0)
			field.setDimensions(getDimensions(arrayType));
	}

	public static void setSchemaTypeName(NSField field, QName typeName) {
		field.setSchemaTypeName(typeName);
	}
}
