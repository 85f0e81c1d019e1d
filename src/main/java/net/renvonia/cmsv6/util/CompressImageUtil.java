package net.renvonia.cmsv6.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

import net.renvonia.cmsv6.app.GViewerApp;

/**
 * Makes a smaller JPEG copy of a picture for upload, and deletes picture files.
 */
public class CompressImageUtil {

    private static final String TAG = "CompressImageUtil";

    /** Longest side of the copy, at most. */
    private static final int MAX_SIDE = 1280;
    private static final int JPEG_QUALITY = 80;
    private static final String DIR_NAME = "portrait";

    /**
     * Decodes sourcePath scaled down to at most 1280 px on its longest side and writes it as
     * JPEG to &lt;files dir&gt;/portrait/&lt;baseName&gt;.jpg.
     * @return the path of the copy (the file is missing when the source could not be decoded)
     */
    public static String saveBitmap(String sourcePath, String baseName) {
        File dir = new File(GViewerApp.app().getFilesDir(), DIR_NAME);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File target = new File(dir, baseName + ".jpg");

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(sourcePath, options);
        int sampleSize = 1;
        int longest = Math.max(options.outWidth, options.outHeight);
        while (longest / sampleSize > MAX_SIDE) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(sourcePath, options);
        if (bitmap == null) {
            Log.e(TAG, "saveBitmap: cannot decode " + sourcePath);
            return target.getAbsolutePath();
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(target);
            bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            bitmap.recycle();
        }
        return target.getAbsolutePath();
    }

    public static void deletePictureFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
    }
}
