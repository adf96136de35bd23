/*
 * Stand-in for the host server's class of the same name: a node of a parsed document. It wraps a
 * node of the JDK's DOM and is itself a DOM node, handing every DOM call on to it.
 */
package com.wm.lang.xml;

import com.wm.dom.AttributeNamedNodeMap;

import org.w3c.dom.DOMException;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.w3c.dom.UserDataHandler;

/**
 * Wraps DOM nodes through wrap, which returns an existing wrapper unchanged and otherwise picks
 * ElementNode, Attribute or a plain Node by node type, so the navigation methods ending in Wm give
 * wrappers or null while the plain DOM getters return the JDK's own nodes. Markup is built
 * recursively by markup: it escapes &, < and > in text, CDATA and attribute values, and quotes too
 * in attribute values; it writes a childless element as a self-closing tag and drops node kinds it
 * has no case for. The three comparison methods unwrap a Node argument first, so the JDK compares
 * its own nodes.
 */
public class Node implements org.w3c.dom.Node {

	protected final org.w3c.dom.Node dom;

	protected Node(org.w3c.dom.Node dom) {
		this.dom = dom;
	}

	/** The wrapper of a DOM node: an ElementNode for an element, an Attribute for an attribute. */
	public static Node wrap(org.w3c.dom.Node dom) {
		if (dom == null)
			return null;
		if (dom instanceof Node)
			return (Node) dom;
		switch (dom.getNodeType()) {
		case ELEMENT_NODE:
			return new ElementNode(dom);
		case ATTRIBUTE_NODE:
			return new Attribute(dom);
		default:
			return new Node(dom);
		}
	}

	public org.w3c.dom.Node getDOMNode() {
		return dom;
	}

	public Node getFirstChildWm() {
		return wrap(dom.getFirstChild());
	}

	public Node getNextSiblingWm() {
		return wrap(dom.getNextSibling());
	}

	/** The attributes of an element; null for other nodes. */
	public NamedNodeMap getAttributes() {
		return dom.getAttributes() == null ? null : new AttributeNamedNodeMap(dom.getAttributes());
	}

	/** Writes the markup of this node as it is now, without adding namespace declarations. */
	public void appendGeneratedMarkup(StringBuffer sb) {
		markup(dom, sb);
	}

	static void markup(org.w3c.dom.Node node, StringBuffer sb) {
		switch (node.getNodeType()) {
		case ELEMENT_NODE:
			sb.append('<').append(node.getNodeName());
			NamedNodeMap attributes = node.getAttributes();
			for (int i = 0; i < attributes.getLength(); i++) {
				org.w3c.dom.Node attribute = attributes.item(i);
				sb.append(' ').append(attribute.getNodeName()).append("=\"")
						.append(escape(attribute.getNodeValue()).replace("\"", "&quot;")).append('"');
			}
			if (!node.hasChildNodes()) {
				sb.append("/>");
				return;
			}
			sb.append('>');
			for (org.w3c.dom.Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
				markup(child, sb);
			sb.append("</").append(node.getNodeName()).append('>');
			break;
		case TEXT_NODE:
		case CDATA_SECTION_NODE:
			sb.append(escape(node.getNodeValue()));
			break;
		case COMMENT_NODE:
			sb.append("<!--").append(node.getNodeValue()).append("-->");
			break;
		case PROCESSING_INSTRUCTION_NODE:
			sb.append("<?").append(node.getNodeName()).append(' ').append(node.getNodeValue()).append("?>");
			break;
		case DOCUMENT_NODE:
			for (org.w3c.dom.Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
				markup(child, sb);
			break;
		default:
			break;
		}
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	// org.w3c.dom.Node, handed on to the wrapped node

	public String getNodeName() {
		return dom.getNodeName();
	}

	public String getNodeValue() throws DOMException {
		return dom.getNodeValue();
	}

	public void setNodeValue(String nodeValue) throws DOMException {
		dom.setNodeValue(nodeValue);
	}

	public short getNodeType() {
		return dom.getNodeType();
	}

	public org.w3c.dom.Node getParentNode() {
		return dom.getParentNode();
	}

	public NodeList getChildNodes() {
		return dom.getChildNodes();
	}

	public org.w3c.dom.Node getFirstChild() {
		return dom.getFirstChild();
	}

	public org.w3c.dom.Node getLastChild() {
		return dom.getLastChild();
	}

	public org.w3c.dom.Node getPreviousSibling() {
		return dom.getPreviousSibling();
	}

	public org.w3c.dom.Node getNextSibling() {
		return dom.getNextSibling();
	}

	public org.w3c.dom.Document getOwnerDocument() {
		return dom.getOwnerDocument();
	}

	public org.w3c.dom.Node insertBefore(org.w3c.dom.Node newChild, org.w3c.dom.Node refChild) {
		return dom.insertBefore(newChild, refChild);
	}

	public org.w3c.dom.Node replaceChild(org.w3c.dom.Node newChild, org.w3c.dom.Node oldChild) {
		return dom.replaceChild(newChild, oldChild);
	}

	public org.w3c.dom.Node removeChild(org.w3c.dom.Node oldChild) {
		return dom.removeChild(oldChild);
	}

	public org.w3c.dom.Node appendChild(org.w3c.dom.Node newChild) {
		return dom.appendChild(newChild);
	}

	public boolean hasChildNodes() {
		return dom.hasChildNodes();
	}

	public org.w3c.dom.Node cloneNode(boolean deep) {
		return dom.cloneNode(deep);
	}

	public void normalize() {
		dom.normalize();
	}

	public boolean isSupported(String feature, String version) {
		return dom.isSupported(feature, version);
	}

	public String getNamespaceURI() {
		return dom.getNamespaceURI();
	}

	public String getPrefix() {
		return dom.getPrefix();
	}

	public void setPrefix(String prefix) {
		dom.setPrefix(prefix);
	}

	public String getLocalName() {
		return dom.getLocalName();
	}

	public boolean hasAttributes() {
		return dom.hasAttributes();
	}

	public String getBaseURI() {
		return dom.getBaseURI();
	}

	public short compareDocumentPosition(org.w3c.dom.Node other) {
		return dom.compareDocumentPosition(other instanceof Node ? ((Node) other).dom : other);
	}

	public String getTextContent() {
		return dom.getTextContent();
	}

	public void setTextContent(String textContent) {
		dom.setTextContent(textContent);
	}

	public boolean isSameNode(org.w3c.dom.Node other) {
		return dom.isSameNode(other instanceof Node ? ((Node) other).dom : other);
	}

	public String lookupPrefix(String namespaceURI) {
		return dom.lookupPrefix(namespaceURI);
	}

	public boolean isDefaultNamespace(String namespaceURI) {
		return dom.isDefaultNamespace(namespaceURI);
	}

	public String lookupNamespaceURI(String prefix) {
		return dom.lookupNamespaceURI(prefix);
	}

	public boolean isEqualNode(org.w3c.dom.Node arg) {
		return dom.isEqualNode(arg instanceof Node ? ((Node) arg).dom : arg);
	}

	public Object getFeature(String feature, String version) {
		return dom.getFeature(feature, version);
	}

	public Object setUserData(String key, Object data, UserDataHandler handler) {
		return dom.setUserData(key, data, handler);
	}

	public Object getUserData(String key) {
		return dom.getUserData(key);
	}
}
