/*
 * Stand-in for the host server's class of the same name: a section number such as 2.1.3.
 */
package com.wm.lang.wsdl;

import java.util.ArrayList;
import java.util.List;

public class DeweyNumber {

	private final List<Integer> parts = new ArrayList<Integer>();

	public DeweyNumber() {
		parts.add(1);
	}

	public void increment() {
		parts.set(parts.size() - 1, parts.get(parts.size() - 1) + 1);
	}

	public void incrementSection() {
		parts.add(1);
	}

	public void decrementSection() {
		parts.remove(parts.size() - 1);
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Integer part : parts)
			sb.append(sb.length() > 0 ? "." : "").append(part);
		return sb.toString();
	}
}
