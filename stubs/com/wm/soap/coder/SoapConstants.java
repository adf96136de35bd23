/*
 * Stand-in for the host server's class of the same name: SOAP namespaces.
 */
package com.wm.soap.coder;

import com.wm.util.Name;

public class SoapConstants {

	public static final Name SOAP_ENCODING_11_NS = Name.create("http://schemas.xmlsoap.org/soap/encoding/");
}
