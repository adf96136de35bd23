/*
 * Stand-in for the host server's class of the same name: a parsed XML document. The JDK's
 * namespace-aware DOM parser reads it; a document that does not parse is reported by completeLoad.
 */
package com.wm.lang.xml;

import com.wm.util.Streams;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

public class Document {

	/** What the host offers to read a resource. */
	public interface HostServices {
		InputStream getInputStream(String url) throws IOException;
	}

	private static final HostServices hostServices = new HostServices() {
		public InputStream getInputStream(String url) throws IOException {
			return new URL(url).openStream();
		}
	};

	private org.w3c.dom.Document dom;
	private Exception failure;

	/** encoding null lets the parser find it in the document. */
	public Document(InputStream in, String url, String encoding, boolean b1, boolean b2) throws IOException {
		InputSource source = new InputSource(new ByteArrayInputStream(Streams.readFullyAndClose(in)));
		source.setSystemId(url);
		parse(source);
	}

	public Document(String text, String url, String encoding, boolean b1, boolean b2) throws IOException {
		InputSource source = new InputSource(new java.io.StringReader(text));
		source.setSystemId(url);
		parse(source);
	}

	private void parse(InputSource source) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			dom = factory.newDocumentBuilder().parse(source);
		} catch (Exception e) {
			failure = e;
		}
	}

	public static HostServices getHostServices() {
		return hostServices;
	}

	public void completeLoad() throws WMDocumentException {
		if (failure != null)
			throw new WMDocumentException(failure.getMessage(), failure);
	}

	/** The root element; null when the document did not parse. */
	public Node getFirstElement() {
		return dom == null ? null : Node.wrap(dom.getDocumentElement());
	}

	public void appendGeneratedMarkup(StringBuffer sb) {
		if (dom != null)
			Node.markup(dom, sb);
	}
}
