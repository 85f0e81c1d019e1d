package net.renvonia.cmsv6.util;

import android.content.Context;

/**
 * Phone and package helpers.
 */
public class PhoneUtil {

	/** 应用包名 (application id) */
	public static String getPackageName(Context context) {
		return context.getPackageName();
	}
}
