/*
 * Stand-in: a small replacement for microlog4android's PropertyConfigurator (microlog4android is
 * not served by any registry). Only the members the app calls. The replacement Logger writes to
 * android.util.Log, which needs no set-up, so there is nothing to configure.
 */
package com.google.code.microlog4android.config;

import android.content.Context;

public class PropertyConfigurator {
	private static final PropertyConfigurator INSTANCE = new PropertyConfigurator();

	private PropertyConfigurator() {
	}

	public static PropertyConfigurator getConfigurator(Context context) {
		return INSTANCE;
	}

	/** Nothing to read: log output always goes to android.util.Log. */
	public void configure() {
	}
}
