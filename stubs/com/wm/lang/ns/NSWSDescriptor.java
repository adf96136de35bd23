/*
 * Stand-in for the host server's class of the same name: a web service descriptor node.
 */
package com.wm.lang.ns;

import javax.xml.namespace.QName;

import com.wm.lang.wsdl.WSDLSource;

public class NSWSDescriptor extends NSNode {

	private final int wsdType;
	private final WSDLSource[] externalSources;
	private final QName externalServiceName;
	private final boolean compatibilityMode;

	public NSWSDescriptor(NSName name, int wsdType, WSDLSource[] externalSources, QName externalServiceName,
			boolean compatibilityMode) {
		setNSName(name);
		this.wsdType = wsdType;
		this.externalSources = externalSources;
		this.externalServiceName = externalServiceName;
		this.compatibilityMode = compatibilityMode;
	}

	public int getWSDType() {
		return wsdType;
	}

	public WSDLSource[] getExternalWSDLSources() {
		return externalSources;
	}

	public QName getExternalServiceName() {
		return externalServiceName;
	}

	public boolean isCompatibilityModeEnabled() {
		return compatibilityMode;
	}
}
