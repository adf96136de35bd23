/*
 * Stand-in for the host server's class of the same name: what builds fields from schema types.
 */
package com.wm.lang.schema.conv;

public interface Builder {
}
