/*
 * Stand-in for the host server's class of the same name: namespace names.
 */
package com.wm.lang.schema;

import com.wm.lang.schema.xsd.XSDCompiler;
import com.wm.util.Name;

public class W3CNamespaces {

	public static final Name WEBM_DEFAULT_NAMESPACE = XSDCompiler.WEBM_DEFAULT_NAMESPACE;
}
