/*
 * Stand-in for the host server's class of the same name: a node of the namespace.
 */
package com.wm.lang.ns;

public class NSNode {

	private NSName name;
	private NSPackage pkg;
	private String originURI;
	private boolean modifiable = true;

	public NSName getNSName() {
		return name;
	}

	public void setNSName(NSName name) {
		this.name = name;
	}

	public void setPackage(NSPackage pkg) {
		this.pkg = pkg;
	}

	/** The kind of node, compared with equals against the TYPE of each node class. */
	public Object getNodeTypeObj() {
		return null;
	}

	public void setOriginURI(String originURI) {
		this.originURI = originURI;
	}

	public void setModifiable(boolean modifiable) {
		this.modifiable = modifiable;
	}

}
