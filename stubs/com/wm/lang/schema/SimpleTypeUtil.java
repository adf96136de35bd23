/*
 * Stand-in for the host server's class of the same name: makes and copies simple types.
 */
package com.wm.lang.schema;

import com.wm.lang.ns.Namespace;

public class SimpleTypeUtil {

	public static ContentType cloneSmartly(Namespace ns, SimpleType st, String schemaDomain) {
		return new SimpleType(st.getQName());
	}
}
