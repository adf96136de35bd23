/*
 * Stand-in for the host server's class of the same name: the keys of a packaged WSDL; the
 * packager names no member of it.
 */
package com.wm.lang.wsdl;

public interface WSDLKeys {
}
