/*
 * Stand-in for the host server's class of the same name: what the host hands the packager to
 * read imported documents from somewhere other than their URL.
 */
package com.wm.lang.wsdl;

import java.io.IOException;

public interface ISImportsResolver {

	/** The bytes of the document at the (normalized) URL. */
	byte[] resolveImport(String url) throws IOException;
}
