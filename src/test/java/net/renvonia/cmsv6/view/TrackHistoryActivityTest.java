/*
 * Tests the track history tab inside TrackNewActivity against the test server's trackHistory data,
 * with the web map's JavaScript calls recorded through TrackTestBase's WebMap shadow. openHistory
 * reaches the tab, checks the map page URL and loads it. Each test then searches through the
 * shared search helper and reads rows from the list adapter. Map effects are read from the
 * recorded URL list, which is cleared before an action so that counts cover that action alone. One
 * test holds the geocoder connections to check that a new search during address lookups gives each
 * row the address of its own position.
 */
package net.renvonia.cmsv6.view;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenranor.iCarViewUS.R;
import com.google.gson.JsonObject;

import java.net.ServerSocket;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Locale;
import java.util.stream.IntStream;

import net.renvonia.cmsv6.app.GViewerApp;
import net.renvonia.testing.TabShadows;
import net.renvonia.testing.WebMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TrackHistoryActivityTest extends TrackTestBase {
    /**
     * Map view of the history tab last opened by openHistory; the tests read its recorded script
     * URLs.
     */
    private WebView web;

    /** Starts TrackNewActivity by an intent with the server as "IP" (as MainActivity gets it) and opens its history tab. */
    private TrackHistoryActivity openHistory() {
        // The main activity's "IP" extra is the server address, passed on unchanged to
        // TrackNewActivity.
        String ip = openMainWithWebMap().getIntent().getStringExtra("IP");
        TrackNewActivity trackNew = Robolectric.buildActivity(TrackNewActivity.class,
                new Intent(app(), TrackNewActivity.class).putExtra("IP", ip)).setup().get();
        // TrackNewActivity opens on its track-play tab; selecting tab 1 is what starts the history
        // activity.
        assertTrue(TabShadows.STARTED.get("track") instanceof TrackPlayActivity);
        trackNew.getTabHost().setCurrentTab(1);
        TrackHistoryActivity history = (TrackHistoryActivity) TabShadows.STARTED.get("history");
        web = history.findViewById(R.id.webview);
        // The first recorded URL is the map page, served from the same server under /client/Map/.
        assertTrue(WebMap.urls(web).get(0).startsWith("http://" + ip + "/client/Map/"));
        // The map page is loaded before returning, so every test starts from a loaded map.
        WebMap.loadPage(web);
        return history;
    }

    @Test
    public void theDaysDriveAndParkSegmentsAreListedAndShownOnTheMap() {
        TrackHistoryActivity history = openHistory();
        List<JsonObject> segments = segments("TRUCK-01");
        // The day is the first 10 characters of the first segment's start time (the yyyy-MM-dd
        // part); begin and end times are left null.
        search(history, R.id.track_iv_search, "TRUCK-01", str(segments.get(0), "startTime").substring(0, 10), null, null);
        ListView list = history.findViewById(R.id.lv_view_data);
        // Rows arrive after the server answers, so the count is polled. It must reach every
        // TRUCK-01 segment, so all of them fall on that day.
        waitFor(() -> list.getAdapter().getCount() == segments.size());

        // drive and park hold the index of the last segment of each kind seen; -1 means none yet.
        int drive = -1, park = -1;
        for (int i = 0; i < segments.size(); i++) {
            JsonObject s = segments.get(i);
            View row = list.getAdapter().getView(i, null, list);
            // The time column shows the HH:mm part, characters 11 to 16 of the start time.
            assertEquals(str(s, "startTime").substring(11, 16), text(row, R.id.item_track_time));
            long minutes = Duration.between(time(s, "startTime"), time(s, "endTime")).toMinutes();
            // 125 minutes gives "2h5min"; 45 minutes gives "45min", with no hours part under an
            // hour.
            assertEquals((minutes >= 60 ? minutes / 60 + "h" : "") + minutes % 60 + "min", text(row, R.id.item_track_duration));
            // State 1 is a drive; any other state is checked as a park.
            if (s.get("state").getAsInt() == 1) {
                drive = i;
                int metres = s.get("mileage").getAsInt();
                assertTrue(metres >= 1000);
                // Mileage is in metres, shown in km with one decimal, so 12345 gives "12.3km";
                // Locale.US fixes the dot as the separator.
                assertEquals(String.format(Locale.US, "%.1fkm", metres / 1000.0), text(row, R.id.item_track_mile));
                assertEquals(s.get("maxSpeed").getAsInt() + "km/h", text(row, R.id.item_track_speed));
                assertEquals(View.GONE, row.findViewById(R.id.item_track_position).getVisibility());
            } else {
                park = i;
                JsonObject at = s.getAsJsonObject("position");
                // A park shows its address when the segment has one, else "lat,lng" from its
                // position object.
                String shown = s.has("address") ? str(s, "address") : at.get("Lat").getAsDouble() + "," + at.get("Lng").getAsDouble();
                assertEquals(shown, text(row, R.id.item_track_position));
                assertEquals(View.GONE, row.findViewById(R.id.item_ll_track_mile).getVisibility());
            }
        }
        // Both kinds must occur, or the clicks below would use index -1.
        assertTrue(drive >= 0 && park >= 0);

        // A drive shows its points as a line; a park shows the vehicle at its position.
        List<String> urls = WebMap.urls(web);
        // urls is the live recorded list, so clearing it leaves only the scripts of the next
        // click.
        urls.clear();
        list.performItemClick(null, drive, drive);
        // Each point of the drive is pushed with trackPushPoint(1, ...) and the line is drawn last
        // with trackDrawPoint(1).
        assertEquals(segments.get(drive).getAsJsonArray("points").size(), WebMap.count(urls, "javascript:trackPushPoint(1,"));
        assertEquals("javascript:trackDrawPoint(1)", urls.get(urls.size() - 1));
        urls.clear();
        list.performItemClick(null, park, park);
        JsonObject at = segments.get(park).getAsJsonObject("position");
        // updateVehicle takes longitude before latitude, the reverse of the row's text.
        String parkedAt = "javascript:updateVehicle('TRUCK-01','" + at.get("Lng").getAsDouble() + "','" + at.get("Lat").getAsDouble() + "',";
        assertEquals(1, WebMap.count(urls, parkedAt));

        // Another vehicle's search that finds nothing keeps these rows, which still show TRUCK-01; one that
        // finds rows takes TRUCK-01 off the map.
        String day = str(segments.get(0), "startTime").substring(0, 10);
        search(history, R.id.track_iv_search, "PERSON-02", day, null, null);
        waitFor(() -> history.getString(R.string.string_no_data).equals(ShadowToast.getTextOfLatestToast()));
        urls.clear();
        // Clicking the park row that was kept still places TRUCK-01 once.
        list.performItemClick(null, park, park);
        assertEquals(1, WebMap.count(urls, parkedAt));
        // A copy of the park, given device number 200002, becomes PERSON-02's only segment for the
        // day, so the next search finds one row.
        JsonObject parked = segments.get(park).deepCopy();
        parked.addProperty("devIdno", "200002");
        // The server's data is changed under its lock, so the change does not interleave with the
        // server reading it.
        synchronized (server.getData()) {
            server.getData().getAsJsonArray("trackHistory").add(parked);
        }
        urls.clear();
        search(history, R.id.track_iv_search, "PERSON-02", day, null, null);
        waitFor(() -> list.getAdapter().getCount() == 1);
        // A search that finds rows removes the previous vehicle from the map exactly once.
        assertEquals(1, WebMap.count(urls, "javascript:deleteVehicle('TRUCK-01');"));
    }

    @Test
    public void aNewSearchDuringTheAddressLookupsGivesEachRowItsOwnAddress() throws Exception {
        TrackHistoryActivity history = openHistory();
        // With the Baidu map, row addresses are looked up one after another, so holding the first
        // lookups holds back the rest.
        app().setMapType(GViewerApp.MAP_TYPE_BAIDU); // the rows' addresses are looked up one after another
        List<JsonObject> segments = segments("TRUCK-01");
        String day = str(segments.get(0), "startTime").substring(0, 10);
        // The first search's lookup and the second's first one wait, then both fail: the rest is looked up once each.
        ServerSocket held = holdGeocoders();
        search(history, R.id.track_iv_search, "TRUCK-01", day, null, null);
        ListView list = history.findViewById(R.id.lv_view_data);
        waitFor(() -> list.getAdapter().getCount() == segments.size());
        // Both searches return the same segments, so the row object's identity is what tells the
        // second result apart from the first.
        Object first = list.getAdapter().getItem(0);
        search(history, R.id.track_iv_search, "TRUCK-01", day, null, null);
        waitFor(() -> list.getAdapter().getCount() == segments.size() && list.getAdapter().getItem(0) != first);
        failHeldGeocoders(held);
        Thread.sleep(100); // both failures arrive before any later lookup is sent
        // Row 0 is skipped because its lookup is among those that fail, and drives are skipped
        // because they show no position. Every other park row must show the address of its own
        // coordinates, which fails if an answer for the first search lands on the second search's
        // rows.
        waitFor(() -> IntStream.range(1, segments.size()).allMatch(i -> {
            JsonObject at = segments.get(i).getAsJsonObject("position");
            return segments.get(i).get("state").getAsInt() == 1 || addressAt(at.get("Lat").getAsDouble(),
                    at.get("Lng").getAsDouble()).equals(text(list.getAdapter().getView(i, null, list), R.id.item_track_position));
        }));
    }

    @Test
    public void aDayWithoutSegmentsShowsNoData() {
        TrackHistoryActivity history = openHistory();
        String day = "2026-11-30";
        // The empty select confirms that the data has no TRUCK-01 segment on that day.
        assertTrue(select("trackHistory", "startTime", "TRUCK-01", day, day + " 23:59:59").isEmpty());
        search(history, R.id.track_iv_search, "TRUCK-01", day, null, null);
        waitFor(() -> history.getString(R.string.string_no_data).equals(ShadowToast.getTextOfLatestToast()));
        // After the no-data toast, the adapter holds no rows.
        assertEquals(0, ((ListView) history.findViewById(R.id.lv_view_data)).getAdapter().getCount());
    }

    /**
     * Reads the shown text of the TextView with that id in a row view.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static LocalDateTime time(JsonObject o, String key) {
        // Turns "yyyy-MM-dd HH:mm:ss" into ISO form by replacing the space with 'T', which
        // LocalDateTime.parse requires.
        return LocalDateTime.parse(str(o, key).replace(' ', 'T'));
    }
}
