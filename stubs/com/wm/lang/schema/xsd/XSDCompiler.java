/*
 * Stand-in for the host server's class of the same name: the XML Schema compiler. Xerces' XML
 * Schema loader reads the sources; the stand-in builds one NSSchema per target namespace from
 * the model it gives, and registers them in the Namespace and the SchemaRegistry.
 */
package com.wm.lang.schema.xsd;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSException;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.ns.Namespace;
import com.wm.lang.schema.ContentType;
import com.wm.lang.schema.SchemaRegistry;
import com.wm.lang.schema.SimpleType;
import com.wm.lang.schema.WmComplexType;
import com.wm.lang.schema.WmElement;
import com.wm.lang.schema.util.HashSet;
import com.wm.util.Name;
import com.wm.util.QName;
import com.wm.util.Values;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.xerces.dom.DOMInputImpl;
import org.apache.xerces.impl.xs.XSImplementationImpl;
import org.apache.xerces.impl.xs.util.LSInputListImpl;
import org.apache.xerces.xs.XSAttributeDeclaration;
import org.apache.xerces.xs.XSAttributeUse;
import org.apache.xerces.xs.XSComplexTypeDefinition;
import org.apache.xerces.xs.XSConstants;
import org.apache.xerces.xs.XSElementDeclaration;
import org.apache.xerces.xs.XSLoader;
import org.apache.xerces.xs.XSModel;
import org.apache.xerces.xs.XSModelGroup;
import org.apache.xerces.xs.XSNamedMap;
import org.apache.xerces.xs.XSNamespaceItem;
import org.apache.xerces.xs.XSNamespaceItemList;
import org.apache.xerces.xs.XSObjectList;
import org.apache.xerces.xs.XSParticle;
import org.apache.xerces.xs.XSSimpleTypeDefinition;
import org.apache.xerces.xs.XSTerm;
import org.apache.xerces.xs.XSTypeDefinition;
import org.w3c.dom.DOMError;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;

/**
 * Keeps only the sources whose text contains the XML Schema namespace and loads them with a Xerces
 * XSLoader. Its resolver serves imports and includes from those same sources, matched by resolved
 * URL or, without a system id, by target namespace, and every error that is not a warning is
 * collected. Any error, or no model at all, ends with isSuccessful false. Otherwise a fresh
 * compiler builds one NSSchema per target namespace: the first is named schemaName, later ones get
 * a _1, _2 suffix, and prefixes come from the xmlns declarations found in the source text. Types
 * and elements are converted through a shared map of built definitions, so a global element or
 * complex type met again yields the same object and recursive types end. Each schema is then made
 * a node of the namespace, given the package and registered under its target namespace and the
 * schema domain.
 */
public class XSDCompiler {

	public static final Name WEBM_DEFAULT_NAMESPACE = Name.create("urn:default-namespace");

	static final String XSD = "http://www.w3.org/2001/XMLSchema";
	private static final Pattern TARGET_NAMESPACE = Pattern.compile("targetNamespace\\s*=\\s*[\"']([^\"']*)[\"']");
	private static final Pattern NS_DECL = Pattern.compile("xmlns:([\\w.-]+)\\s*=\\s*[\"']([^\"']*)[\"']");

	private final Map<String, NSSchema> schemas = new LinkedHashMap<String, NSSchema>();
	private final Map<Object, Object> built = new HashMap<Object, Object>();

	public static Values compile(Namespace ns, NSPackage pkg, NSName schemaName, IData[] xsdArray, boolean b1,
			boolean verbose, boolean b3, Locale locale, String schemaDomain, String originURI) {
		final List<XSDSource> sources = new ArrayList<XSDSource>();
		for (IData data : xsdArray) {
			XSDSource source = (XSDSource) data;
			if (source.getSource() != null && source.getSource().contains(XSD))
				sources.add(source);
		}
		final List<IData> errors = new ArrayList<IData>();
		XSLoader loader = new XSImplementationImpl().createXSLoader(null);
		loader.getConfig().setParameter("error-handler", new DOMErrorHandler() {
			public boolean handleError(DOMError error) {
				if (error.getSeverity() != DOMError.SEVERITY_WARNING)
					errors.add(IDataFactory.create(new Object[][] {{"code", error.getType()},
							{"message", error.getMessage()}}));
				return true;
			}
		});
		loader.getConfig().setParameter("resource-resolver", new LSResourceResolver() {
			public LSInput resolveResource(String type, String namespaceURI, String publicId, String systemId,
					String baseURI) {
				String url = systemId == null || baseURI == null ? systemId : URI.create(baseURI).resolve(systemId).toString();
				for (XSDSource source : sources) {
					if (url != null ? url.equals(source.getURL())
							: namespaceURI != null && namespaceURI.equals(targetNamespace(source)))
						return input(source);
				}
				return null;
			}
		});
		LSInput[] inputs = new LSInput[sources.size()];
		for (int i = 0; i < inputs.length; i++)
			inputs[i] = input(sources.get(i));
		XSModel model = inputs.length == 0 ? null : loader.loadInputList(new LSInputListImpl(inputs, inputs.length));
		if (model == null && errors.isEmpty())
			errors.add(IDataFactory.create(new Object[][] {{"code", "XSD-000"}, {"message", "No XML Schema document"}}));

		Values result = new Values();
		if (!errors.isEmpty()) {
			result.put("isSuccessful", "false");
			result.put("errors", errors.toArray(new IData[errors.size()]));
			return result;
		}
		NSSchema[] array = new XSDCompiler().build(model, sources, schemaName);
		for (NSSchema schema : array) {
			try {
				ns.makeNode(schema);
			} catch (NSException e) {
				// makeNode replaces a node of the same name
			}
			schema.setPackage(pkg);
			SchemaRegistry.register(schema.getTargetNamespace(), schemaDomain, schema.getNSName());
		}
		result.put("isSuccessful", "true");
		result.put("schemaArray", array);
		return result;
	}

	private static LSInput input(XSDSource source) {
		return new DOMInputImpl(null, source.getURL(), null, source.getSource(), null);
	}

	static String targetNamespace(XSDSource source) {
		if (source.getTargetNamespace() != null)
			return source.getTargetNamespace();
		Matcher m = TARGET_NAMESPACE.matcher(source.getSource());
		return m.find() ? m.group(1) : null;
	}

	/** One schema per target namespace, those of the sources first and in their order. */
	private NSSchema[] build(XSModel model, List<XSDSource> sources, NSName schemaName) {
		Map<String, IData> pairs = new LinkedHashMap<String, IData>();
		for (XSDSource source : sources) {
			String tns = String.valueOf(targetNamespace(source));
			if (!pairs.containsKey(tns))
				pairs.put(tns, IDataFactory.create());
			Matcher m = NS_DECL.matcher(source.getSource());
			while (m.find())
				IDataUtil.merge(IDataFactory.create(new Object[][] {{m.group(1), m.group(2)}}), pairs.get(tns));
		}
		XSNamespaceItemList items = model.getNamespaceItems();
		List<String> order = new ArrayList<String>(pairs.keySet());
		for (int i = 0; i < items.getLength(); i++) {
			String tns = String.valueOf(items.item(i).getSchemaNamespace());
			if (!order.contains(tns) && !XSD.equals(tns))
				order.add(tns);
		}
		for (String tns : order) {
			NSName name = schemas.isEmpty() ? schemaName
					: NSName.create(schemaName.getInterfaceName(), schemaName.getNodeName() + "_" + schemas.size());
			IData prefixes = pairs.containsKey(tns) ? pairs.get(tns) : IDataFactory.create();
			schemas.put(tns, new NSSchema(name, "null".equals(tns) ? null : tns, prefixes));
		}
		for (int i = 0; i < items.getLength(); i++) {
			XSNamespaceItem item = items.item(i);
			NSSchema schema = schemas.get(String.valueOf(item.getSchemaNamespace()));
			if (schema == null)
				continue;
			XSNamedMap types = item.getComponents(XSConstants.TYPE_DEFINITION);
			for (int j = 0; j < types.getLength(); j++) {
				XSTypeDefinition type = (XSTypeDefinition) types.item(j);
				schema.addType(type.getName(), type(type));
			}
			XSNamedMap elements = item.getComponents(XSConstants.ELEMENT_DECLARATION);
			for (int j = 0; j < elements.getLength(); j++)
				schema.addElement(element((XSElementDeclaration) elements.item(j)));
		}
		return schemas.values().toArray(new NSSchema[schemas.size()]);
	}

	private static QName qname(String namespace, String name) {
		return QName.create(namespace, name);
	}

	private WmElement element(XSElementDeclaration decl) {
		boolean global = decl.getScope() == XSConstants.SCOPE_GLOBAL;
		if (global && built.containsKey(decl))
			return (WmElement) built.get(decl);
		WmElement element = new WmElement(decl.getName(), qname(decl.getNamespace(), decl.getName()));
		if (global)
			built.put(decl, element);
		element.setAbstract(decl.getAbstract());
		element.setNillable(decl.getNillable());
		if (decl.getConstraintType() != XSConstants.VC_NONE)
			element.setDefaultValue(decl.getConstraintValue());
		XSElementDeclaration head = decl.getSubstitutionGroupAffiliation();
		if (head != null)
			element.setSubstitutionGroup(qname(head.getNamespace(), head.getName()));
		element.setOwner(schemas.get(String.valueOf(decl.getNamespace())));
		element.setType(type(decl.getTypeDefinition()));
		return element;
	}

	/** The named simple type itself, or for an anonymous one the named type it restricts. */
	private static SimpleType simple(XSTypeDefinition type) {
		while (type.getAnonymous())
			type = type.getBaseType();
		return new SimpleType(qname(type.getNamespace(), type.getName()));
	}

	private ContentType type(XSTypeDefinition definition) {
		if (definition.getTypeCategory() == XSTypeDefinition.SIMPLE_TYPE
				|| (XSD.equals(definition.getNamespace()) && "anyType".equals(definition.getName())))
			return simple(definition);
		if (built.containsKey(definition))
			return (ContentType) built.get(definition);
		XSComplexTypeDefinition ct = (XSComplexTypeDefinition) definition;
		WmComplexType type = new WmComplexType(ct.getAnonymous() ? null : qname(ct.getNamespace(), ct.getName()),
				schemas.get(String.valueOf(ct.getNamespace())));
		built.put(definition, type);
		HashSet hierarchy = new HashSet();
		for (XSTypeDefinition base = ct.getBaseType(); base != null && !base.getAnonymous()
				&& !(XSD.equals(base.getNamespace()) && "anyType".equals(base.getName())); base = base.getBaseType())
			hierarchy.add(qname(base.getNamespace(), base.getName()));
		XSTypeDefinition base = ct.getBaseType();
		boolean extension = ct.getDerivationMethod() == XSConstants.DERIVATION_EXTENSION
				&& base.getTypeCategory() == XSTypeDefinition.COMPLEX_TYPE && !hierarchy.isEmpty();
		type.setDerivation(extension ? qname(base.getNamespace(), base.getName()) : null,
				hierarchy.isEmpty() ? null : hierarchy);
		XSObjectList uses = ct.getAttributeUses();
		for (int i = 0; i < uses.getLength(); i++) {
			XSAttributeUse use = (XSAttributeUse) uses.item(i);
			XSAttributeDeclaration decl = use.getAttrDeclaration();
			WmElement attribute = new WmElement(decl.getName(), qname(decl.getNamespace(), decl.getName()));
			attribute.setType(simple(decl.getTypeDefinition()));
			attribute.setOccurs(use.getRequired() ? 1 : 0, 1);
			type.addAttribute(attribute);
		}
		if (ct.getContentType() == XSComplexTypeDefinition.CONTENTTYPE_SIMPLE)
			type.setSimpleType(simple(ct.getSimpleType()));
		else if (ct.getParticle() != null)
			particle(ct.getParticle(), false, false, type);
		return type;
	}

	/** Adds the elements of a particle; a choice makes its members optional. Wildcards are left out. */
	private void particle(XSParticle particle, boolean optional, boolean repeats, WmComplexType into) {
		optional |= particle.getMinOccurs() == 0;
		repeats |= particle.getMaxOccursUnbounded() || particle.getMaxOccurs() > 1;
		XSTerm term = particle.getTerm();
		if (term instanceof XSModelGroup) {
			XSModelGroup group = (XSModelGroup) term;
			XSObjectList particles = group.getParticles();
			for (int i = 0; i < particles.getLength(); i++)
				particle((XSParticle) particles.item(i), optional || group.getCompositor() == XSModelGroup.COMPOSITOR_CHOICE,
						repeats, into);
		} else if (term instanceof XSElementDeclaration) {
			into.addElement(element((XSElementDeclaration) term).use(optional ? 0 : 1, repeats ? -1 : 1));
		}
	}
}
