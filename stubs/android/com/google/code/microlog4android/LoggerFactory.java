/*
 * Stand-in: a small replacement for microlog4android's LoggerFactory (microlog4android is not
 * served by any registry). Only the members the app calls.
 */
package com.google.code.microlog4android;

public class LoggerFactory {
	private static final Logger ROOT = new Logger("microlog");

	/** The root logger. */
	public static Logger getLogger() {
		return ROOT;
	}
}
