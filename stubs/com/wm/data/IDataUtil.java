/*
 * Stand-in for the host server's class of the same name: helpers over records.
 */
package com.wm.data;

public class IDataUtil {

	/** The first value under key if it is a String, else null. */
	public static String getString(IDataCursor cursor, String key) {
		if (!cursor.first(key))
			return null;
		Object value = cursor.getValue();
		return value instanceof String ? (String) value : null;
	}

	/** Sets every pair of src in dst, replacing the first value of the same key, else appending. */
	public static void merge(IData src, IData dst) {
		if (src == null || dst == null)
			return;
		IDataCursor from = src.getCursor();
		IDataCursor to = dst.getCursor();
		while (from.next()) {
			if (to.first(from.getKey())) {
				to.setValue(from.getValue());
			} else {
				to.last();
				to.insertAfter(from.getKey(), from.getValue());
			}
		}
		from.destroy();
		to.destroy();
	}
}
