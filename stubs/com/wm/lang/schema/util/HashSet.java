/*
 * Stand-in for the host server's class of the same name: a set that keeps insertion order.
 */
package com.wm.lang.schema.util;

public class HashSet extends java.util.LinkedHashSet<Object> {
}
