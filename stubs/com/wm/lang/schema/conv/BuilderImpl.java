/*
 * Stand-in for the host server's class of the same name: the field builder.
 */
package com.wm.lang.schema.conv;

import com.wm.lang.schema.xsd.Expression;
import com.wm.util.QName;

public class BuilderImpl implements Builder {

	/** The field type of a simple type: 3 (object) for anyType, else 1 (string content). */
	public static int xsdTypeToFieldType(QName typeName) {
		return Expression.ANY_TYPE_NAMES.contains(typeName) ? 3 : 1;
	}
}
