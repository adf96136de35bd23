/*
 * Stand-in for the host server's class of the same name: the state of one schema conversion,
 * with the records it makes, its errors and warnings, the type derivation map and the document
 * types made for named complex types.
 */
package com.wm.lang.schema.conv;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.ns.Namespace;
import com.wm.lang.schema.ContentType;
import com.wm.lang.schema.Schema;
import com.wm.lang.schema.WmComplexType;
import com.wm.lang.schema.WmElement;
import com.wm.lang.schema.util.HashSet;
import com.wm.util.LocalizedMessage;
import com.wm.util.Name;
import com.wm.util.QName;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ContextImpl implements Context {

	private String ifcName;
	private Namespace ns;
	private NSPackage pkg;
	private String attrPrefix;
	private Locale locale;
	private NSSchema[] schemas = new NSSchema[0];
	private boolean createDocsForTypes;
	private String schemaDomain;
	private boolean genAllTypes;
	private boolean registerDoctypes;
	private boolean generateXOP;
	private IData prefixPairs = IDataFactory.create();
	private final IData usedPairs = IDataFactory.create();
	private final List<NSRecord> records = new ArrayList<NSRecord>();
	private final List<IData> errors = new ArrayList<IData>();
	private final List<IData> warnings = new ArrayList<IData>();
	private final java.util.HashSet<QName> generatedTypes = new java.util.HashSet<QName>();
	private final Map<QName, NSName> docTypes = new HashMap<QName, NSName>();
	private final Map<QName, java.util.HashSet<QName>> extended = new HashMap<QName, java.util.HashSet<QName>>();
	private final Map<Object, Object> building = new IdentityHashMap<Object, Object>();

	public void setInterfaceName(String ifcName) {
		this.ifcName = ifcName;
	}

	public void setRecordName(String recordName) {
	}

	public void setNamespace(Namespace ns) {
		this.ns = ns;
	}

	public Namespace getNamespace() {
		return ns;
	}

	public void setNSPackage(NSPackage pkg) {
		this.pkg = pkg;
	}

	public void setAttributePrefix(String attrPrefix) {
		this.attrPrefix = attrPrefix;
	}

	/** The prefix of attribute fields; "@" when none was given. */
	public String getAttributePrefix() {
		return attrPrefix == null ? "@" : attrPrefix;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	public Locale getLocale() {
		return locale;
	}

	public void setSchemas(NSSchema[] schemas) {
		this.schemas = schemas;
	}

	public Schema[] getSchemas() {
		return schemas;
	}

	public void setCreateDocsForTypes(boolean b) {
		createDocsForTypes = b;
	}

	public boolean createDocsForTypes() {
		return createDocsForTypes;
	}

	public void setUserDefinedURIReferencePrefixPairs(IData pairs) {
		if (pairs != null)
			prefixPairs = pairs;
	}

	public void setSchemaDomain(String domain) {
		schemaDomain = domain;
	}

	public String getSchemaDomain() {
		return schemaDomain;
	}

	public void setGenAllTypes(boolean b) {
		genAllTypes = b;
	}

	public boolean genAllTypes() {
		return genAllTypes;
	}

	public void setRegisterDoctypes(boolean b) {
		registerDoctypes = b;
	}

	public boolean registerDoctypes() {
		return registerDoctypes;
	}

	public void setGenerateXOPObjectForBase64Binary(boolean b) {
		generateXOP = b;
	}

	public boolean isGenerateXOPObjectForBase64Binary() {
		return generateXOP;
	}

	// The host's text, compliance, NCName and doc type domain options are not modelled here.

	public void setUseNCNameDecoder(boolean b) {
	}

	public void setCreateAllElementRefsAsDocs(boolean b) {
	}

	public void setDocTypeDomain(String domain) {
	}

	public void setSchemaCompliant(boolean b) {
	}

	public void setTextPreserved(boolean b) {
	}

	public void setLaxProcessing(boolean b) {
	}

	public void setLeadingText(boolean b) {
	}

	public void setNamedText(boolean b) {
	}

	public void setCurrentFlatModel(Object flatModel) {
	}

	/** A field is a list where its element repeats, so the set of every name that repeats is not kept. */
	public void setRepeatingQNames(HashSet repeatingQNames) {
	}

	public void addNamespaceRecord(NSRecord rec) {
		records.add(rec);
	}

	public NSRecord[] namespaceRecords() {
		return records.toArray(new NSRecord[records.size()]);
	}

	/** Which named complex types extend which. */
	public void buildTypeDerivationMap() {
		for (NSSchema schema : schemas) {
			for (Enumeration e = schema.types(); e.hasMoreElements();) {
				ContentType type = (ContentType) e.nextElement();
				QName base = type instanceof WmComplexType ? ((WmComplexType) type).getBaseType() : null;
				if (base == null)
					continue;
				if (!extended.containsKey(base))
					extended.put(base, new java.util.HashSet<QName>());
				extended.get(base).add(((WmComplexType) type).getQName());
			}
		}
	}

	public java.util.HashSet<QName> getExtended(QName type) {
		return extended.get(type);
	}

	public boolean isDerivedType(QName type) {
		for (java.util.HashSet<QName> derived : extended.values()) {
			if (derived.contains(type))
				return true;
		}
		return false;
	}

	public boolean isSuccessful() {
		return errors.isEmpty();
	}

	public IData getPrefixURIReferencePairs() {
		return prefixPairs;
	}

	public IData getUsedPrefixURIPairs() {
		return usedPairs;
	}

	public void setURIReferencePrefixPairs(IData pairs) {
		IDataUtil.merge(pairs, prefixPairs);
		IDataUtil.merge(pairs, usedPairs);
	}

	private static IData message(String code, String message) {
		return IDataFactory.create(new Object[][] {{"code", code}, {"message", message}});
	}

	public void addError(String code, String message) {
		errors.add(message(code, message));
	}

	public void addError(String code, LocalizedMessage message) {
		addError(code, message.toString());
	}

	public IData[] getErrors() {
		return errors.isEmpty() ? null : errors.toArray(new IData[errors.size()]);
	}

	public IData[] getWarnings() {
		return warnings.isEmpty() ? null : warnings.toArray(new IData[warnings.size()]);
	}

	/** The global element of that name; its schema's prefix/URI pairs count as used. */
	public WmElement retrieveElement(QName name) {
		for (NSSchema schema : schemas) {
			if (Name.create(schema.getTargetNamespace()) == name.getNamespaceName()
					&& schema.getElement(name.getNCName()) != null) {
				IDataUtil.merge(schema.getURIReferencePrefixPairs(), usedPairs);
				return schema.getElement(name.getNCName());
			}
		}
		return null;
	}

	public boolean subsGroupsEnabled() {
		return true;
	}

	/** The global elements whose substitution group is head. */
	public Set<WmElement> getElementsSubstitutableFor(QName head) {
		Set<WmElement> members = new LinkedHashSet<WmElement>();
		for (NSSchema schema : schemas) {
			for (WmElement element : schema.getElements()) {
				if (element.getSubstitutionGroup() == head)
					members.add(element);
			}
		}
		return members;
	}

	/** The head of the element's group, or the element itself when it heads one. */
	public String computeSubstitutionGroupName(WmElement element) {
		QName head = element.getSubstitutionGroup();
		return (head == null ? element.getQName() : head).toDisplayString();
	}

	public java.util.HashSet<QName> getGeneratedTypes() {
		return generatedTypes;
	}

	public NSName getDocTypeForSchemaType(QName type) {
		return docTypes.get(type);
	}

	/** Marks a type as being built; false when it already is (it is inside itself). */
	public boolean enter(Object type) {
		return building.put(type, type) == null;
	}

	public void leave(Object type) {
		building.remove(type);
	}

	/**
	 * The document type of a named complex type, made once per conversion when the context makes
	 * documents for types; a record of that name made earlier for the same type is left as it is.
	 */
	public NSName docTypeFor(WmComplexType type) {
		QName typeName = type.getQName();
		if (!createDocsForTypes || typeName == null || generatedTypes.contains(typeName))
			return docTypes.get(typeName);
		generatedTypes.add(typeName);
		NSName name = NSName.create(ifcName, "docTypeRef_" + typeName.getLocalName());
		docTypes.put(typeName, name);
		NSNode existing = ns.getNode(name);
		if (existing instanceof NSRecord && ((NSRecord) existing).getSchemaTypeName() == typeName)
			return name;
		NSRecord doc = new NSRecord(ns);
		doc.setNSName(name);
		doc.setPackage(pkg);
		doc.setNillable(true);
		doc.setSchemaTypeName(typeName);
		type.fill(doc, this);
		addNamespaceRecord(doc);
		return name;
	}
}
