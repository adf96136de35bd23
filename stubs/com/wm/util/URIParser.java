/*
 * Stand-in for the host server's class of the same name: URL resolution.
 */
package com.wm.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;

public class URIParser {

	/** An absolute spec as it is, a relative one against base, a plain path without base as a file URL. */
	public static URL getURL(String base, String spec) throws MalformedURLException {
		if (spec.matches("[a-zA-Z][a-zA-Z0-9+.-]+:.*"))
			return new URL(spec);
		if (base != null)
			return new URL(getURL(null, base), spec);
		return new File(spec).getAbsoluteFile().toURI().toURL();
	}

	/** Resolves the "." and ".." segments of a path. */
	public static String normalize(String path) {
		LinkedList<String> segments = new LinkedList<String>();
		for (String segment : path.replace('\\', '/').split("/", -1)) {
			if (segment.equals("..") && !segments.isEmpty() && !segments.getLast().equals(".."))
				segments.removeLast();
			else if (!segment.equals("."))
				segments.add(segment);
		}
		StringBuilder sb = new StringBuilder();
		for (String segment : segments)
			sb.append(sb.length() > 0 || segment.isEmpty() ? "/" : "").append(segment);
		return sb.toString();
	}
}
