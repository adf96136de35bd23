/*
 * Stand-in for the host server's class of the same name: the schema converter's messages.
 * {0} is the service name, {1} the argument.
 */
package com.wm.lang.schema.conv.resources;

import java.util.ListResourceBundle;

public class ConverterMessageBundle extends ListResourceBundle {

	public static final String CONTENT_TYPE_RECURSION = "CONV-001";
	public static final String MESSAGE_MISSING_ROOT_ELEMENT = "missingRootElement";
	public static final String MESSAGE_DUPLICATE_RECORD = "duplicateRecord";
	public static final String MESSAGE_ANGRY_SERVER = "angryServer";
	public static final String MESSAGE_RECURSION = "recursion";

	protected Object[][] getContents() {
		return new Object[][] {
			{MESSAGE_MISSING_ROOT_ELEMENT, "{0}Root element {1} is not in the schema"},
			{MESSAGE_DUPLICATE_RECORD, "{0}Record {1} already exists"},
			{MESSAGE_ANGRY_SERVER, "{0}The namespace refused the record: {1}"},
			{MESSAGE_RECURSION, "{0}Content type {1} contains itself"}};
	}
}
