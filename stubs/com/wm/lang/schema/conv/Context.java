/*
 * Stand-in for the host server's class of the same name: the state of one schema conversion.
 */
package com.wm.lang.schema.conv;

import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.ns.Namespace;
import com.wm.lang.schema.Schema;
import com.wm.lang.schema.WmElement;
import com.wm.lang.schema.util.HashSet;
import com.wm.util.LocalizedMessage;
import com.wm.util.QName;

import java.util.Locale;
import java.util.Set;

/**
 * Declares the settings and queries of one schema conversion, as ContextImpl implements them:
 * option setters and getters, namespace records, errors and warnings, global element lookup,
 * substitution groups, the type derivation map and the document types made for schema types.
 */
public interface Context {

	void setInterfaceName(String ifcName);

	void setRecordName(String recordName);

	void setNamespace(Namespace ns);

	void setNSPackage(NSPackage pkg);

	void setAttributePrefix(String attrPrefix);

	void setLocale(Locale locale);

	Locale getLocale();

	void setSchemas(NSSchema[] schemas);

	Schema[] getSchemas();

	void setUseNCNameDecoder(boolean b);

	void setCreateDocsForTypes(boolean b);

	boolean createDocsForTypes();

	void setUserDefinedURIReferencePrefixPairs(IData pairs);

	void setCreateAllElementRefsAsDocs(boolean b);

	void setSchemaDomain(String domain);

	String getSchemaDomain();

	void setGenAllTypes(boolean b);

	boolean genAllTypes();

	void setRegisterDoctypes(boolean b);

	boolean registerDoctypes();

	void setDocTypeDomain(String domain);

	void setSchemaCompliant(boolean b);

	void setTextPreserved(boolean b);

	void setLaxProcessing(boolean b);

	void setLeadingText(boolean b);

	void setNamedText(boolean b);

	void setGenerateXOPObjectForBase64Binary(boolean b);

	boolean isGenerateXOPObjectForBase64Binary();

	void addNamespaceRecord(NSRecord rec);

	NSRecord[] namespaceRecords();

	void buildTypeDerivationMap();

	boolean isSuccessful();

	IData getPrefixURIReferencePairs();

	IData getUsedPrefixURIPairs();

	void setURIReferencePrefixPairs(IData pairs);

	void addError(String code, String message);

	void addError(String code, LocalizedMessage message);

	IData[] getErrors();

	IData[] getWarnings();

	WmElement retrieveElement(QName name);

	void setRepeatingQNames(HashSet repeatingQNames);

	void setCurrentFlatModel(Object flatModel);

	boolean subsGroupsEnabled();

	Set<WmElement> getElementsSubstitutableFor(QName head);

	String computeSubstitutionGroupName(WmElement element);

	java.util.HashSet<QName> getGeneratedTypes();

	java.util.HashSet<QName> getExtended(QName type);

	boolean isDerivedType(QName type);

	NSName getDocTypeForSchemaType(QName type);
}
