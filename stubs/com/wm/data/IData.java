/*
 * Stand-in for the host server's class of the same name: a record of key/value pairs.
 */
package com.wm.data;

public interface IData {

	IDataCursor getCursor();
}
