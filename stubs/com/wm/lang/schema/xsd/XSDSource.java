/*
 * Stand-in for the host server's class of the same name: the text of one schema document with
 * its URL, target namespace and usage, held as a record.
 */
package com.wm.lang.schema.xsd;

import com.wm.data.BasicIData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

public class XSDSource extends BasicIData {

	/** n is the number of documents the text holds: always one here. */
	public static XSDSource create(String source, int n, String url) {
		XSDSource xsd = new XSDSource();
		xsd.set("source", source);
		xsd.set("url", url);
		return xsd;
	}

	private String get(String key) {
		IDataCursor cursor = getCursor();
		String value = IDataUtil.getString(cursor, key);
		cursor.destroy();
		return value;
	}

	private void set(String key, String value) {
		IDataUtil.merge(IDataFactory.create(new Object[][] {{key, value}}), this);
	}

	public String getSource() {
		return get("source");
	}

	public String getURL() {
		return get("url");
	}

	public String getUsage() {
		return get("usage");
	}

	public void setUsage(String usage) {
		set("usage", usage);
	}

	public String getTargetNamespace() {
		return get("targetNamespace");
	}

	public void setNamespace(String namespace) {
		set("targetNamespace", namespace);
	}
}
