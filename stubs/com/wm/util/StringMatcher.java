/*
 * Stand-in for the host server's class of the same name: matches whole strings against a
 * pattern in which '*' stands for any run of characters.
 */
package com.wm.util;

import java.util.regex.Pattern;

public class StringMatcher {

	private final Pattern pattern;

	public StringMatcher(String pattern) {
		this(pattern, false);
	}

	public StringMatcher(String pattern, boolean ignoreCase) {
		StringBuilder regex = new StringBuilder();
		for (String part : pattern.split("\\*", -1)) {
			if (regex.length() > 0)
				regex.append(".*");
			regex.append(Pattern.quote(part));
		}
		this.pattern = Pattern.compile(regex.toString(), ignoreCase ? Pattern.CASE_INSENSITIVE : 0);
	}

	public boolean match(String s) {
		return pattern.matcher(s).matches();
	}
}
