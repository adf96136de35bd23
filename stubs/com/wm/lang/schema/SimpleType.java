/*
 * Stand-in for the host server's class of the same name: a simple type, named by its own QName
 * or, when anonymous, by the named type it restricts.
 */
package com.wm.lang.schema;

import com.wm.util.QName;

public class SimpleType extends ContentType {

	private final QName qname;

	public SimpleType(QName qname) {
		this.qname = qname;
	}

	public int getType() {
		return 1;
	}

	public String getName() {
		return qname.getLocalName();
	}

	public QName getQName() {
		return qname;
	}
}
