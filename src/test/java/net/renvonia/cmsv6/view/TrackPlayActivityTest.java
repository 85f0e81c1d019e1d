package net.renvonia.cmsv6.view;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.fenranor.iCarViewUS.R;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import net.renvonia.cmsv6.app.GViewerApp;
import net.renvonia.testing.TabShadows;
import net.renvonia.testing.WebMap;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TrackPlayActivityTest extends TrackTestBase {

    /** The main screen's track tab, its web map loaded. */
    private TrackPlayActivity openTrackTab() {
        openMainWithWebMap().getTabHost().setCurrentTab(2);
        TrackPlayActivity play = (TrackPlayActivity) TabShadows.STARTED.get("track");
        WebMap.loadPage(play.findViewById(R.id.webview));
        return play;
    }

    @Test
    public void aSearchPlaysTheVehiclesPointsToTheEnd() throws Exception {
        TrackPlayActivity play = openTrackTab();
        WebView web = play.findViewById(R.id.webview);
        // The Google map chosen in the settings tab meanwhile applies from the next sign-in; this tab keeps its web map.
        app().setMapType(GViewerApp.MAP_TYPE_GOOGLE);

        // The span of the vehicle's first drive in the data's history, and the data's points in it; one of them
        // is a GPS jump (far from both neighbours), which playback drops.
        JsonObject drive = segments("TRUCK-01").get(0);
        String date = str(drive, "startTime").substring(0, 10);
        String beg = str(drive, "startTime").substring(11, 16), end = str(drive, "endTime").substring(11, 16);
        List<JsonObject> points = select("tracks", "gpsTime", "TRUCK-01", date + " " + beg + ":00", date + " " + end + ":59");
        List<JsonObject> jumps = jumps(points);
        assertEquals(1, jumps.size());
        int total = points.size() - jumps.size();

        search(play, R.id.track_iv_search, "TRUCK-01", date, beg, end);
        shadowOf(Looper.getMainLooper()).idle();
        play.findViewById(R.id.track_btn_speed).performClick();
        TextView status = play.findViewById(R.id.track_text_dev_status);
        waitFor(() -> status.getText().length() > 0);

        // Pause holds the position; play goes on.
        View playButton = play.findViewById(R.id.track_btn_play);
        playButton.performClick();
        String paused = status.getText().toString();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(paused, status.getText().toString());
        playButton.performClick();

        waitFor(() -> play.getString(R.string.track_finished).equals(ShadowToast.getTextOfLatestToast()));
        String last = str(points.get(points.size() - 1), "gpsTime");
        assertTrue(status.getText().toString().startsWith(total + "/" + total + "  " + last + "  "));
        List<String> urls = WebMap.urls(web);
        assertEquals(total, WebMap.count(urls, "javascript:trackPushPoint("));
        assertFalse(urls.stream().anyMatch(u -> u.contains(str(jumps.get(0), "mapJingDu"))));

        // Play after the end replays from the first point; stop removes the line.
        playButton.performClick();
        waitFor(() -> !status.getText().toString().startsWith(total + "/"));
        play.findViewById(R.id.track_btn_stop).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:trackDeleteTrack(1)", urls.get(urls.size() - 1));

        // A day without points: "no track".
        String nextDay = LocalDate.parse(date).plusDays(1).toString();
        assertTrue(select("tracks", "gpsTime", "TRUCK-01", nextDay, nextDay + " 23:59:59").isEmpty());
        search(play, R.id.track_iv_search, "TRUCK-01", nextDay, "00:00", "23:59");
        waitFor(() -> play.getString(R.string.track_search_null).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void playbackThatOvertakesTheLoadedPagesDrawsTheLaterPages() throws Exception {
        TrackPlayActivity play = openTrackTab();
        WebView web = play.findViewById(R.id.webview);
        // A day of 1100 points along a line: a page of 1000 and one of 100.
        String day = "2026-12-02";
        int total = 1100;
        synchronized (server.getData()) {
            JsonObject first = select("tracks", "gpsTime", "TRUCK-01", "", "~").get(0);
            for (int i = 0; i < total; i++) {
                JsonObject p = first.deepCopy();
                p.addProperty("jingDu", first.get("jingDu").getAsInt() + i * 100);
                p.addProperty("mapJingDu", String.format(Locale.US, "%.6f", p.get("jingDu").getAsInt() / 1e6));
                p.addProperty("gpsTime", String.format("%s %02d:%02d:%02d", day, i / 3600, i / 60 % 60, i % 60));
                server.getData().getAsJsonArray("tracks").add(p);
            }
        }
        search(play, R.id.track_iv_search, "TRUCK-01", day, "00:00", "23:59");
        shadowOf(Looper.getMainLooper()).idle();
        // Waits without letting the main looper run: the first page is not shown yet, so the second is not asked for.
        for (int i = 0; server.getRequestLines().stream().noneMatch(line -> line.contains("currentPage=1")); i++) {
            assertTrue("timed out", i < 1000);
            Thread.sleep(10);
        }
        // Holding the stand-in's request log keeps the second page back until playback has passed the first.
        TextView status = play.findViewById(R.id.track_text_dev_status);
        synchronized (server.getRequestLines()) {
            // A search on another tab meanwhile picks the next day; the second page stays on this one.
            Calendar next = (Calendar) app().getTrackDate().clone();
            next.add(Calendar.DAY_OF_MONTH, 1);
            app().setTrackDate(next);
            waitFor(() -> status.getText().length() > 0);
            while (!status.getText().toString().startsWith("1000/1000"))
                play.onPlayTrack();
        }
        waitFor(() -> {
            play.onPlayTrack();
            return play.getString(R.string.track_finished).equals(ShadowToast.getTextOfLatestToast());
        });
        assertTrue(status.getText().toString().startsWith(total + "/" + total));
        // The point the pages share is pushed with each of them.
        assertEquals(total + 1, WebMap.count(WebMap.urls(web), "javascript:trackPushPoint("));
    }

    /** Points more than 20000 units (0.02 degrees) away from both the point before and the point after. */
    private static List<JsonObject> jumps(List<JsonObject> points) {
        List<JsonObject> jumps = new ArrayList<>();
        for (int i = 1; i + 1 < points.size(); i++)
            if (far(points.get(i), points.get(i - 1)) && far(points.get(i), points.get(i + 1)))
                jumps.add(points.get(i));
        return jumps;
    }

    private static boolean far(JsonObject a, JsonObject b) {
        return Math.abs(a.get("jingDu").getAsInt() - b.get("jingDu").getAsInt()) > 20000
                || Math.abs(a.get("weiDu").getAsInt() - b.get("weiDu").getAsInt()) > 20000;
    }
}
