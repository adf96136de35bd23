/*
 * Stand-in for the host server's class of the same name: one document of a web service
 * descriptor's WSDL (type 1 is the base WSDL), with the URI it was read from and the location it
 * is served at.
 */
package com.wm.lang.wsdl;

public class WSDLSource {

	private final int type;
	private byte[] source;
	private String contextURI;
	private String locationURI;

	public WSDLSource(int type, byte[] source, String contextURI, String locationURI) {
		this.type = type;
		this.source = source;
		this.contextURI = contextURI;
		this.locationURI = locationURI;
	}

	public int getType() {
		return type;
	}

	public byte[] getSource() {
		return source;
	}

	public void setSource(byte[] source) {
		this.source = source;
	}

	public String getContextURI() {
		return contextURI;
	}

	public void setContextURI(String contextURI) {
		this.contextURI = contextURI;
	}

	public String getLocationURI() {
		return locationURI;
	}

	public void setLocationURI(String locationURI) {
		this.locationURI = locationURI;
	}
}
