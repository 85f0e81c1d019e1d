/*
 * Stand-in: a small replacement for microlog4android's Level (microlog4android is not served by
 * any registry). Only the members the app calls; a level maps onto an android.util.Log priority.
 */
package com.google.code.microlog4android;

import android.util.Log;

public final class Level {
	public static final Level INFO = new Level(Log.INFO);

	private final int mPriority;

	private Level(int priority) {
		mPriority = priority;
	}

	/** The android.util.Log priority of this level. */
	public int getPriority() {
		return mPriority;
	}
}
