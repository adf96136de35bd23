/*
 * Stand-in for the host server's class of the same name: the server's error journal, one line on
 * standard error here.
 */
package com.wm.util;

import java.util.Arrays;

public class JournalLogger {

	public static void logError(int msgId, int facility, Object... args) {
		System.err.println("[" + facility + "." + msgId + "] " + Arrays.toString(args));
	}
}
