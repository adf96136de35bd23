/*
 * Stand-in for the host server's class of the same name: a node name "interface:node", where the
 * interface is a dotted folder path.
 */
package com.wm.lang.ns;

public class NSName {

	private final String interfaceName;
	private final String nodeName;

	private NSName(String interfaceName, String nodeName) {
		this.interfaceName = interfaceName;
		this.nodeName = nodeName;
	}

	public static NSName create(String fullName) {
		int colon = fullName.lastIndexOf(':');
		return colon < 0 ? new NSName("", fullName)
				: new NSName(fullName.substring(0, colon), fullName.substring(colon + 1));
	}

	public static NSName create(String interfaceName, String nodeName) {
		return new NSName(interfaceName, nodeName);
	}

	public String getInterfaceName() {
		return interfaceName;
	}

	public String getNodeName() {
		return nodeName;
	}

	public boolean equals(Object o) {
		return o instanceof NSName && toString().equals(o.toString());
	}

	public int hashCode() {
		return toString().hashCode();
	}

	public String toString() {
		return interfaceName + ":" + nodeName;
	}
}
