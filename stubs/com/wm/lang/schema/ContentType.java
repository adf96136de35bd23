/*
 * Stand-in for the host server's class of the same name: the content of an element, 1 simple or
 * 2 complex.
 */
package com.wm.lang.schema;

public abstract class ContentType {

	public abstract int getType();
}
