/*
 * Stand-in for the host server's class of the same name: a compiled schema as a namespace node.
 */
package com.wm.lang.schema;

import com.wm.lang.ns.NSNode;

import java.util.Enumeration;

public abstract class Schema extends NSNode {

	/** The named complex and simple types (ContentType). */
	public abstract Enumeration types();
}
