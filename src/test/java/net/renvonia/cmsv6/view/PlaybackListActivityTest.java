/*
 * Checks the playback tab. A vehicle and a day are chosen through the search screen, and the file
 * list must then hold that vehicle's recordings for that day, in begin-time order, each with its
 * file, channel name and time span. One file is played until a frame appears, then stopped. A
 * vehicle with no recordings must show the no-data message and an empty list. openTab fills the
 * playback field, which every other helper uses.
 */
package net.renvonia.cmsv6.view;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenranor.iCarViewUS.R;
import com.google.gson.JsonObject;

import java.util.List;

import net.renvonia.testing.AppTestBase;
import net.renvonia.testing.TabShadows;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode draws real bitmaps, so the video frame shown can be read back.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaybackListActivityTest extends AppTestBase {
    private PlaybackListActivity playback;

    @Test
    public void aDayWithRecordingsListsThemInOrderAndPlaysOne() {
        openTab();
        List<JsonObject> expected = recordings("TRUCK-01");
        // The first ten characters of a yyyy-MM-dd HH:mm:ss begin time are its day, taken from the
        // earliest recording.
        String day = str(expected.get(0), "beginTime").substring(0, 10);
        // Recordings from other days are dropped, so the expected list holds only what a search
        // for that day should return.
        expected.removeIf(f -> !str(f, "beginTime").startsWith(day));
        // chnName lists the channel names separated by commas, and chn indexes into that list.
        String[] channels = str(vehicle("TRUCK-01"), "chnName").split(",");

        search("TRUCK-01", day);
        ListView list = playback.findViewById(R.id.playback_lv_files);
        // The list is filled after an answer from the server, so the test waits for it instead of
        // checking right away.
        waitFor(() -> list.getAdapter().getCount() > 0);
        assertFalse(shown(playback.findViewById(R.id.playback_tv_empty)));
        assertEquals(expected.size(), list.getAdapter().getCount());
        for (int i = 0; i < expected.size(); i++) {
            JsonObject f = expected.get(i);
            View item = list.getAdapter().getView(i, null, list);
            assertEquals(f.get("file").getAsString(), text(item, R.id.playback_item_tv_file));
            // "chn" counts from 0.
            assertEquals(playback.getString(R.string.playback_channel, channels[f.get("chn").getAsInt()]),
                    text(item, R.id.playback_item_tv_channel));
            assertEquals(playback.getString(R.string.playback_time, f.get("beginTime").getAsString(),
                    f.get("endTime").getAsString()), text(item, R.id.playback_item_tv_time));
            assertNotNull(((ImageView) item.findViewById(R.id.playback_item_iv_file)).getBackground());
        }

        // The second file is played, so the day must have at least two recordings.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertTrue(shown(playback.findViewById(R.id.playback_player)));
        assertEquals(expected.get(1).get("file").getAsString(), text(playback.getWindow().getDecorView(), R.id.playback_tv_playing));
        // The video shows as the first child of the container, an ImageView whose drawable is the
        // latest frame.
        ImageView video = (ImageView) ((FrameLayout) playback.findViewById(R.id.playback_video_container)).getChildAt(0);
        waitFor(() -> frame(video) != null);

        playback.findViewById(R.id.playback_btn_stop).performClick();
        // The main looper is run until idle so that the stop is handled before the player is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shown(playback.findViewById(R.id.playback_player)));
        assertNull(frame(video));
    }

    @Test
    public void aDayWithoutRecordingsShowsTheEmptyMessage() {
        openTab();
        assertTrue(recordings("PERSON-02").isEmpty());
        // The day comes from the first vehicle's recordings, so the server does have recordings
        // that day, only none for PERSON-02.
        String day = str(recordings(app().getVehiList().get(0).getVehiIDNO()).get(0), "beginTime").substring(0, 10);
        search("PERSON-02", day);
        TextView empty = playback.findViewById(R.id.playback_tv_empty);
        // The empty text changes from the search-first prompt to the no-data text once the answer
        // arrives.
        waitFor(() -> empty.getText().toString().equals(playback.getString(R.string.string_no_data)));
        assertTrue(shown(empty));
        assertEquals(0, ((ListView) playback.findViewById(R.id.playback_lv_files)).getAdapter().getCount());
    }

    private void openTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, signIn()).setup().get();
        // Tab 3 is the playback tab; TabShadows records the activity each tab started, under the
        // tab's name.
        main.getTabHost().setCurrentTab(3);
        playback = (PlaybackListActivity) TabShadows.STARTED.get("playback");
        assertEquals(playback.getString(R.string.playback_search_first),
                ((TextView) playback.findViewById(R.id.playback_tv_empty)).getText().toString());
    }

    /** Picks the vehicle and the day (yyyy-MM-dd) in TrackSearchActivity, as the track tab does. */
    private void search(String vehiIdno, String day) {
        search(playback, R.id.playback_iv_search, vehiIdno, day, null, null);
        assertEquals(playback.getString(R.string.playback_title_vehicle, str(vehicle(vehiIdno), "vehiName"), day),
                text(playback.getWindow().getDecorView(), R.id.playback_tv_title));
    }

    /** The stand-in data's recordings of the vehicle's devices, by begin time. */
    private List<JsonObject> recordings(String vehiIdno) {
        return select("recordings", "beginTime", vehiIdno, "", "~");
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Returns null when the view has no drawable, which is the case before the first frame and
     * after a stop.
     */
    private static Object frame(ImageView view) {
        BitmapDrawable d = (BitmapDrawable) view.getDrawable();
        return d == null ? null : d.getBitmap();
    }
}
