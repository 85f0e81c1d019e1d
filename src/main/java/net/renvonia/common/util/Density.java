/*
 * Saves the application's display metrics once and later copies them onto an activity's metrics,
 * which undoes any per-activity density change. setDensity must run before setDefault, or zeros
 * are written.
 */
package net.renvonia.common.util;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.util.DisplayMetrics;

/**
 * Screen orientation and density helpers.
 */
public class Density {
	/** 应用原来的显示密度 (setDensity 时记录) */
	private static float density;
	private static float scaledDensity;
	private static int densityDpi;

	/** 应用默认竖屏 */
	public static void setDefaultAppOrientation(Activity activity) {
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	/** 第一次调用时记录应用原来的显示密度 */
	public static void setDensity(Activity activity) {
		// A zero density means nothing has been saved yet, so later calls keep the first values.
		if (density == 0) {
			DisplayMetrics metrics = activity.getApplication().getResources().getDisplayMetrics();
			density = metrics.density;
			scaledDensity = metrics.scaledDensity;
			densityDpi = metrics.densityDpi;
		}
	}

	/** 界面使用记录的应用显示密度 */
	public static void setDefault(Activity activity) {
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		metrics.density = density;
		metrics.scaledDensity = scaledDensity;
		metrics.densityDpi = densityDpi;
	}
}
