/*
 * Stand-in for the host server's class of the same name: the names of XML Schema's anyType.
 */
package com.wm.lang.schema.xsd;

import com.wm.util.QName;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class Expression {

	public static final Set<QName> ANY_TYPE_NAMES = new HashSet<QName>(Arrays.asList(
			QName.create("http://www.w3.org/2001/XMLSchema", "anyType"),
			QName.create("http://www.w3.org/2000/10/XMLSchema", "anyType")));
}
