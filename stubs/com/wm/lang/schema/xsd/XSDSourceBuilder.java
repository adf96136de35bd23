/*
 * Stand-in for the host server's class of the same name: the schema sources of a schema text,
 * that text and the documents its imports, includes and redefines name by schemaLocation, each
 * URL once. A well-known schema (SOAP encoding, WSDL) is not read: it stands as its URL alone.
 */
package com.wm.lang.schema.xsd;

import com.wm.data.IData;
import com.wm.lang.schema.util.HashSet;
import com.wm.lang.wsdl.ISImportsResolver;
import com.wm.lang.xml.Document;
import com.wm.util.StringMatcher;
import com.wm.util.Streams;
import com.wm.util.URIParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XSDSourceBuilder {

	/** Schemas that are known without being read. */
	private static final StringMatcher[] WELL_KNOWN = {new StringMatcher("*/soap-encoding.xsd", true),
			new StringMatcher("http://schemas.xmlsoap.org/soap/encoding/", true),
			new StringMatcher("http://schemas.xmlsoap.org/wsdl/", true)};

	public static IData[] build(String url, InputStream in, HashSet xsdUrls, ISImportsResolver resolver,
			List<String> targetNamespaceList) throws Exception {
		List<IData> sources = new ArrayList<IData>();
		add(url, Streams.readFullyAndClose(in), xsdUrls, resolver, sources);
		return sources.toArray(new IData[sources.size()]);
	}

	private static void add(String url, byte[] text, HashSet xsdUrls, ISImportsResolver resolver, List<IData> sources)
			throws Exception {
		if (url != null && !xsdUrls.add(url))
			return;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Element schema = factory.newDocumentBuilder().parse(new ByteArrayInputStream(text)).getDocumentElement();
		XSDSource source = XSDSource.create(new String(text, "UTF-8"), 1, url);
		source.setUsage(url);
		if (schema.hasAttribute("targetNamespace"))
			source.setNamespace(schema.getAttribute("targetNamespace"));
		sources.add(source);
		for (Node child = schema.getFirstChild(); child != null; child = child.getNextSibling()) {
			String name = child.getLocalName();
			if (!(child instanceof Element) || !((Element) child).hasAttribute("schemaLocation")
					|| !("import".equals(name) || "include".equals(name) || "redefine".equals(name)))
				continue;
			String next = URIParser.getURL(url, ((Element) child).getAttribute("schemaLocation")).toString();
			boolean known = false;
			for (StringMatcher matcher : WELL_KNOWN)
				known |= matcher.match(next);
			if (!known)
				add(next, read(next, resolver), xsdUrls, resolver, sources);
			else if (xsdUrls.add(next)) {
				XSDSource wellKnown = XSDSource.create(null, 1, next);
				wellKnown.setUsage(next);
				sources.add(wellKnown);
			}
		}
	}

	private static byte[] read(String url, ISImportsResolver resolver) throws IOException {
		return resolver != null ? resolver.resolveImport(url)
				: Streams.readFullyAndClose(Document.getHostServices().getInputStream(url));
	}
}
