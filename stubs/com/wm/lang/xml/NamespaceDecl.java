/*
 * Stand-in for the host server's class of the same name: one xmlns declaration of an element.
 */
package com.wm.lang.xml;

import com.wm.util.Name;

public class NamespaceDecl {

	final org.w3c.dom.Node attribute;

	NamespaceDecl(org.w3c.dom.Node attribute) {
		this.attribute = attribute;
	}

	/** The prefix; null for a default namespace declaration. */
	public Name getPrefixWm() {
		return "xmlns".equals(attribute.getNodeName()) ? null : Name.create(attribute.getLocalName());
	}

	public void appendNSDecls(StringBuffer sb) {
		sb.append(attribute.getNodeName()).append("=\"").append(attribute.getNodeValue()).append('"');
	}
}
