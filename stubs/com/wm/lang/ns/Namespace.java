/*
 * Stand-in for the host server's class of the same name: the registry of nodes by name.
 */
package com.wm.lang.ns;

import java.util.LinkedHashMap;
import java.util.Map;

public class Namespace {

	private final Map<NSName, NSNode> nodes = new LinkedHashMap<NSName, NSNode>();

	public synchronized NSNode getNode(NSName name) {
		return nodes.get(name);
	}

	public synchronized boolean nodeExists(NSName name) {
		return nodes.containsKey(name);
	}

	/** False when the name is taken. */
	public synchronized boolean registerRecord(NSRecord rec) throws NSException {
		if (nodes.containsKey(rec.getNSName()))
			return false;
		nodes.put(rec.getNSName(), rec);
		return true;
	}

	/** Stores or replaces the record. */
	public synchronized boolean registerRecord(NSRecord rec, boolean replace) throws NSException {
		if (!replace)
			return registerRecord(rec);
		nodes.put(rec.getNSName(), rec);
		return true;
	}

	public synchronized void putNode(NSNode node, boolean replace) {
		if (replace || !nodes.containsKey(node.getNSName()))
			nodes.put(node.getNSName(), node);
	}

	/** Stores or replaces the node. */
	public void makeNode(NSNode node) throws NSException {
		putNode(node, true);
	}

	public synchronized void deleteNode(NSNode node) throws NSException {
		if (nodes.remove(node.getNSName()) == null)
			throw new NSException("No node " + node.getNSName());
	}
}
