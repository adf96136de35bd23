/*
 * Stand-in for the host server's class of the same name: a compiled schema of one target
 * namespace (null for none): its global elements, named complex and simple types, and the
 * prefix/URI pairs declared in its source.
 */
package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.lang.schema.ContentType;
import com.wm.lang.schema.Schema;
import com.wm.lang.schema.WmElement;
import com.wm.util.QName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NSSchema extends Schema {

	public static final Object TYPE = "schema";

	private final String targetNamespace;
	private final IData prefixPairs;
	private final Map<String, WmElement> elements = new LinkedHashMap<String, WmElement>();
	private final Map<String, ContentType> complexTypes = new LinkedHashMap<String, ContentType>();
	private final Map<String, ContentType> simpleTypes = new LinkedHashMap<String, ContentType>();

	public NSSchema(NSName name, String targetNamespace, IData prefixPairs) {
		setNSName(name);
		this.targetNamespace = targetNamespace;
		this.prefixPairs = prefixPairs;
	}

	public Object getNodeTypeObj() {
		return TYPE;
	}

	public String getTargetNamespace() {
		return targetNamespace;
	}

	public IData getURIReferencePrefixPairs() {
		return prefixPairs;
	}

	public void addElement(WmElement element) {
		elements.put(element.getName(), element);
	}

	public WmElement getElement(String ncName) {
		return elements.get(ncName);
	}

	public Collection<WmElement> getElements() {
		return elements.values();
	}

	public QName[] getQNamesOfElements() {
		List<QName> names = new ArrayList<QName>();
		for (WmElement element : elements.values())
			names.add(element.getQName());
		return names.toArray(new QName[names.size()]);
	}

	/** A named complex type (getType() 2) or simple type (1). */
	public void addType(String ncName, ContentType type) {
		(type.getType() == 2 ? complexTypes : simpleTypes).put(ncName, type);
	}

	public ContentType getComplexType(String ncName) {
		return complexTypes.get(ncName);
	}

	public ContentType getSimpleType(String ncName) {
		return simpleTypes.get(ncName);
	}

	public Enumeration types() {
		List<ContentType> types = new ArrayList<ContentType>(complexTypes.values());
		types.addAll(simpleTypes.values());
		return Collections.enumeration(types);
	}
}
