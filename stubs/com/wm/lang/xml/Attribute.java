/*
 * Stand-in for the host server's class of the same name: an attribute of an element.
 */
package com.wm.lang.xml;

public class Attribute extends Node {

	Attribute(org.w3c.dom.Node dom) {
		super(dom);
	}
}
