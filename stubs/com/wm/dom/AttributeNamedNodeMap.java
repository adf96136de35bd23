/*
 * Stand-in for the host server's class of the same name: the attributes of an element, each
 * handed out as an Attribute.
 */
package com.wm.dom;

import com.wm.lang.xml.Node;

import org.w3c.dom.NamedNodeMap;

public class AttributeNamedNodeMap implements NamedNodeMap {

	private final NamedNodeMap map;

	public AttributeNamedNodeMap(NamedNodeMap map) {
		this.map = map;
	}

	private static org.w3c.dom.Node unwrap(org.w3c.dom.Node node) {
		return node instanceof Node ? ((Node) node).getDOMNode() : node;
	}

	public org.w3c.dom.Node getNamedItem(String name) {
		return Node.wrap(map.getNamedItem(name));
	}

	public org.w3c.dom.Node setNamedItem(org.w3c.dom.Node arg) {
		return Node.wrap(map.setNamedItem(unwrap(arg)));
	}

	public org.w3c.dom.Node removeNamedItem(String name) {
		return Node.wrap(map.removeNamedItem(name));
	}

	public org.w3c.dom.Node item(int index) {
		return Node.wrap(map.item(index));
	}

	public int getLength() {
		return map.getLength();
	}

	public org.w3c.dom.Node getNamedItemNS(String namespaceURI, String localName) {
		return Node.wrap(map.getNamedItemNS(namespaceURI, localName));
	}

	public org.w3c.dom.Node setNamedItemNS(org.w3c.dom.Node arg) {
		return Node.wrap(map.setNamedItemNS(unwrap(arg)));
	}

	public org.w3c.dom.Node removeNamedItemNS(String namespaceURI, String localName) {
		return Node.wrap(map.removeNamedItemNS(namespaceURI, localName));
	}
}
