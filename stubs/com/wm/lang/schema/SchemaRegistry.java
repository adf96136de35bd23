/*
 * Stand-in for the host server's class of the same name: the schema nodes registered for a
 * target namespace in a schema domain.
 */
package com.wm.lang.schema;

import com.wm.lang.ns.NSName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SchemaRegistry {

	private static final Map<String, List<NSName>> schemas = new HashMap<String, List<NSName>>();

	private static String key(String namespace, String schemaDomain) {
		return schemaDomain + "\n" + namespace;
	}

	/** The newest registration comes first. */
	public static synchronized void register(String namespace, String schemaDomain, NSName schemaNode) {
		List<NSName> names = schemas.get(key(namespace, schemaDomain));
		if (names == null)
			schemas.put(key(namespace, schemaDomain), names = new ArrayList<NSName>());
		names.remove(schemaNode);
		names.add(0, schemaNode);
	}

	public static synchronized NSName[] resolve(String namespace, String schemaDomain) {
		List<NSName> names = schemas.get(key(namespace, schemaDomain));
		return names == null ? null : names.toArray(new NSName[names.size()]);
	}
}
