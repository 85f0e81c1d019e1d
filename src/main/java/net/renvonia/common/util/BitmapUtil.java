/*
 * Decodes a local image file, returning null for a null path, a missing or non-regular file, or
 * undecodable data.
 */
package net.renvonia.common.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * Bitmap helpers.
 */
public class BitmapUtil {

	/** 读取本地图片文件; 文件不存在或无法解码时返回 null */
	public static Bitmap getLocalBitmap(String path) {
		if (path == null || !new File(path).isFile()) {
			return null;
		}
		return BitmapFactory.decodeFile(path);
	}
}
