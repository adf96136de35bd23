/*
 * Turns compiled XSD or DTD schemas into namespace document types (NSRecord nodes), registers
 * them, and reports the outcome as a Values map. Each public entry point first compiles its
 * source, or takes already compiled NSSchema objects. It then hands them to _internalConvert,
 * which fills a Context and builds a top record from root elements or from a named type. It can
 * also generate records for extended or all complex types and add "*doctype" choice fields.
 * formalize then registers every record the Context collected. When conversion or registration
 * fails, the compiled schema nodes are deleted from the namespace, and errors and warnings go into
 * the result under "errors" and "converterWarnings".
 */
package com.wm.lang.schema.conv;

import com.wm.data.IData;
import com.wm.lang.ns.NSException;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.ns.Namespace;
import com.wm.lang.schema.ContentType;
import com.wm.lang.schema.DatatypeFactory;
import com.wm.lang.schema.Schema;
import com.wm.lang.schema.SchemaRegistry;
import com.wm.lang.schema.SimpleType;
import com.wm.lang.schema.SimpleTypeUtil;
import com.wm.lang.schema.Util;
import com.wm.lang.schema.WmComplexType;
import com.wm.lang.schema.WmComplexTypeRef;
import com.wm.lang.schema.WmElement;
import com.wm.lang.schema.conv.resources.ConverterMessageBundle;
import com.wm.lang.schema.gen.DTDCompiler;
import com.wm.lang.schema.util.HashSet;
import com.wm.lang.schema.xsd.XSDCompiler;
import com.wm.lang.xml.WMDocumentException;
import com.wm.util.LocalizedException;
import com.wm.util.LocalizedMessage;
import com.wm.util.NCName;
import com.wm.util.Name;
import com.wm.util.QName;
import com.wm.util.Values;
import com.wm.util.text.UUID;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

public class Converter {

	static final boolean debug = false;
	static final boolean debug2 = false;
	static final boolean debug3 = false;
	static final QName BASE64BINARY_2001 = QName
			.create("http://www.w3.org/2001/XMLSchema", //$NON-NLS-1$
					"base64Binary"); //$NON-NLS-1$

	static final QName BASE64BINARY_2000 = QName.create(
			"http://www.w3.org/2000/10/XMLSchema", "base64Binary"); //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * Prefix for the node name given to compiled schemas: recordName "po" in interface "a.b"
	 * yields the schema node "schema_po" in that interface, so it sits beside the record and does
	 * not clash with it.
	 */
	static final String NODE_PREFIX = "schema_";
	/**
	 * Builder shared by every createRecord call in this class; all generated fields come from this
	 * one instance.
	 */
	static final Builder CONTRACTOR = Contractor.create();
	static final String nullString = null;
	/**
	 * Result key under which _internalConvert stores every record the Context collected. It is set
	 * before registration, so the array is present even when formalize later fails.
	 */
	public static final String NS_RECORDS = "NSRECORDS";
	
	/**
	 * Read only by the DTD overload that takes optimizeForBase64Binary. The synchronized
	 * mergeAtRuntime overload sets it for the length of its call and then restores it.
	 */
	public static boolean merge = false;

	public static final Values convert(Namespace ns,
			NSPackage pkg,
			String ifcName,
			String recordName,
			String attrPrefix,
			IData[] xsdArray,
			QName rootElement,
			boolean verbose,
			Locale locale,
			boolean typesAsRecs,
			IData userDefinedURIRefPrefixes,
			QName[] roots,
			boolean genAllElementRefs,
			String domain,
			boolean merge,
			boolean register,
			boolean compliant,
			boolean lax,
			boolean preserve,
			boolean genAllTypes,
			boolean optimizeForBase64Binary,
			boolean namedTextFields,
			boolean leadingTextFields, String originURI)
			throws WMDocumentException, IOException, Exception {
		// The compiler gets the "schema_"-prefixed name and no merge flag; merging applies only to
		// the generated records, not to the schema nodes.
		Values result = XSDCompiler.compile(ns, pkg,
				NSName.create(ifcName, NODE_PREFIX + recordName), xsdArray,
				false, verbose, true, locale, domain,originURI);
		boolean successful = result.getBoolean("isSuccessful");
		// On a failed compile, the partial schema array is dropped so callers only ever see
		// "schemaArray" for a fully converted result.
		if (!successful) {
			result.remove("schemaArray");
			return result;
		}

		NSSchema[] schemas = (NSSchema[]) result.get("schemaArray");
		// The key is removed here and only put back through convResult when formalize succeeded,
		// so its presence in the merged result signals complete success.
		result.remove("schemaArray");
		// The caller's merge parameter shadows the static merge field. partName and universalNs
		// are null, and elements rather than types drive generation.
		Values convResult = _internalConvert(ns, pkg, ifcName,
				recordName, null, attrPrefix, schemas, rootElement, locale,
				false, false, merge, typesAsRecs, null,
				userDefinedURIRefPrefixes, roots, genAllElementRefs,
				domain, register, compliant, lax, preserve, genAllTypes, 
				optimizeForBase64Binary, namedTextFields, leadingTextFields, originURI);
		// Conversion entries such as isSuccessful, errors and NS_RECORDS overwrite same-named
		// entries from the compile result.
		result.copyFrom(convResult);
		return result;
	}

	public static final Values convert(Namespace ns,
			NSPackage pkg,
			String ifcName,
			String recordName,
			String partName,
			String attrPrefix,
			IData[] xsdArray,
			QName rootElement,
			boolean verbose,
			Locale locale,
			boolean useNCName,
			boolean typesAsRecs,
			IData userDefinedURIRefPrefixes,
			QName[] roots,
			boolean genAllElementRefs,
			String schemaDomain,
			boolean register)
			throws WMDocumentException, IOException, Exception {
		// Same flow as the first XSD overload, but with no origin URI and with merging,
		// compliance, lax, preserve, all-types and text-field options all off.
		Values result = XSDCompiler.compile(ns, pkg,
				NSName.create(ifcName, NODE_PREFIX + recordName), xsdArray,
				false, verbose, true, locale , schemaDomain,null);
		boolean successful = result.getBoolean("isSuccessful");
		if (!successful) {
			result.remove("schemaArray");
			return result;
		}

		NSSchema[] schemas = (NSSchema[]) result.get("schemaArray");
		result.remove("schemaArray");
		// useNCName here both selects the NCName decoder in the Context and makes _internalConvert
		// decode partName.
		Values convResult = _internalConvert(ns, pkg, ifcName,
				recordName, partName, attrPrefix, schemas, rootElement, locale,
				false, useNCName, false, typesAsRecs, null,
				userDefinedURIRefPrefixes, roots, genAllElementRefs,schemaDomain, register,
				false, false, false, false, // compliant, lax, preserve, genAllTypes
				false, // optimizeForBase64Binary
				false, // namedTextFields
				false, // leadingTextFields
				null);
		result.copyFrom(convResult);
		return result;
	}

	public static final Values convert(Namespace ns,
			NSPackage pkg,
			String ifcName,
			String recordName,
			String partName,
			String attrPrefix,
			IData[] xsdArray,
			QName rootElement,
			boolean verbose,
			Locale locale,
			boolean useNCName,
			boolean typesAsRecs,
			IData userDefinedURIRefPrefixes,
			QName[] roots,
			boolean genAllElementRefs,
			String schemaDomain,
			boolean register,
			boolean optimizeForBase64Binary, String originURI)
			throws WMDocumentException, IOException, Exception {
		// Variant of the previous overload that also forwards optimizeForBase64Binary and the
		// origin URI; a non-null origin URI makes the registered records unmodifiable in
		// formalize.
		Values result = XSDCompiler.compile(ns, pkg,
				NSName.create(ifcName, NODE_PREFIX + recordName), xsdArray,
				false, verbose, true, locale,schemaDomain,originURI);
		boolean successful = result.getBoolean("isSuccessful");
		if (!successful) {
			result.remove("schemaArray");
			return result;
		}

		NSSchema[] schemas = (NSSchema[]) result.get("schemaArray");
		result.remove("schemaArray");
		Values convResult = _internalConvert(ns, pkg, ifcName,
				recordName, partName, attrPrefix, schemas, rootElement, locale,
				false, useNCName, false, typesAsRecs, null,
				userDefinedURIRefPrefixes, roots, genAllElementRefs,schemaDomain, register,
				false, false, false, // compliant, lax, preserve
				false, // genAllTypes
				optimizeForBase64Binary, false, // namedTextFields
				false, originURI); // leadingTextFields
		result.copyFrom(convResult);
		return result;
	}

	public static final Values wsdlConvert(Namespace ns,
			NSPackage pkg,
			String ifcName,
			String recordName,
			String partName,
			String attrPrefix,
			NSSchema[] schemas,
			QName rootElement,
			boolean verbose,
			Locale locale,
			boolean useNCName,
			String universalNs,String schemaDomain,
			boolean register,
			boolean compliant,
			boolean lax,
			boolean preserve,
			boolean genAllTypes,
			boolean optimizeForBase64Binary, String originURI)
			throws WMDocumentException, IOException, Exception {

		// WSDL callers pass already compiled schemas, so nothing is compiled here. Merge and
		// createDocsForTypes are forced on, and universalNs becomes the fallback namespace for
		// root lookup.
		return _internalConvert(ns, pkg, ifcName, recordName,
				partName, attrPrefix, schemas, rootElement, locale, false,
				useNCName, true, true, universalNs, null, null, false,schemaDomain,
				register, compliant, lax, preserve, genAllTypes, optimizeForBase64Binary,
				false, // namedTextFields
				false, // leadingTextFields
				originURI);
	}

	public static final Values wsdlConvertFromType(Namespace ns,
			NSPackage pkg,
			String ifcName,
			String recordName,
			String partName,
			String attrPrefix,
			NSSchema[] schemas,
			QName rootElement,
			boolean verbose,
			Locale locale,
			boolean useNCName,
			String universalNs,
			String schemaDomain,
			boolean register,
			boolean compliant,
			boolean lax,
			boolean preserve,
			boolean genAllTypes, 
			boolean optimizeForBase64Binary, String originURI)
				throws WMDocumentException, IOException, Exception {

		// Identical to wsdlConvert except that genFromType is true, so rootElement names a schema
		// type rather than an element.
		return _internalConvert(ns, pkg, ifcName, recordName,
				partName, attrPrefix, schemas, rootElement, locale, true,
				useNCName, true, true, universalNs, null, null, false,schemaDomain,
				register, compliant, lax, preserve, genAllTypes, 
				optimizeForBase64Binary,
				false, // namedTextFields,
				false, // leadingTextFields
				originURI);

	}

	/**
	 * The method is synchronized on the class because it writes the shared static merge field. The
	 * finally block restores the previous value even when conversion throws, so later calls of the
	 * reading overload are unaffected.
	 */
	public static final synchronized Values convert(Namespace ns,
			NSPackage pkg,
			String ifcName,
			String recordName,
			String attrPrefix,
			String dtdString,
			QName rootElement,
			boolean mergeAtRuntime) throws IOException, WMDocumentException,
			Exception {
		boolean prevMerge = merge;
		merge = mergeAtRuntime;
		// The overload taking optimizeForBase64Binary is the one that reads merge.
		try {
			return convert(ns, pkg, ifcName, recordName, attrPrefix,
					dtdString, rootElement, Locale.getDefault(), false, null);
		} finally {
			merge = prevMerge;
		}
	}

	public static final Values convert(Namespace ns,
			NSPackage pkg,
			String ifcName,
			String recordName,
			String attrPrefix,
			String dtdString,
			QName rootElement) throws IOException, WMDocumentException,
			Exception {

		// Delegates to the overload that passes merge as false. This overload therefore never
		// merges with existing records, whatever the static field holds.
		return convert(ns, pkg, ifcName, recordName, attrPrefix, dtdString,
				rootElement, Locale.getDefault(), null);

	}

	public static final Values convert(Namespace ns,
			NSPackage pkg,
			String ifcName,
			String recordName,
			String attrPrefix,
			String dtdString,
			QName rootElement,
			Locale locale, String originURI)
			throws IOException, WMDocumentException, Exception {

		// nullString is passed as the compiler's second source argument, so only dtdString is
		// compiled.
		Values result = DTDCompiler.compile(ns, pkg, NSName.create(ifcName,
				NODE_PREFIX + recordName), nullString, dtdString, false, true,
				locale, originURI);

		boolean successful = result.getBoolean("isSuccessful");
		if (!successful) {
			result.remove("schemaArray");
			return result;
		}

		NSSchema[] schemas = (NSSchema[]) result.get("schemaArray");
		result.remove("schemaArray");
		// DTD conversion turns off every option: no part name, no NCName decoding, no merging, no
		// type documents and no registration.
		Values convResult = _internalConvert(ns, pkg, ifcName,
				recordName, nullString, attrPrefix,
				schemas, rootElement, locale, false, false, false, false, null,
				null, null, false, null, false, false, false, false, false,false,false,false, originURI);
		result.copyFrom(convResult);
		return result;
	}

	public static final synchronized Values convert(Namespace ns,
			NSPackage pkg,
			String ifcName,
			String recordName,
			String attrPrefix,
			String dtdString,
			QName rootElement,
			Locale locale,
			boolean optimizeForBase64Binary, String originURI)
			throws IOException, WMDocumentException, Exception {

		// This overload is synchronized so that it reads the static merge field under the same
		// lock its mergeAtRuntime caller holds; the lock is reentrant, so that nested call does
		// not block.
		Values result = DTDCompiler.compile(ns, pkg, NSName.create(ifcName,
				NODE_PREFIX + recordName), nullString, dtdString, false, true,
				locale, originURI);

		boolean successful = result.getBoolean("isSuccessful");
		if (!successful) {
			result.remove("schemaArray");
			return result;
		}

		NSSchema[] schemas = (NSSchema[]) result.get("schemaArray");
		result.remove("schemaArray");
		Values convResult = _internalConvert(ns, pkg, ifcName,
				recordName, nullString, attrPrefix,
				schemas, rootElement, locale, false, false, merge, false, null,
				null, null, false, null, false, false,false, false, false,
				optimizeForBase64Binary,
				false, // namedTextFields,
				false, originURI); // leadingTextFields
		result.copyFrom(convResult);
		return result;
	}

	/**
	 * Base type whose presence in a complex type's hierarchy marks it as a SOAP-encoded array in
	 * _internalConvertFromType.
	 */
	static final QName SOAP_ARRAY = QName.create(
			"http://schemas.xmlsoap.org/soap/encoding/", "Array");
	/**
	 * Attribute whose presence marks a complex type with no recorded hierarchy as a SOAP-encoded
	 * array.
	 */
	static final QName SOAP_ARRAY_TYPE = QName.create(
			"http://schemas.xmlsoap.org/soap/encoding/", "arrayType");

	/**
	 * Runs one conversion: it configures a fresh Context, builds the top record, optionally
	 * generates extra type documents, and registers everything through formalize. Errors reach the
	 * caller in two ways. Problems recorded in the Context produce isSuccessful "false" plus an
	 * "errors" array, and thrown exceptions propagate after the schemas are deleted. In both cases
	 * the finally block fills the status keys.
	 */
	private static final Values _internalConvert(Namespace ns,
			NSPackage pkg,
			String ifcName,
			String recordName,
			String partName,
			String attrPrefix,
			NSSchema[] schemas,
			QName rootElement,
			Locale locale,
			boolean genFromType,
			boolean useNCName,
			boolean merge,
			boolean createDocsForTypes,
			String universalNs,
			IData userDefinedURIReferencePrefixPairs,
			QName[] roots,
			boolean genAllEltRefs,
			String schemaDomain,
			boolean register,
			boolean compliant,
			boolean lax,
			boolean preserve,
			boolean genAllTypes,
			boolean optimizeForBase64Binary,
			boolean namedTextFields,
			boolean leadingTextFields, String originURI)
			throws Exception {
		Values result = new Values();

		Context context = new ContextImpl();
		try {
			context.setInterfaceName(ifcName);
			context.setRecordName(recordName);
			context.setNamespace(ns);
			context.setNSPackage(pkg);
			context.setAttributePrefix(attrPrefix);
			context.setLocale(locale);
			context.setSchemas(schemas);
			context.setUseNCNameDecoder(useNCName);
			context.setCreateDocsForTypes(createDocsForTypes);
			context.setUserDefinedURIReferencePrefixPairs(userDefinedURIReferencePrefixPairs);
			context.setCreateAllElementRefsAsDocs(genAllEltRefs);
			context.setSchemaDomain(schemaDomain);
			context.setGenAllTypes(genAllTypes);
			
            // "*" as root element means every element of the first schema
            if (rootElement != null && rootElement.equals(QName.create(null, "*")) ) {
                // The "*" wildcard expands to every element QName of the first schema only;
                // schemas after index 0 contribute no roots.
                roots = schemas[0].getQNamesOfElements();
            } 
			
			// Marker substrings in the record name switch options on but never off. For example,
			// recordName "order_RDT_SC_" forces both doc-type registration and schema compliance,
			// whatever the caller passed.
			register |=recordName.contains("_RDT_");
			context.setRegisterDoctypes(register);
			if (register) {
				// Each registering conversion gets its own freshly generated doc-type domain, so
				// two runs never share one.
				String domain = UUID.generate();
				context.setDocTypeDomain(domain);
			}
			
			if (recordName.contains("_SC_")) compliant =true;
			if (recordName.contains("_LX_")) lax =true;
			if (recordName.contains("_PT_")) preserve =true;
			
			context.setSchemaCompliant(compliant);
			context.setTextPreserved(preserve);
			context.setLaxProcessing(lax);
			context.setLeadingText(leadingTextFields);
			context.setNamedText(namedTextFields);
           
			context.setGenerateXOPObjectForBase64Binary(optimizeForBase64Binary);

			// The top record is added to the Context before any field is built, so
			// namespaceRecords always includes it and formalize registers it with the rest.
			NSRecord top = new NSRecord(ns);
			top.setNSName(NSName.create(ifcName, recordName));
			top.setPackage(pkg);
			context.addNamespaceRecord(top);
			top.setSchemaDomain(context.getSchemaDomain());
			top.setClosed(false);
			top.setNillable(true);
			if (compliant)
				top.setModelType(2);
			// Only the part name is decoded here; root element QNames are used as given.
			if (useNCName && partName != null) {
				partName = NCName.decode(partName);
			}

			// Set repeatingQNames based on analysis of the schema structure.
			WmElement element = null;

			HashSet repeatingQNames = new HashSet();
			// Built before either conversion path runs, so record creation, genExtended and
			// createStarDocTypeFields all see the same derivation data.
			context.buildTypeDerivationMap();

			if (genFromType) {
				_internalConvertFromType(context, repeatingQNames, top, ns,
						partName, schemas, universalNs, rootElement);
			} else {
				_internalConvertFromElement(context, repeatingQNames, top, ns,
						partName, schemas, universalNs, rootElement, roots);
			}

			if (context.isSuccessful()) {
				// Extra type documents come only after the root conversion succeeded. genAll
				// covers every complex type, while genExtended covers only the types that extend
				// ones already generated.
				if (context.createDocsForTypes()) {
					if (context.genAllTypes()) {					
						genAll(context, ns, schemas);
					} else {
						genExtended(context, ns, schemas);
					}
				    // Fetched after type generation so the "*doctype" fields also land on records
				    // that genAll or genExtended just added.
				    NSRecord[] records = context.namespaceRecords();
					if (context.registerDoctypes()) {
						createStarDocTypeFields(records, context);
					}
				}

				result.put("prefixURIReferencePairs",
						context.getPrefixURIReferencePairs());

				result.put("usedPrefixURIPairs",
						context.getUsedPrefixURIPairs());
				NSRecord[] records = context.namespaceRecords();
				result.put(NS_RECORDS, records);
				// Called with namespaceRecords again rather than the local array, so it sees the
				// same records after any additions. A failure recorded in the Context during
				// registration causes the compiled schemas to be deleted.
				formalize(ns, context.namespaceRecords(), context, merge, originURI);
				if (!context.isSuccessful()) {
					delete(ns, schemas);
				} else {
					result.put("schemaArray", schemas);
				}
			} else {
				delete(ns, schemas);
			}
		} catch (LocalizedException ex) {
			// The localized message is recorded as a content-type recursion error before
			// rethrowing, so the finally block still reports isSuccessful "false" with that error.
			context.addError(ConverterMessageBundle.CONTENT_TYPE_RECURSION, ex
					.getLocalizedMessage());
			delete(ns, schemas);
			throw ex;
		} catch (Exception ex) {
			delete(ns, schemas);
			throw ex;
		} finally {
			// getErrors returning null means no errors were recorded; any non-null array, even one
			// caused only by registration, marks the run as failed.
			IData[] errors = context.getErrors();
			if (errors != null) {
				result.put("isSuccessful", "false");
				result.put("errors", errors);
			} else {
				result.put("isSuccessful", "true");
			}

			IData[] warnings = context.getWarnings();
			if (warnings != null) {
				result.put("converterWarnings", warnings);
			}
		}
		return result;
	}

	/**
	 * Adds one optional field to the top record for each root element, plus one for each
	 * non-abstract member of its substitution group. A missing root only records CONV-004 and the
	 * loop moves on, so the other roots are still converted.
	 */
	private static final void _internalConvertFromElement(Context context,
			HashSet repeatingQNames,
			NSRecord top,
			Namespace ns,
			String partName,
			NSSchema[] schemas,
			String universalNs,
			QName rootElement,
			QName[] roots) throws Exception {
		WmElement element = null;
		if (roots == null) {
			// With no explicit roots, the single rootElement is the only root; a null rootElement
			// here would fail at the toDisplayString or getNCName call.
			roots = new QName[] { rootElement };
		}
		for (int i = 0; i < roots.length; i++) {
			rootElement = roots[i];
			element = context.retrieveElement(rootElement);
			if (element == null && universalNs != null) {
				// Fallback lookup keeps only the local name and moves it into universalNs. For
				// example, a root {urn:a}Order not found as such is retried as {universalNs}Order.
				element = context.retrieveElement(QName.create(universalNs,
						rootElement.getNCName()));
			}

			if (element == null) {
				context.addError("CONV-004", new LocalizedMessage(
						ConverterMessageBundle.class,
						ConverterMessageBundle.MESSAGE_MISSING_ROOT_ELEMENT,
						""/* service name */, rootElement.toDisplayString()));
			} else {
				// Repeating QNames must be collected before createRecord, because record creation
				// reads them from the Context. The set accumulates across roots rather than being
				// reset for each one.
				element.collectRepeatingQNames(context, new HashSet(),
						repeatingQNames, schemas, new HashSet());

				if (context.isSuccessful()) {
					context.setRepeatingQNames(repeatingQNames);

					NSField nsf = null;
					// Abstract elements get no field of their own, but their substitution group
					// members are still added below.
					if (!element.isAbstract()) {
						context.setCurrentFlatModel(null);
						nsf = element.createRecord(CONTRACTOR, context);

						if (nsf == null) {
							// A null field skips the rest of this root, substitution group members
							// included.
							continue;
						}

						Util
								.setXmlNamespace(nsf, element.getQName()
										.getNamespaceName());
						nsf.setOptional(true);
						top.addField(nsf);
					}

					if (context.subsGroupsEnabled()) {
						Set<WmElement> substitutableElements = context
								.getElementsSubstitutableFor(element.getQName());

						// The head element's field is tagged with its substitution group name only
						// when at least one substitutable element exists.
						if (substitutableElements != null
								&& !substitutableElements.isEmpty()) {
							if (nsf != null) {
								nsf.setOptional(true);
								nsf
										.setSubstitutionGroupName(context
												.computeSubstitutionGroupName(element));
							}

							for (WmElement substitutableElement : substitutableElements) {
								if (substitutableElement.isAbstract()) {
									continue;
								}

								// nsf is reused for each member; the head's field is already in
								// top, so overwriting the variable loses nothing.
								nsf = substitutableElement.createRecord(
										CONTRACTOR, context);
								if (nsf == null) {
									continue;
								}

								nsf.setOptional(true);
								nsf
										.setSubstitutionGroupName(context
												.computeSubstitutionGroupName(substitutableElement));
								Util
										.setXmlNamespace(nsf,
												substitutableElement.getQName()
														.getNamespaceName());
								top.addField(nsf);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Builds a single field from a named type instead of an element. A complex type becomes either
	 * a SOAP-array field, a plain simple-content field or a record field. A type found only as a
	 * simple type becomes a plain field. If neither lookup finds the type, nothing is added and no
	 * error is recorded.
	 */
	private static final void _internalConvertFromType(Context context,
			HashSet repeatingQNames,
			NSRecord top,
			Namespace ns,
			String partName,
			NSSchema[] schemas,
			String universalNs,
			QName rootElement) throws Exception {
		WmElement element = context.retrieveElement(rootElement);

		if (element == null && universalNs != null) {
			element = context.retrieveElement(QName.create(universalNs,
					rootElement.getNCName()));
		}

		// The type lookup uses rootElement as given; unlike the element lookup above, it has no
		// universalNs fallback.
		WmComplexType complexType = retrieveComplexType(ns, rootElement,
				schemas, context);

		if (complexType != null) {
			complexType.setSchemas(schemas);
			boolean useSoapArray = false;
			HashSet typeHierarchy = complexType.getTypeHeirarchy();

			// Without a recorded hierarchy, only the arrayType attribute can mark a SOAP array;
			// with one, only an entry that is the same SOAP_ARRAY instance does.
			if (typeHierarchy == null) {
				useSoapArray = complexType.getAttribute(SOAP_ARRAY_TYPE) != null;
			} else {
				Object[] hierarchy = typeHierarchy.toArray();

				for (int i = hierarchy.length - 1; i > -1; i--) {
					QName baseType = (QName) hierarchy[i];
					if (baseType == SOAP_ARRAY) {
						useSoapArray = true;
					}
				}
			}
			NSField nsf = null;
			WmElement wme = null;
			String fieldName = null;

			if (useSoapArray) {
				ContentType ct = null;
				Enumeration en = complexType.elements();
				// The first element of the array type's content model describes the items; any
				// further elements are not examined.
				if (en.hasMoreElements()) {
					wme = (WmElement) en.nextElement();
					fieldName = wme.getName();

					if (partName != null) {
						fieldName = partName;
					}
					ct = wme.getType();

					// 1: simple type content
					if (ct.getType() == 1) {
						// Dimensions come from the item element's default value, which for SOAP
						// arrays carries the array shape.
						int dim = Util.getDimensions(wme.getDefaultValue());
						if (context.isGenerateXOPObjectForBase64Binary()
								&& (wme.getQName() == BASE64BINARY_2000 || wme
										.getQName() == BASE64BINARY_2001)) {
							// XOP branch, taken only when the Context asks for XOP objects and the
							// item's QName is one of the two base64Binary constants.
							nsf = new NSField(ns, NSRecord.TYPE, fieldName,
									3, 0);
							nsf
									.setJavaWrapperType(13);
							Util.setDimensions(nsf, wme.getDefaultValue());
						} else {
							nsf = new NSField(ns, NSRecord.TYPE, fieldName,
									BuilderImpl
											.xsdTypeToFieldType(wme.getQName()),
									dim);

							// The simple type is cloned into the schema domain before being
							// attached, so the field does not share the schema's own type object.
							ct = SimpleTypeUtil.cloneSmartly(ns,
									(SimpleType) ct, context.getSchemaDomain());
							nsf.setContentType(ct);
							Util.setDimensions(nsf, wme.getDefaultValue());
						}
					} else {
						WmComplexType cct = (WmComplexType) ct;
						cct.getInternalType();
						// The item's complex type has its internal type overwritten before record
						// creation, which changes how that shared type object is converted from
						// here on.
						cct.setInternalType(10);
						wme.collectRepeatingQNames(context, new HashSet(),
								repeatingQNames, schemas, new HashSet());
						context.setRepeatingQNames(repeatingQNames);
						nsf = wme.createRecord(CONTRACTOR, context);
						Util.setDimensions(nsf, wme.getDefaultValue());
						Util.setSchemaTypeName(nsf, cct.getQName());
					}
					Util.setXmlNamespace(nsf, rootElement.getNamespaceName());
					// SOAP array encoding is flagged only for fields that came out with
					// dimensions; a zero-dimension item is treated as a plain field.
					if (nsf.getDimensions() != 0) {
						nsf.setSoapArrayEncodingUsed(true);
					}
				}
			} else {
				SimpleType simple = complexType.getSimpleType();
				Enumeration attributes = complexType.attributes();

				// Simple content counts as a plain field only without attributes; a simple type
				// carrying attributes falls through to a full record.
				if (simple != null
						&& (attributes == null || !attributes
								.hasMoreElements())) {
					fieldName = complexType.getName();
					if (partName != null) {
						fieldName = partName;
					}

					nsf = new NSField(ns, NSRecord.TYPE, fieldName,
							BuilderImpl.xsdTypeToFieldType(complexType
									.getQName()), 0);
					nsf.setContentType(simple);
				} else {
					complexType.collectRepeatingQNames(context,
							repeatingQNames, schemas);
					context.setRepeatingQNames(repeatingQNames);
					nsf = complexType.createRecord(CONTRACTOR, context);
					Util.setSchemaTypeName(nsf, complexType.getQName());
				}
				// Every non-array complex type is explicitly marked as not using SOAP array
				// encoding.
				nsf.setSoapArrayEncodingUsed(false);
			}

			// partName overrides the field name in every branch. A SOAP array type that declares
			// no item element gives no field.
			if (partName != null && nsf != null) {
				nsf.setName(partName);
			}
			if (nsf != null) {
				top.addField(nsf);
			}
		} else {
			SimpleType simpleType = retrieveSimpleType(ns, rootElement,
					schemas, context);
			if (simpleType != null) {
				// partName wins when given; otherwise the field is named after the simple type.
				String fieldName;
				if (partName != null) {
					fieldName = partName;

				} else {
					fieldName = simpleType.getName();
				}
				NSField nsf = new NSField(ns, NSRecord.TYPE, fieldName,
						BuilderImpl.xsdTypeToFieldType(simpleType.getQName()),
						0);
				nsf.setContentType(simpleType);
				top.addField(nsf);
			}
		}
	}

	/**
	 * Repeats until a pass adds nothing: each pass snapshots the generated types and builds
	 * records for types extending them that are not yet generated. If record creation adds new
	 * types to the generated set, the next pass picks up types that extend those. For example,
	 * with A generated, B extending A and C extending B, one pass yields B and a later pass yields
	 * C.
	 */
	private static void genExtended(Context context,
			Namespace ns,
			NSSchema[] schemas) {
		
		java.util.HashSet<QName> added=null;
		java.util.HashSet<QName>failed = null;
		
		do {
			
			java.util.HashSet<QName> alreadyGen = (java.util.HashSet)context.getGeneratedTypes().clone();
			Iterator<QName> agqn = alreadyGen.iterator();
			added = new java.util.HashSet();
			// The failed set is reset on every pass, so a type that produced no record is
			// attempted again in the next pass, which only runs when something was added.
			failed = new java.util.HashSet();
		    while (agqn.hasNext()) {
			    QName type = agqn.next();
			    java.util.HashSet<QName> extended = context.getExtended(type);
				if (extended == null) continue;
				Iterator<QName> exi = extended.iterator();
				while (exi.hasNext()) {
					QName extype = exi.next();
					if (alreadyGen.contains(extype)) continue;
					if (added.contains(extype)) continue;
					if (failed.contains(extype)) continue;
					
					WmComplexType complexType = retrieveComplexType(ns,
							extype, schemas, context);
					
					// A throwaway element typed by a reference to the extending type drives normal
					// record generation; only its side effects on the Context are kept, and the
					// field is used just to classify success.
					WmComplexTypeRef tr= new WmComplexTypeRef(null,extype);
					WmElement dummy = new WmElement("dummy");
					tr.setSchemas(schemas);
					tr.setOwner(complexType.getOwner());
					dummy.setOwner(complexType.getOwner());
					dummy.setType(tr);
					NSField nsf = dummy.createRecord(CONTRACTOR, context);
					// 2: record field
					if (nsf.getType() == 2) {
						added.add(extype);
					} else {
						failed.add(extype);
					}
				}
		    }
		} while (added.size() != 0);
	}
	
	/**
	 * Generates a document for every complex type of every schema in the Context that has not been
	 * generated yet, using the same dummy-element technique as genExtended.
	 */
	private static void genAll(Context context,
			Namespace ns,
			NSSchema[] schemas) {
		Name.create("anyType");

		for (int i = 0; i < context.getSchemas().length; i++) {

			Schema s = context.getSchemas()[i];
			// Types not marked as complex content are skipped, so simple types produce no
			// documents here.
			Enumeration e = s.types();
			while (e.hasMoreElements()) {
				ContentType ct = (ContentType) e.nextElement();
				// 2: complex type content
				if (ct.getType() != 2)
					continue;
				WmComplexType wmct = (WmComplexType) ct;
				QName us = wmct.getQName();

				// skip types already generated
				if (context.getGeneratedTypes().contains(us))
					continue;

				WmComplexTypeRef tr= new WmComplexTypeRef(null,us);
				WmElement dummy = new WmElement("dummy");
				tr.setSchemas(schemas);
				tr.setOwner(wmct.getOwner());
				dummy.setOwner(wmct.getOwner());
				dummy.setType(tr);
				dummy.createRecord(CONTRACTOR, context);
			}
		}
	}

	/**
	 * Adds an optional, non-nillable "*doctype" field to each record that has a schema type. Its
	 * string options are the doc types that instances may take: the record's own doc type when its
	 * type is derived, then one per extending type with a known doc type. For example, a Base
	 * record with extensions Ext1 and Ext2 gets the options Ext1 and Ext2.
	 */
	private static void createStarDocTypeFields(NSRecord[] records,
			Context context) {
		for (int i = 0; i < records.length; i++) {
			NSRecord rec = records[i];
			QName stn = rec.getSchemaTypeName();
			if (stn != null) {
				ArrayList<String> al= new ArrayList();
				if (context.isDerivedType(stn))
					al.add(context.getDocTypeForSchemaType(stn).toString());
				java.util.HashSet<QName> derivedList = context.getExtended(stn);
				if (derivedList != null) {
					Iterator<QName> iq = derivedList.iterator();
                    while (iq.hasNext()) {
                    	QName qt = iq.next();
                    	NSName dtn = context.getDocTypeForSchemaType(qt);    					
                    	// Extending types that never got a doc type are skipped rather than added
                    	// as a null option.
                    	if (dtn == null) continue;
    					al.add(dtn.toString());
                    }
				}
				// Records whose type is neither derived nor extended get no "*doctype" field.
				if (al.size()>0) {
                    String[] opts = new String[al.size()];
        			NSField star = new NSField(rec.getNamespace(), NSRecord.TYPE, "*doctype",1, 0);
					star.setNillable(false);
					opts = al.toArray(opts);
					star.setStringOptions(opts);
					star.setOptional(true);
					rec.addField(star);
				}
			}
		}
	}
    
	/**
	 * Finds a complex type by QName. A namespaced name is resolved through the schema registry
	 * within the Context's schema domain, and the first NSSchema node defining the local name
	 * wins. A name without a namespace is searched only among supplied schemas that have no target
	 * namespace. As a side effect, a match copies its schema's URI-reference prefix pairs into the
	 * Context.
	 */
	private static final WmComplexType retrieveComplexType(Namespace ns,
			QName rootElement, NSSchema[] schemaArray,
			Context context) {
		String xmlns = rootElement.getNamespace();
		WmComplexType complexType = null;
		NSSchema schema = null;

	
		Name nsn = rootElement.getNamespaceName();
		// The compiler's default-namespace marker is compared by identity and counts as no
		// namespace, so the search goes through the local schema array rather than the registry.
		if ( nsn == XSDCompiler.WEBM_DEFAULT_NAMESPACE) {
			xmlns = null;
		}
		

		if (xmlns != null) {
			NSName[] qnames = SchemaRegistry.resolve(xmlns, context.getSchemaDomain());

			if (qnames != null) {
				for (int index = 0; index < qnames.length; index++) {
					NSNode node = ns.getNode(qnames[index]);

					if (node != null) {
						if (node.getNodeTypeObj().equals(NSSchema.TYPE)) {
							schema = (NSSchema) node;
							complexType = (WmComplexType) schema
									.getComplexType(rootElement.getNCName());

							if (complexType != null) {
								break;
							}
						}
					}
				}
			}
		} else {
			if (schemaArray != null) {
				for (int i = 0; i < schemaArray.length; i++) {
					if (schemaArray[i].getTargetNamespace() == null) {
						complexType = (WmComplexType) schemaArray[i]
								.getComplexType(rootElement.getNCName());
						if (complexType != null) {
							schema = schemaArray[i];
							break;
						}
					}
				}
			}
		}

		if (complexType != null) {
			context.setURIReferencePrefixPairs(schema
					.getURIReferencePrefixPairs());
		}

		return complexType;
	}

	/**
	 * Mirrors retrieveComplexType for simple types, with one difference: a type found through the
	 * registry is returned as a reference to the schema node that defines it, created through
	 * DatatypeFactory, rather than as the schema's own object.
	 */
	private static final SimpleType retrieveSimpleType(Namespace ns,
			QName typeName, NSSchema[] schemaArray,
			Context context) {
		String xmlns = typeName.getNamespace();
		SimpleType simpleType = null;
		NSSchema schema = null;
		
		Name nsn = typeName.getNamespaceName();
		if ( nsn == XSDCompiler.WEBM_DEFAULT_NAMESPACE) {
			xmlns = null;
		}
		

		if (xmlns != null) {
			NSName[] qnames = SchemaRegistry.resolve(xmlns, context.getSchemaDomain());

			if (qnames != null) {
				for (int index = 0; index < qnames.length; index++) {
					NSNode node = ns.getNode(qnames[index]);

					if (node != null) {
						if (node.getNodeTypeObj().equals(NSSchema.TYPE)) {
							schema = (NSSchema) node;
							simpleType = (SimpleType) schema
									.getSimpleType(typeName.getNCName());

							if (simpleType != null) {

								simpleType = (SimpleType) DatatypeFactory
										.createReference(ns,
												simpleType.getQName(), qnames[index],
												context.getSchemaDomain());
								break;
							}
						}
					}
				}
			}
		} else {
			if (schemaArray != null) {
				for (int i = 0; i < schemaArray.length; i++) {
					if (schemaArray[i].getTargetNamespace() == null) {
						simpleType = (SimpleType) schemaArray[i]
								.getSimpleType(typeName.getNCName());
						if (simpleType != null) {
							schema = schemaArray[i];
							break;
						}
					}
				}
			}
		}

		if (simpleType != null) {
			context.setURIReferencePrefixPairs(schema
					.getURIReferencePrefixPairs());
		}

		return simpleType;
	}

	/**
	 * Registers each record in order and records CONV-002 for duplicates that cannot be merged.
	 * Without merge, the first duplicate stops the loop and removes the records this call
	 * registered. NSException and other throwables only add CONV-003 and the loop continues.
	 * Records merged into existing ones are not in the rollback list, so a cleanup never undoes a
	 * merge.
	 */
	private static final void formalize(Namespace ns, NSRecord[] recordArray,
			Context context, boolean merge, String originURI) {
		ArrayList list = new ArrayList();
		boolean cleanup = false;
		boolean successful;

		for (int i = 0; i < recordArray.length; i++) {
			try {
			    recordArray[i].setOriginURI(originURI);
			    
			    // A non-null origin URI marks every record of this conversion as unmodifiable
			    // before registration.
			    if (originURI != null) {
			        // set non modifiable.
			        	recordArray[i].setModifiable(false);
			    }			                
				successful = ns.registerRecord(recordArray[i]);
				if (successful) {
					list.add(recordArray[i]);
				} else if (merge) {
					successful = mergeRecords(ns, recordArray[i], context);
				} else {
					cleanup = true;
				}

				if (!successful) {
					context.addError("CONV-002", new LocalizedMessage(
							ConverterMessageBundle.class, 
							ConverterMessageBundle.MESSAGE_DUPLICATE_RECORD,
							"", /* service name */
							recordArray[i].getNSName().toString()));
				}
				if (cleanup) {
					break;
				}
			} catch (NSException nse) {
				context.addError("CONV-003", new LocalizedMessage(
						ConverterMessageBundle.class, 
						ConverterMessageBundle.MESSAGE_ANGRY_SERVER,
						"",
						nse.getLocalizedMessage(context.getLocale())));
			} catch (Throwable t) {
				context.addError("CONV-003", new LocalizedMessage(
						ConverterMessageBundle.class, ConverterMessageBundle.MESSAGE_ANGRY_SERVER,
						"",
						t.getLocalizedMessage()));
			}
		}

		if (cleanup) {
			Iterator iter = list.iterator();
			while (iter.hasNext()) {
				NSRecord rec2 = (NSRecord) iter.next();
				try {
					// Rollback deletes only records that were newly registered; a failing delete
					// adds CONV-003 and the remaining records are still attempted.
					ns.deleteNode(rec2);
				} catch (NSException nse) {
					context.addError("CONV-003", new LocalizedMessage(
							ConverterMessageBundle.class,
							ConverterMessageBundle.MESSAGE_ANGRY_SERVER,
							"",
							nse.getLocalizedMessage(context.getLocale())));
				}
			}
		}
	}

	/**
	 * Merges the new record into the registered node of the same name and writes that node back.
	 * It returns false, so the caller reports a duplicate, when that name belongs to a node that
	 * is not a record.
	 */
	private static final boolean mergeRecords(Namespace ns, NSRecord record,
			Context context) {
		NSNode node = ns.getNode(record.getNSName());
		NSRecord existingRecord;

		if (!node.getNodeTypeObj().equals(NSRecord.TYPE)) {
			return false;
		}

		existingRecord = (NSRecord) node;
		existingRecord.mergeRecord(record);

		ns.putNode(existingRecord, true);

		return true;
	}

	private static final void put(Namespace ns, NSSchema[] schemaArray) {
		for (int i = 0; i < schemaArray.length; i++) {
			try {
				ns.makeNode(schemaArray[i]);
			} catch (NSException nse) {
				// ignored
			}
		}
	}

	/**
	 * Removes each compiled schema node, ignoring NSException so that one failing delete does not
	 * stop the others; a null array means there is nothing to delete.
	 */
	private static final void delete(Namespace ns, NSSchema[] schemaArray) {
		if (schemaArray == null) {
			return;
		}

		for (int i = 0; i < schemaArray.length; i++) {
			try {
				ns.deleteNode(schemaArray[i]);
			} catch (NSException nse) {
				// ignored
			}
		}
	}
}
