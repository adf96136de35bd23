/*
 * Stand-in for the host server's class of the same name: the WSDL packager's messages. {0} is the
 * service name, {1} the URL.
 */
package com.wm.lang.wsdl.resources;

import java.util.ListResourceBundle;

public class WSDMessageBundle extends ListResourceBundle {

	public static final String FILE_NOT_FOUND = "fileNotFound";
	public static final String UNABLE_TO_PARSE = "unableToParse";
	public static final String NOT_A_VALID_WSD = "notAValidWSD";

	protected Object[][] getContents() {
		return new Object[][] {
			{FILE_NOT_FOUND, "{0}File not found: {1}"},
			{UNABLE_TO_PARSE, "{0}Unable to parse: {1}"},
			{NOT_A_VALID_WSD, "{0}Not a valid WSD, wsdl:definitions expected: {1}"}};
	}
}
