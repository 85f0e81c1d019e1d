/*
 * Checks the video tab inside the main screen. It plays a vehicle's channels and compares each
 * frame with the pixels drawn on screen, then checks the files written by the snapshot and record
 * buttons, that sound and talkback exclude each other, and the PTZ panel. Further tests cover
 * privileges, choosing a vehicle, paging, maximising with a double tap and the landscape layout.
 * openVideoTab fills main, preview and group, which every helper uses. After each click the
 * helpers call settle, because the video group lays out its views only after a delay.
 */
package net.renvonia.cmsv6.view;

import android.content.res.Configuration;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenranor.iCarViewUS.R;
import com.google.gson.Gson;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.IntStream;

import net.renvonia.cmsv6.model.bd808.VehicleInfo;
import net.renvonia.testing.AppTestBase;
import net.renvonia.testing.TabShadows;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode makes drawing real, so a screenshot's pixels can be compared with the
 * frames.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewActivityTest extends AppTestBase {
    /**
     * Kept as the controller rather than the activity, so a configuration change can be sent to
     * the main screen.
     */
    private ActivityController<MainActivity> main;
    private PreviewActivity preview;
    /**
     * The video views, one child per channel slot; a page of views is the set of visible children.
     */
    private ViewGroup group;

    @Test
    public void theVideoTabPlaysTheVehicleChannelsAndTheBarDoesItsWork() throws Exception {
        openVideoTab("demo", "demo123", null);
        VehicleInfo first = app().getVehiList().get(0);
        assertEquals(first.getVehiName(), text(R.id.preview_tv_title));
        int chnCount = first.getChnCount();

        click(R.id.preview_btn_play);
        assertEquals(preview.getString(R.string.preview_stop), text(R.id.preview_btn_play));
        // Frames arrive from the server after a while, so the test waits until every channel's
        // view has one.
        waitFor(() -> framesShown(chnCount));
        Bitmap screen = screenshot();
        Set<Integer> colours = new HashSet<>();
        for (int i = 0; i < chnCount; i++) {
            // The pixel 8 px inside the view's bottom-right corner on screen must match the pixel
            // 2 px inside the frame's own corner.
            assertEquals(corner(frame(i)), pixelOfView(screen, i));
            colours.add(pixelOfView(screen, i));
        }
        // If two channels showed the same frames, two views would share a colour and the set would
        // be smaller than the channel count.
        assertEquals("each channel shows its own frames", chnCount, colours.size());

        // Snapshot: a PNG per playing channel with its frame.
        click(R.id.preview_btn_snapshot);
        assertEquals(preview.getString(R.string.preview_capture_save) + "gStorage/snapshot",
                ShadowToast.getTextOfLatestToast());
        File snapshots = new File(app().getExternalFilesDir(null), "gStorage/snapshot");
        // One snapshot file is written for each playing channel.
        assertEquals(chnCount, snapshots.list().length);
        // The file named after the video device number, then "_1_", holds the frame shown in the
        // first view.
        File[] pngs = snapshots.listFiles((d, n) -> n.startsWith(first.getVideoDevIdno() + "_1_") && n.endsWith(".png"));
        byte[] bytes = Files.readAllBytes(pngs[0].toPath());
        assertEquals(pixelOfView(screen, 0), corner(BitmapFactory.decodeByteArray(bytes, 0, bytes.length)));

        click(R.id.preview_btn_record);
        assertTrue(selected(R.id.preview_btn_record));
        // The second click stops the recording and saves one file per channel.
        click(R.id.preview_btn_record);
        assertFalse(selected(R.id.preview_btn_record));
        assertEquals(preview.getString(R.string.preview_record_save) + "gStorage/record", ShadowToast.getTextOfLatestToast());
        File[] records = new File(app().getExternalFilesDir(null), "gStorage/record").listFiles();
        assertEquals(chnCount, records.length);
        assertTrue(records[0].length() > 0);

        // Sound and talkback exclude each other.
        click(R.id.preview_btn_sound);
        assertTrue(selected(R.id.preview_btn_sound));
        click(R.id.preview_btn_talkback);
        assertTrue(selected(R.id.preview_btn_talkback));
        assertFalse(selected(R.id.preview_btn_sound));
        click(R.id.preview_btn_sound);
        assertTrue(selected(R.id.preview_btn_sound));
        assertFalse(selected(R.id.preview_btn_talkback));

        click(R.id.preview_btn_ptz);
        assertTrue(shown(preview.findViewById(R.id.preview_ptz_panel)) && selected(R.id.preview_btn_ptz));
        // The move is only clicked here; nothing checks what it sends.
        click(R.id.preview_ptz_left);
        click(R.id.preview_btn_ptz);
        assertFalse(selected(R.id.preview_btn_ptz));

        click(R.id.preview_btn_play);
        assertEquals(preview.getString(R.string.preview_play), text(R.id.preview_btn_play));
        for (int i = 0; i < chnCount; i++) {
            assertNull(frame(i));
        }
        // After a stop the views lose their frames and the first view draws black.
        assertEquals(Color.BLACK, pixelOfView(screenshot(), 0));
    }

    @Test
    public void theChosenVehicleIsShown() {
        openVideoTab("demo", "demo123", "DVR-03");
        assertEquals(str(vehicle("DVR-03"), "vehiName"), text(R.id.preview_tv_title));

        click(R.id.preview_tv_select);
        ShadowActivity.IntentForResult started = shadowOf(preview).getNextStartedActivityForResult();
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, started.intent).setup().get();
        ListView lv = list.findViewById(R.id.device_list_lv);
        // The row position is the vehicle's index in the app's vehicle list, which is also the
        // list's order.
        int pos = app().getVehiList().indexOf(app().findVehicleWithVehiIdno("PERSON-02"));
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
        assertTrue(list.isFinishing());
        // Pausing and resuming stand for the list closing over the video tab; settle then lets the
        // group lay out the new channel count.
        pauseAndResume(preview);
        settle();
        assertEquals(str(vehicle("PERSON-02"), "vehiName"), text(R.id.preview_tv_title));
        // Its one channel fills the group alone.
        assertArrayEquals(new int[]{0}, shownViews());
    }

    @Test
    public void withoutThePrivilegesNothingPlaysRecordsOrSounds() {
        openVideoTab("viewer", "viewer123", null);
        // The viewer account starts without privilege 621, so play is refused with a toast and
        // nothing is shown.
        assertFalse(app().checkPrivi("621"));
        click(R.id.preview_btn_play);
        assertEquals(preview.getString(R.string.no_privi), ShadowToast.getTextOfLatestToast());
        assertFalse(framesShown(1));
        assertEquals(preview.getString(R.string.preview_play), text(R.id.preview_btn_play));

        // With the view privilege the channel plays; the viewer still lacks 627, and without 622 there is no sound.
        app().priList.add(621);
        // Integer.valueOf makes remove drop the value 622; an int argument would remove by index.
        app().priList.remove(Integer.valueOf(622));
        assertFalse(app().checkPrivi("627"));
        click(R.id.preview_btn_play);
        waitFor(() -> framesShown(1));
        // Clearing the toasts makes sure the next check sees a toast from this click, not an older
        // one.
        ShadowToast.reset();
        click(R.id.preview_btn_record);
        assertEquals(preview.getString(R.string.no_privi), ShadowToast.getTextOfLatestToast());
        assertFalse(selected(R.id.preview_btn_record));
        ShadowToast.reset();
        click(R.id.preview_btn_sound);
        assertEquals(preview.getString(R.string.no_privi), ShadowToast.getTextOfLatestToast());
        assertFalse(selected(R.id.preview_btn_sound));
        // Stops the playing channel so nothing is left running after the test.
        click(R.id.preview_btn_play);
    }

    @Test
    public void pagingMaximiseAndLandscape() {
        openVideoTab("demo", "demo123", null);
        int chnCount = app().getVehiList().get(0).getChnCount();
        // The first vehicle's channels fill exactly one page: next from view 3 wraps to view 0
        // below, so it has 4.
        assertArrayEquals(range(0, chnCount), shownViews());
        click(R.id.preview_btn_next); // every channel fits on one page
        assertArrayEquals(range(0, chnCount), shownViews());

        // A double tap maximises the view and lets the screen turn; next and previous step through the channels.
        doubleTap(group.getChildAt(2));
        assertArrayEquals(new int[]{2}, shownViews());
        assertFalse(drawsFocusFrame(group.getChildAt(2)));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, main.get().getRequestedOrientation());
        // The double-tapped view took the focus: back in the grid it, not the first view, has the frame.
        doubleTap(group.getChildAt(2));
        assertTrue(drawsFocusFrame(group.getChildAt(2)) && !drawsFocusFrame(group.getChildAt(0)));
        // Maximised again, next and previous step one channel at a time and wrap: 3 goes to 0, and
        // 0 goes back to 3.
        doubleTap(group.getChildAt(2));
        click(R.id.preview_btn_next);
        assertArrayEquals(new int[]{3}, shownViews());
        assertFalse(drawsFocusFrame(group.getChildAt(3)));
        click(R.id.preview_btn_next);
        assertArrayEquals(new int[]{0}, shownViews());
        click(R.id.preview_btn_prev);
        assertArrayEquals(new int[]{chnCount - 1}, shownViews());

        // In landscape the video fills the screen.
        Configuration land = new Configuration(preview.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        main.configurationChange(land);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shown(preview.findViewById(R.id.preview_title_bar)));
        assertFalse(shown(preview.findViewById(R.id.preview_play_bar)));
        assertFalse(shown(main.get().getTabWidget()));

        // In landscape a double tap on the maximised view brings back the full grid and locks the
        // screen to portrait.
        doubleTap(group.getChildAt(chnCount - 1));
        assertArrayEquals(range(0, chnCount), shownViews());
        assertTrue(drawsFocusFrame(group.getChildAt(chnCount - 1)));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.get().getRequestedOrientation());

        // A vehicle with more channels than views on a page pages through them a page at a time, wrapping round.
        VehicleInfo many = new Gson().fromJson("{vehiIDNO:'BUS-10',vehiName:'Bus 10',videoDevIdno:'900010',chnCount:10}",
                VehicleInfo.class);
        app().getVehiList().add(many);
        app().setSelectDevIdno("BUS-10");
        // The new selection takes effect on resume, starting at the first page.
        pauseAndResume(preview);
        settle();
        click(R.id.preview_btn_next);
        assertArrayEquals(range(4, 8), shownViews());
        click(R.id.preview_btn_next);
        assertArrayEquals(range(8, 12), shownViews());
        // Next from the last page wraps to the first, and previous from the first wraps back to
        // the last.
        click(R.id.preview_btn_next);
        assertArrayEquals(range(0, 4), shownViews());
        click(R.id.preview_btn_prev);
        assertArrayEquals(range(8, 12), shownViews());
    }

    /** Signs in, opens the main screen (after MainActivity.switchPreview(devIdno) when given) and its video tab. */
    private void openVideoTab(String account, String password, String devIdno) {
        main = Robolectric.buildActivity(MainActivity.class, signIn(account, password)).setup();
        if (devIdno != null) {
            // switchPreview opens the video tab already showing that vehicle; otherwise tab 1 is
            // the video tab with the first vehicle.
            main.get().switchPreview(devIdno);
        } else {
            main.get().getTabHost().setCurrentTab(1);
        }
        preview = (PreviewActivity) TabShadows.STARTED.get("video");
        group = preview.findViewById(R.id.preview_video_group);
        settle();
    }

    /** VideoGroupLayout lays its views out 100 ms after a layout change. */
    private static void settle() {
        // 200 ms of simulated time covers the 100 ms layout delay with room to spare.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private void click(int id) {
        preview.findViewById(id).performClick();
        settle();
    }

    private String text(int id) {
        return ((TextView) preview.findViewById(id)).getText().toString();
    }

    private boolean selected(int id) {
        return preview.findViewById(id).isSelected();
    }

    private boolean framesShown(int count) {
        return IntStream.range(0, count).allMatch(i -> frame(i) != null);
    }

    private int pixelOfView(Bitmap screen, int index) {
        View v = group.getChildAt(index);
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // The location in the window plus the view's size, less 8, gives a point just inside the
        // bottom-right corner.
        return screen.getPixel(at[0] + v.getWidth() - 8, at[1] + v.getHeight() - 8);
    }

    private static int corner(Bitmap frame) {
        return frame.getPixel(frame.getWidth() - 2, frame.getHeight() - 2);
    }

    /** The frame the view shows, null when none. */
    private Bitmap frame(int index) {
        BitmapDrawable d = (BitmapDrawable) ((ImageView) group.getChildAt(index)).getDrawable();
        return d == null ? null : d.getBitmap();
    }

    /** Whether the view draws the yellow focus frame along its left edge. */
    private static boolean drawsFocusFrame(View v) {
        // The view is drawn into its own bitmap, so only its own drawing is tested, not what
        // overlaps it on screen.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        // x = 1 at half the height lies on the left edge, where the frame is drawn.
        return b.getPixel(1, v.getHeight() / 2) == 0xFFFFC107;
    }

    private int[] shownViews() {
        // Only VISIBLE children count; INVISIBLE and GONE views are both left out.
        return IntStream.range(0, group.getChildCount()).filter(i -> group.getChildAt(i).getVisibility() == View.VISIBLE).toArray();
    }

    private static int[] range(int from, int to) {
        return IntStream.range(from, to).toArray();
    }

    private static void doubleTap(View v) {
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        // Two taps at the centre, each 10 ms long, with the second starting 100 ms after the
        // first, so they arrive as a double tap.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 100, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 110, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /** The video tab as the screen shows it. */
    private Bitmap screenshot() {
        View root = preview.getWindow().getDecorView();
        // The decor view is drawn at its full size, so view locations in the window are also pixel
        // positions in the bitmap.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }
}
