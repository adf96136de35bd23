/*
 * Stand-in for the host server's class of the same name: simple types bound to a schema node.
 */
package com.wm.lang.schema;

import com.wm.lang.ns.NSName;
import com.wm.lang.ns.Namespace;
import com.wm.util.QName;

public class DatatypeFactory {

	/** A reference to the simple type of that name, as a type of its own. */
	public static ContentType createReference(Namespace ns, QName typeName, NSName schemaNode, String schemaDomain) {
		return new SimpleType(typeName);
	}
}
