/*
 * Stand-in for the host server's class of the same name: an element of a parsed document.
 */
package com.wm.lang.xml;

import com.wm.util.Name;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

public class ElementNode extends Node {

	private static final String XMLNS = "http://www.w3.org/2000/xmlns/";

	ElementNode(org.w3c.dom.Node dom) {
		super(dom);
	}

	public Name getNamespaceUri() {
		return Name.create(dom.getNamespaceURI());
	}

	public Name getLocalNameWm() {
		return Name.create(dom.getLocalName());
	}

	/** The value of the unqualified attribute of that name; null when it is absent. */
	public String getAttributeValue(Object namespace, Name attrName) {
		Element element = (Element) dom;
		return element.hasAttribute(attrName.toString()) ? element.getAttribute(attrName.toString()) : null;
	}

	/** The declaration after previous on this element (the first for null); null at the end. */
	public NamespaceDecl getNextNamespaceDecl(NamespaceDecl previous) {
		List<org.w3c.dom.Node> decls = new ArrayList<org.w3c.dom.Node>();
		NamedNodeMap attributes = dom.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			if (XMLNS.equals(attributes.item(i).getNamespaceURI()))
				decls.add(attributes.item(i));
		}
		int next = previous == null ? 0 : decls.indexOf(previous.attribute) + 1;
		return next < decls.size() ? new NamespaceDecl(decls.get(next)) : null;
	}
}
