/*
 * Stand-in for the host server's class of the same name: names that encode characters an XML
 * name may not hold as _xHHHH_.
 */
package com.wm.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NCName {

	private static final Pattern ESCAPE = Pattern.compile("_x([0-9A-Fa-f]{4})_");

	public static String decode(String s) {
		Matcher m = ESCAPE.matcher(s);
		StringBuffer sb = new StringBuffer();
		while (m.find())
			m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1), 16))));
		m.appendTail(sb);
		return sb.toString();
	}
}
