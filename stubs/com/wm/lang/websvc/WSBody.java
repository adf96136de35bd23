/*
 * Stand-in for the host server's class of the same name: the body of a request or response, the
 * document type it carries and the name of the document it was made from.
 */
package com.wm.lang.websvc;

public class WSBody {

	private final String docType;
	private final String originalDocName;

	public WSBody(String docType, String originalDocName) {
		this.docType = docType;
		this.originalDocName = originalDocName;
	}

	public String getDocType() {
		return docType;
	}

	public String getOriginalDocName() {
		return originalDocName;
	}
}
