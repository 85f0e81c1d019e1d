/*
 * Tests the driver info screen. It shows a driver's fields and lets the user set a portrait from
 * the camera or the gallery; the picture is copied under files/portrait, confirmed in an ImgDialog
 * and uploaded to the server, which records its path and source. open builds a DriverBean from the
 * server's first driver and sets driver and activity. choose then plays the permission, popup and
 * activity-result steps and returns the copy. record reads fields of driver back under the data's
 * lock. A failed upload keeps the copy and shows a retry dialog that uploads it once the server
 * can be reached.
 */
package net.renvonia.cmsv6.view;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fenranor.iCarViewUS.R;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import net.renvonia.cmsv6.bean.DriverBean;
import net.renvonia.cmsv6.view.ui.ImgDialog;
import net.renvonia.testing.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DriverInfoActivityTest extends AppTestBase {

    private JsonObject driver;
    private DriverInfoActivity activity;

    /** Signs in and opens the first driver of the stand-in's data as its "info" extra. */
    private void open() throws Exception {
        signIn();
        synchronized (server.getData()) {
            driver = server.getData().getAsJsonArray("drivers").get(0).getAsJsonObject();
        }
        // Gson maps the bean's field named ID to the JSON key "id" and keeps every other field's
        // name, so the server's record deserializes directly.
        DriverBean bean = new GsonBuilder().setFieldNamingStrategy(f -> f.getName().equals("ID") ? "id" : f.getName())
                .create().fromJson(driver, DriverBean.class);
        activity = Robolectric.buildActivity(DriverInfoActivity.class, new Intent().putExtra("info", bean)).setup().get();
    }

    /**
     * The face-input row, the camera permission, then the chooser's camera or picture button; the test plays the
     * camera (a JPEG in the file it was given) or the gallery (a media store picture, or one that its provider gives
     * only as a stream). Returns the compressed copy.
     */
    private File choose(int button, boolean streamOnly) throws Exception {
        activity.findViewById(R.id.rl_face_input).performClick();
        ShadowActivity shadow = shadowOf(activity);
        // The row click must first request the camera permission. Robolectric shows no prompt, so
        // the test grants the permission and then delivers the grant result itself.
        assertEquals(Manifest.permission.CAMERA, shadow.getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(shadow.getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Once the grant arrives, the chooser popup must be showing.
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(button).performClick();

        // The button starts an activity for result; the test only reads that intent and answers it
        // later.
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        Intent result = new Intent();
        File picture;
        if (button == R.id.btn_pop_camera) {
            Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            // The camera intent names its output Uri in EXTRA_OUTPUT. The test writes the photo to
            // the file with that name in the app's external pictures directory.
            picture = new File(app().getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
        } else if (streamOnly) {
            // The content Uri has no file path behind it. The shadow resolver serves the file's
            // bytes only as a stream, so the screen has to copy from the stream.
            File file = picture = new File(app().getCacheDir(), "face.jpg");
            result.setData(Uri.parse("content://photos/face"));
            shadowOf(app().getContentResolver()).registerInputStreamSupplier(result.getData(), () -> {
                try {
                    return new FileInputStream(file);
                } catch (IOException e) {
                    // The supplier cannot throw checked exceptions, so an IOException is wrapped.
                    throw new UncheckedIOException(e);
                }
            });
        } else {
            assertEquals(Intent.ACTION_PICK, started.intent.getAction());
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, "face.jpg");
            // Inserts a row into the media store Uri given as the pick intent's data, then reads
            // its DATA column to get the file path Robolectric assigned.
            result.setData(app().getContentResolver().insert(started.intent.getData(), values));
            try (Cursor row = app().getContentResolver().query(result.getData(),
                    new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
                row.moveToFirst();
                picture = new File(row.getString(0));
            }
        }
        picture.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A 640×480 JPEG at quality 90 is written to wherever the chosen source expects the
            // picture.
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The original intent is passed back, so the result is matched to the request the screen
        // made.
        shadow.receiveResult(started.intent, Activity.RESULT_OK, result);

        assertTrue(ShadowDialog.getLatestDialog() instanceof ImgDialog && ShadowDialog.getLatestDialog().isShowing());
        // Only the camera's own file is deleted; a gallery picture stays.
        assertEquals(button == R.id.btn_pop_picture, picture.exists());
        // Exactly one copy is expected, named with the driver's id followed by an underscore.
        File[] copies = new File(app().getFilesDir(), "portrait").listFiles();
        assertEquals(1, copies.length);
        assertTrue(copies[0].getName().startsWith(driver.get("id").getAsInt() + "_"));
        return copies[0];
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String record(String key) {
        synchronized (server.getData()) {
            return driver.get(key).getAsString();
        }
    }

    @Test
    public void aPictureFromTheGalleryBecomesTheDriversPortrait() throws Exception {
        open();
        assertEquals(record("name"), text(R.id.tv_driver_info_name));
        assertEquals(record("licence"), text(R.id.tv_driver_info_licence));
        // In the time zone the test runs in, as the screen shows it.
        assertEquals(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault())
                .format(Instant.ofEpochMilli(driver.get("expiration").getAsLong())), text(R.id.tv_driver_info_expiration));

        File copy = choose(R.id.btn_pop_picture, false);
        // The bytes are read before confirming, because a successful upload deletes the copy.
        byte[] compressed = Files.readAllBytes(copy.toPath());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_img_confirm).performClick();
        // The copy being deleted marks the end of the upload.
        waitFor(() -> !copy.exists());
        assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
        // The server must have received exactly the bytes of the copy, stored under the copy's
        // file name.
        assertArrayEquals(compressed, server.getUploads().get(copy.getName()));
        assertEquals("upload/" + copy.getName(), record("portrait"));
        // A gallery picture is recorded with source "1"; the camera case expects "0".
        assertEquals("1", record("portraitSource"));
    }

    @Test
    public void aGalleryPictureWithoutAFilePathIsCopiedFromItsStream() throws Exception {
        open();
        File copy = choose(R.id.btn_pop_picture, true);
        assertTrue(copy.length() > 0);
    }

    @Test
    public void aFailedUploadOfACameraPhotoOffersTheRetry() throws Exception {
        open();
        File copy = choose(R.id.btn_pop_camera, false);
        String address = app().getServerAddress();
        int closedPort;
        // The socket is closed when the try block ends, which leaves a port that refuses
        // connections.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        app().setServerAddress("http://127.0.0.1:" + closedPort + "/");
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_img_confirm).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog retry = ShadowDialog.getLatestDialog();
        assertTrue(retry.isShowing());
        assertTrue(copy.exists());
        // After the failed upload, the copy is kept and nothing is recorded for the driver.
        assertEquals("", record("portrait"));

        // The platform is reachable again: the retry uploads the kept copy and records it.
        app().setServerAddress(address);
        ((AlertDialog) retry).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The retry uploads the kept copy and deletes it on success.
        waitFor(() -> !copy.exists());
        assertEquals("upload/" + copy.getName(), record("portrait"));
        assertEquals("0", record("portraitSource"));
    }
}
