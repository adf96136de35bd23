/*
 * Stand-in for the host server's class of the same name: the DTD compiler. com.wutka's dtdparser
 * reads the DTD; the stand-in builds one NSSchema without namespace from it, with a global
 * element per element declaration.
 */
package com.wm.lang.schema.gen;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.ns.Namespace;
import com.wm.lang.schema.SimpleType;
import com.wm.lang.schema.WmComplexType;
import com.wm.lang.schema.WmElement;
import com.wm.util.QName;
import com.wm.util.Values;
import com.wutka.dtd.DTD;
import com.wutka.dtd.DTDAny;
import com.wutka.dtd.DTDAttlist;
import com.wutka.dtd.DTDAttribute;
import com.wutka.dtd.DTDCardinal;
import com.wutka.dtd.DTDChoice;
import com.wutka.dtd.DTDContainer;
import com.wutka.dtd.DTDDecl;
import com.wutka.dtd.DTDElement;
import com.wutka.dtd.DTDItem;
import com.wutka.dtd.DTDMixed;
import com.wutka.dtd.DTDName;
import com.wutka.dtd.DTDPCData;
import com.wutka.dtd.DTDParser;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Parses the DTD text with dtdparser; an IOException ends with isSuccessful false and one DTD-001
 * error. Otherwise it gathers the attribute lists by element name, then makes two passes over the
 * element declarations. The first pass gives each declaration a global element typed anyType,
 * string (only when it has no attributes) or an empty complex type. The second pass fills each
 * complex type with string attributes and with uses of those global child elements, which is why
 * every global must exist first. The result holds that one schema.
 */
public class DTDCompiler {

	private static final String XSD = "http://www.w3.org/2001/XMLSchema";

	public static Values compile(Namespace ns, NSPackage pkg, NSName schemaName, String url, String dtdString,
			boolean b1, boolean b2, Locale locale, String originURI) {
		Values result = new Values();
		DTD dtd;
		try {
			dtd = new DTDParser(new StringReader(dtdString)).parse();
		} catch (IOException e) {
			result.put("isSuccessful", "false");
			result.put("errors", new IData[] {IDataFactory.create(new Object[][] {{"code", "DTD-001"},
					{"message", e.getMessage()}})});
			return result;
		}
		NSSchema schema = new NSSchema(schemaName, null, IDataFactory.create());
		schema.setPackage(pkg);
		Map<String, List<DTDAttribute>> attributes = new HashMap<String, List<DTDAttribute>>();
		for (Object item : dtd.getItemsByType(DTDAttlist.class)) {
			DTDAttlist list = (DTDAttlist) item;
			if (!attributes.containsKey(list.getName()))
				attributes.put(list.getName(), new ArrayList<DTDAttribute>());
			for (DTDAttribute attribute : list.getAttribute())
				attributes.get(list.getName()).add(attribute);
		}
		List<?> elements = dtd.getItemsByType(DTDElement.class);
		// first the types of all elements, then the content of each, which uses the others
		for (Object item : elements) {
			DTDElement decl = (DTDElement) item;
			WmElement element = new WmElement(decl.getName(), QName.create((String) null, decl.getName()));
			List<DTDAttribute> attrs = attributes.get(decl.getName());
			DTDItem content = decl.getContent();
			if (content instanceof DTDAny)
				element.setType(new SimpleType(QName.create(XSD, "anyType")));
			else if (attrs == null && (content instanceof DTDPCData || isTextOnly(content)))
				element.setType(new SimpleType(QName.create(XSD, "string")));
			else
				element.setType(new WmComplexType(null, schema));
			schema.addElement(element);
		}
		for (Object item : elements) {
			DTDElement decl = (DTDElement) item;
			if (!(schema.getElement(decl.getName()).getType() instanceof WmComplexType))
				continue;
			WmComplexType type = (WmComplexType) schema.getElement(decl.getName()).getType();
			if (attributes.containsKey(decl.getName())) {
				for (DTDAttribute attribute : attributes.get(decl.getName())) {
					WmElement attr = new WmElement(attribute.getName(), QName.create((String) null, attribute.getName()));
					attr.setType(new SimpleType(QName.create(XSD, "string")));
					attr.setOccurs(DTDDecl.REQUIRED.equals(attribute.getDecl()) ? 1 : 0, 1);
					type.addAttribute(attr);
				}
			}
			DTDItem content = decl.getContent();
			if (content instanceof DTDPCData || content instanceof DTDMixed)
				type.setSimpleType(new SimpleType(QName.create(XSD, "string")));
			children(content, false, false, type, schema);
		}
		result.put("isSuccessful", "true");
		result.put("schemaArray", new NSSchema[] {schema});
		return result;
	}

	private static boolean isTextOnly(DTDItem content) {
		return content instanceof DTDMixed && ((DTDMixed) content).getItems().length == 1;
	}

	/** Adds the child elements; '?' '*' and choices make them optional, '*' '+' and mixed content a list. */
	private static void children(DTDItem item, boolean optional, boolean repeats, WmComplexType into, NSSchema schema) {
		DTDCardinal cardinal = item.getCardinal();
		optional |= DTDCardinal.OPTIONAL.equals(cardinal) || DTDCardinal.ZEROMANY.equals(cardinal);
		repeats |= DTDCardinal.ZEROMANY.equals(cardinal) || DTDCardinal.ONEMANY.equals(cardinal);
		if (item instanceof DTDName) {
			WmElement element = schema.getElement(((DTDName) item).getValue());
			if (element != null)
				into.addElement(element.use(optional ? 0 : 1, repeats ? -1 : 1));
		} else if (item instanceof DTDContainer) {
			boolean mixed = item instanceof DTDMixed;
			for (DTDItem child : ((DTDContainer) item).getItems())
				children(child, optional || mixed || item instanceof DTDChoice, repeats || mixed, into, schema);
		}
	}
}
