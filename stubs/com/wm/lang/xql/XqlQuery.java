/*
 * Stand-in for the host server's class of the same name: a path of "/prefix:name" steps, each
 * selecting the child elements of that namespace and local name; the prefixes come from the
 * declarations given.
 */
package com.wm.lang.xql;

import com.wm.lang.widl.WattException;
import com.wm.lang.xml.Document;
import com.wm.lang.xml.Node;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.List;

public class XqlQuery {

	private final List<String[]> steps = new ArrayList<String[]>();

	public XqlQuery(String query, Values nsDecls) throws WattException {
		for (String step : query.split("/")) {
			if (step.length() == 0)
				continue;
			int colon = step.indexOf(':');
			Object namespace = colon < 0 ? null : nsDecls.get(step.substring(0, colon));
			if (colon >= 0 && namespace == null)
				throw new WattException("Undeclared prefix in " + query);
			steps.add(new String[] {namespace == null ? null : namespace.toString(), step.substring(colon + 1)});
		}
	}

	/** The first match from the document's root; null when none. */
	public Node getNode(Document doc) throws WattException {
		Node[] nodes = getNodeArray(doc);
		return nodes == null ? null : nodes[0];
	}

	/** The first step matches the root element itself. */
	public Node[] getNodeArray(Document doc) throws WattException {
		Node root = doc.getFirstElement();
		if (root == null || !matches(root, steps.get(0)))
			return null;
		return select(root, 1);
	}

	/** The steps select below the node. */
	public Node[] getNodeArray(Node node) throws WattException {
		return select(node, 0);
	}

	private static boolean matches(Node node, String[] step) {
		String namespace = node.getNamespaceURI();
		return node.getNodeType() == 1 && step[1].equals(node.getLocalName())
				&& (step[0] == null ? namespace == null : step[0].equals(namespace));
	}

	private Node[] select(Node from, int first) {
		List<Node> current = new ArrayList<Node>();
		current.add(from);
		for (int i = first; i < steps.size(); i++) {
			List<Node> next = new ArrayList<Node>();
			for (Node node : current) {
				for (Node child = node.getFirstChildWm(); child != null; child = child.getNextSiblingWm()) {
					if (matches(child, steps.get(i)))
						next.add(child);
				}
			}
			current = next;
		}
		return current.isEmpty() ? null : current.toArray(new Node[current.size()]);
	}
}
