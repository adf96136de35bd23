/*
 * Stand-in for the host server's class of the same name: a part of a WSDL message, typed by a
 * schema type or naming an element.
 */
package com.wm.lang.wsdl;

import com.wm.util.QName;

public class Part {

	private final String name;
	private final QName type;
	private final QName element;

	public Part(String name, QName type, QName element) {
		this.name = name;
		this.type = type;
		this.element = element;
	}

	public String getName() {
		return name;
	}

	public QName getType() {
		return type;
	}

	public QName getElement() {
		return element;
	}
}
