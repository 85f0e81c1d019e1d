/*
 * Stand-in: a small replacement for microlog4android's Logger (microlog4android is not served by
 * any registry). Only the members the app calls; messages go to android.util.Log.
 */
package com.google.code.microlog4android;

import android.util.Log;

public class Logger {
	private final String mTag;

	Logger(String tag) {
		mTag = tag;
	}

	public void log(Level level, String message) {
		Log.println(level.getPriority(), mTag, String.valueOf(message));
	}

	public void trace(String message) {
		Log.v(mTag, String.valueOf(message));
	}
}
