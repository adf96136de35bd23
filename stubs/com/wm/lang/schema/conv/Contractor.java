/*
 * Stand-in for the host server's class of the same name: hands out the field builder.
 */
package com.wm.lang.schema.conv;

public class Contractor {

	public static Builder create() {
		return new BuilderImpl();
	}
}
