/*
 * Stand-in for the host server's class of the same name: makes records.
 */
package com.wm.data;

public class IDataFactory {

	public static IData create() {
		return new BasicIData();
	}

	/** Rows of {key, value}. */
	public static IData create(Object[][] data) {
		IData result = new BasicIData();
		IDataCursor cursor = result.getCursor();
		for (Object[] row : data)
			cursor.insertAfter((String) row[0], row[1]);
		cursor.destroy();
		return result;
	}
}
