package net.renvonia.common.util;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.util.DisplayMetrics;

/**
 * Screen orientation and density helpers.
 */
public class Density {
	/** 应用的显示密度 (setDensity 时记录) */
	public static float density;
	public static float scaledDensity;
	public static int densityDpi;

	/** 应用默认竖屏 */
	public static void setDefaultAppOrientation(Activity activity) {
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	/** 记录当前的显示密度 */
	public static void setDensity(Activity activity) {
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		density = metrics.density;
		scaledDensity = metrics.scaledDensity;
		densityDpi = metrics.densityDpi;
	}

	/** 界面使用应用默认的显示密度 */
	public static void setDefault(Activity activity) {
		DisplayMetrics system = activity.getApplication().getResources().getDisplayMetrics();
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		metrics.density = system.density;
		metrics.scaledDensity = system.scaledDensity;
		metrics.densityDpi = system.densityDpi;
	}
}
