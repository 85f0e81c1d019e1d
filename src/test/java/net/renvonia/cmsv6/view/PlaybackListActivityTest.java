package net.renvonia.cmsv6.view;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenranor.iCarViewUS.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.renvonia.cmsv6.model.bd808.VehicleInfo;
import net.renvonia.testing.AppTestBase;
import net.renvonia.testing.TabShadows;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubs.platform.PlatformServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaybackListActivityTest extends AppTestBase {
    private PlaybackListActivity playback;

    @Test
    public void aDayWithRecordingsListsThemInOrderAndPlaysOne() {
        openTab();
        VehicleInfo truck = app().findVehicleWithVehiIdno("TRUCK-01");
        List<JsonObject> expected = recordings(truck);
        String day = expected.get(0).get("beginTime").getAsString().substring(0, 10);
        expected.removeIf(f -> !f.get("beginTime").getAsString().startsWith(day));
        expected.sort((a, b) -> a.get("beginTime").getAsString().compareTo(b.get("beginTime").getAsString()));

        search(truck, day);
        ListView list = playback.findViewById(R.id.playback_lv_files);
        waitFor(() -> list.getAdapter().getCount() > 0);
        assertFalse(shown(playback.findViewById(R.id.playback_tv_empty)));
        assertEquals(expected.size(), list.getAdapter().getCount());
        for (int i = 0; i < expected.size(); i++) {
            JsonObject f = expected.get(i);
            View item = list.getAdapter().getView(i, null, list);
            assertEquals(f.get("file").getAsString(), text(item, R.id.playback_item_tv_file));
            // "chn" counts from 0.
            assertEquals(playback.getString(R.string.playback_channel, truck.getChannelName(f.get("chn").getAsInt())),
                    text(item, R.id.playback_item_tv_channel));
            assertEquals(playback.getString(R.string.playback_time, f.get("beginTime").getAsString(),
                    f.get("endTime").getAsString()), text(item, R.id.playback_item_tv_time));
            assertNotNull(((ImageView) item.findViewById(R.id.playback_item_iv_file)).getBackground());
        }

        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertTrue(shown(playback.findViewById(R.id.playback_player)));
        assertEquals(expected.get(1).get("file").getAsString(), text(playback.getWindow().getDecorView(), R.id.playback_tv_playing));
        ImageView video = (ImageView) ((FrameLayout) playback.findViewById(R.id.playback_video_container)).getChildAt(0);
        waitFor(() -> frame(video) != null);

        playback.findViewById(R.id.playback_btn_stop).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shown(playback.findViewById(R.id.playback_player)));
        assertNull(frame(video));
    }

    @Test
    public void aDayWithoutRecordingsShowsTheEmptyMessage() {
        openTab();
        VehicleInfo person = app().findVehicleWithVehiIdno("PERSON-02");
        assertTrue(recordings(person).isEmpty());
        String day = recordings(app().getVehiList().get(0)).get(0).get("beginTime").getAsString().substring(0, 10);
        search(person, day);
        TextView empty = playback.findViewById(R.id.playback_tv_empty);
        waitFor(() -> empty.getText().toString().equals(playback.getString(R.string.string_no_data)));
        assertTrue(shown(empty));
        assertEquals(0, ((ListView) playback.findViewById(R.id.playback_lv_files)).getAdapter().getCount());
    }

    private void openTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, signIn()).setup().get();
        main.getTabHost().setCurrentTab(3);
        playback = (PlaybackListActivity) TabShadows.STARTED.get("playback");
        assertEquals(playback.getString(R.string.playback_search_first),
                ((TextView) playback.findViewById(R.id.playback_tv_empty)).getText().toString());
    }

    /** Picks the vehicle and the day (yyyy-MM-dd) in TrackSearchActivity, as the track tab does. */
    private void search(VehicleInfo vehicle, String day) {
        playback.findViewById(R.id.playback_iv_search).performClick();
        ShadowActivity.IntentForResult started = shadowOf(playback).getNextStartedActivityForResult();
        TrackSearchActivity search = Robolectric.buildActivity(TrackSearchActivity.class, started.intent).setup().get();
        ((Spinner) search.findViewById(R.id.track_search_sp_vehicle)).setSelection(app().getVehiList().indexOf(vehicle));
        search.findViewById(R.id.track_search_tv_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        int[] ymd = Arrays.stream(day.split("-")).mapToInt(Integer::parseInt).toArray();
        picker.updateDate(ymd[0], ymd[1] - 1, ymd[2]);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        search.findViewById(R.id.track_search_btn_ok).performClick();
        assertTrue(search.isFinishing());
        shadowOf(playback).receiveResult(started.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        assertEquals(playback.getString(R.string.playback_title_vehicle, vehicle.getVehiName(), day),
                text(playback.getWindow().getDecorView(), R.id.playback_tv_title));
    }

    /** The stand-in data's recordings of the vehicle's devices. */
    private static List<JsonObject> recordings(VehicleInfo vehicle) {
        JsonObject data = JsonParser.parseReader(new InputStreamReader(
                PlatformServer.class.getResourceAsStream("/platform-data.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        List<JsonObject> files = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("recordings")) {
            if (vehicle.hasDevice(e.getAsJsonObject().get("devIdno").getAsString())) {
                files.add(e.getAsJsonObject());
            }
        }
        return files;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static Object frame(ImageView view) {
        BitmapDrawable d = (BitmapDrawable) view.getDrawable();
        return d == null ? null : d.getBitmap();
    }
}
