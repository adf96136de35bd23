/*
 * Stand-in for the host server's class of the same name: a cursor over the pairs of an IData.
 */
package com.wm.data;

public interface IDataCursor {

	void home();

	boolean first();

	boolean first(String key);

	boolean next();

	boolean next(String key);

	boolean last();

	String getKey();

	Object getValue();

	void setValue(Object value);

	void insertAfter(String key, Object value);

	boolean delete();

	void destroy();
}
