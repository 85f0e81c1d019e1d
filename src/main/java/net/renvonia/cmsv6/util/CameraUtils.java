package net.renvonia.cmsv6.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Date;

import net.renvonia.common.util.DateUtil;

/**
 * Opens the system gallery or camera for a picture; the result comes back to the activity's
 * onActivityResult with the given request code.
 */
public class CameraUtils {

    /** FileProvider authority suffix; the provider is declared in the manifest. */
    public static final String FILE_PROVIDER_SUFFIX = ".fileprovider";

    /**
     * Lets the user pick an image from the gallery; the result's getData() is a MediaStore Uri.
     */
    public static void openSysDICM(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Starts the camera writing to a new file under the app's external Pictures directory.
     * The camera gets a content Uri of that file (file:// Uris may not leave the app).
     * @return the path of the file the camera writes
     */
    public static String openCamera(Activity activity, int requestCode) {
        File dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir, "IMG_" + DateUtil.dateSwitchStringEx(new Date()) + ".jpg");
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + FILE_PROVIDER_SUFFIX, file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivityForResult(intent, requestCode);
        return file.getAbsolutePath();
    }
}
