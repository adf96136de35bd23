/*
 * Stand-in for the host server's class of the same name: an interned qualified name (namespace
 * URI and local name), so that equal names are the same object and compare with ==.
 */
package com.wm.util;

import java.util.concurrent.ConcurrentHashMap;

public class QName {

	private static final ConcurrentHashMap<String, QName> names = new ConcurrentHashMap<String, QName>();

	private final Name namespace;
	private final String localName;

	private QName(Name namespace, String localName) {
		this.namespace = namespace;
		this.localName = localName;
	}

	/** A null or empty namespace means none. */
	public static QName create(String namespace, String localName) {
		if (namespace != null && namespace.length() == 0)
			namespace = null;
		String key = namespace == null ? localName : "{" + namespace + "}" + localName;
		QName name = names.get(key);
		if (name == null) {
			names.putIfAbsent(key, new QName(Name.create(namespace), localName));
			name = names.get(key);
		}
		return name;
	}

	public static QName create(Name namespace, Name localName) {
		return create(namespace == null ? null : namespace.toString(), localName.toString());
	}

	public String getNamespace() {
		return namespace == null ? null : namespace.toString();
	}

	public Name getNamespaceName() {
		return namespace;
	}

	public String getLocalName() {
		return localName;
	}

	public String getNCName() {
		return localName;
	}

	public String toDisplayString() {
		return namespace == null ? localName : namespace + ":" + localName;
	}

	public String toString() {
		return toDisplayString();
	}
}
