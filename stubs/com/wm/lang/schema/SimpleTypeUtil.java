/*
 * Stand-in for the host server's class of the same name: makes and copies simple types.
 */
package com.wm.lang.schema;

import com.wm.lang.ns.Namespace;
import com.wm.lang.schema.xsd.BuiltIns;
import com.wm.util.QName;

public class SimpleTypeUtil {

	/** The built-in simple type of that name; null for any other name. */
	public static ContentType create(Namespace ns, QName typeName) {
		return BuiltIns.current().containsKey(typeName) ? new SimpleType(typeName) : null;
	}

	public static ContentType cloneSmartly(Namespace ns, SimpleType st, String schemaDomain) {
		return new SimpleType(st.getQName());
	}
}
