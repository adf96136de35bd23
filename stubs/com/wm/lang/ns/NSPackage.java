/*
 * Stand-in for the host server's class of the same name: the package that holds nodes.
 */
package com.wm.lang.ns;

public class NSPackage {
}
